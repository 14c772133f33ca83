/*
 * Stand-in for the maker's library enum cn.telvebex.sdk.util.NetworkType (not in the project):
 * the bearer in use, read from ConnectivityManager.
 */
package cn.telvebex.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
	NONE, WIFI, CMWAP, CMNET;

	// the mobile bearer is CMWAP when its access point is the operator's WAP one
	@SuppressWarnings("deprecation")
	static NetworkType of(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return NONE;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return WIFI;
		return "cmwap".equalsIgnoreCase(info.getExtraInfo()) ? CMWAP : CMNET;
	}
}
