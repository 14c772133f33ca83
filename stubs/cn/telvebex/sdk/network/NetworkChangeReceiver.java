/*
 * Stand-in for the maker's library class cn.telvebex.sdk.network.NetworkChangeReceiver (not in the
 * project): keeps the SDK's network type current on every connectivity change.
 */
package cn.telvebex.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.telvebex.sdk.util.SdkBase;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SdkBase.updateNetworkType(context);
	}
}
