/*
 * Stand-in for the maker's library class cn.telvebex.sdk.util.SdkBase (not in the project):
 * the SDK's base with its context, handler and network state, on Android's own APIs.
 */
package cn.telvebex.sdk.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

public abstract class SdkBase {

	// read by classes of the SDK that are no subclasses, so public
	public static Context appContext;
	private static Context context;
	private static Handler handler;
	private static NetworkType networkType = NetworkType.NONE;

	protected BroadcastReceiver networkReceiver;
	private Activity host;

	protected SdkBase(Activity activity) {
		attach(activity);
	}

	public final void attach(Activity activity) {
		host = activity;
	}

	// takes the application context and the current network from the host
	public final void initialize() {
		appContext = host.getApplicationContext();
		updateNetworkType(appContext);
	}

	public static void setContext(Context context) {
		SdkBase.context = context;
	}

	public static Context getContext() {
		return context;
	}

	public static void setHandler(Handler handler) {
		SdkBase.handler = handler;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static NetworkType getNetworkType() {
		return networkType;
	}

	// called at start and on every connectivity change
	public static void updateNetworkType(Context context) {
		networkType = NetworkType.of(context);
	}

	public final boolean isOnline() {
		return networkType != NetworkType.NONE;
	}
}
