/*
 * Stand-in for the maker's library class cn.telvebex.sdk.util.ResourceHelper (not in the project),
 * which also stands for sdk.common.ResourceHelper, sdk.util.ResourceUtil and sdk.util.StringResources:
 * the SDK's strings looked up by name in the app's resources.
 */
package cn.telvebex.sdk.util;

import android.content.Context;

public final class ResourceHelper {

	private static Context context;

	public static void init(Context context) {
		ResourceHelper.context = context.getApplicationContext();
	}

	public static int getStringId(String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static String getString(String name) {
		return context.getString(getStringId(name));
	}
}
