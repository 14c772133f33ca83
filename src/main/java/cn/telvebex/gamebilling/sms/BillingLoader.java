/*
 * Sets two static factors that other code reads: scale from the shorter screen side, and density
 * from the display metrics.
 */
package cn.telvebex.gamebilling.sms;

import android.content.Context;

import cn.telvebex.sdk.util.ScreenInfo;
import cn.telvebex.sdk.util.SdkUtils;

/**
 * 按屏幕计算界面缩放：scale 以 320 像素宽为 1，density 为 dp 换算系数
 */
public final class BillingLoader {

	public static float scale;
	public static float density;

	private final Context context;

	public BillingLoader(Context context) {
		this.context = context;
	}

	public final void load(ScreenInfo info) {
		// For example, a 480 by 800 screen gives 480 / 320 = 1.5, whether it is held in portrait
		// or landscape.
		scale = Math.min(info.width, info.height) / 320f;
		density = context.getResources().getDisplayMetrics().density;
	}

	// 按当前屏幕重新计算
	public final void load() {
		load(SdkUtils.getScreenInfo());
	}
}
