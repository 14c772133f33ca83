/*
 * Stand-in for the maker's library class cn.telvebex.sdk.network.NetworkSwitcher (not in the
 * project). Apps can no longer switch the access point to CMWAP; the stand-in asks for the mobile
 * network and binds the process to it, and restoring unbinds it and drops the request.
 */
package cn.telvebex.sdk.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public final class NetworkSwitcher {

	private static ConnectivityManager.NetworkCallback request;

	public static void connectCmwap(Activity activity) {
		if (request != null)
			return;
		final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		request = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				cm.bindProcessToNetwork(network);
			}
		};
		cm.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), request);
	}

	public static void restoreNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		cm.bindProcessToNetwork(null);
		if (request != null) {
			cm.unregisterNetworkCallback(request);
			request = null;
		}
	}
}
