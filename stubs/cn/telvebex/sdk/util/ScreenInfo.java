/*
 * Stand-in for the maker's library class cn.telvebex.sdk.util.ScreenInfo (not in the project):
 * the screen's size in pixels, as SdkUtils.getScreenInfo reads it.
 */
package cn.telvebex.sdk.util;

public final class ScreenInfo {

	public final int width;
	public final int height;

	ScreenInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
