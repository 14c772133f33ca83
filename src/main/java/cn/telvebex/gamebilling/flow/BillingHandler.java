/*
 * Handles the start-up message posted by NotifyThread. Both branches send activation info. For
 * what -1 (offline), it then only shows the order dialog if arg1 is 1. Any other what also reports
 * start info, then steers the network toward an order-relation check when one is needed.
 */
package cn.telvebex.gamebilling.flow;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import cn.telvebex.sdk.network.NetworkSwitcher;
import cn.telvebex.sdk.util.NetworkType;

final class BillingHandler extends Handler {
	
	BillingHandler() {
	}
	
	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == -1) {
			BillingManager.sendActivationInfo(BillingManager.getInstance());
			if (msg.arg1 == 1) {
				BillingManager.showOrderDialog();
			}
		} else {
			Activity context = (Activity) msg.obj;
			BillingManager.sendActivationInfo(BillingManager.getInstance());
			BillingManager.getInstance().reportStartInfo(context);
			// Returns early when no check was asked (arg1 0) or a package, relation or activation
			// is already recorded.
			if (msg.arg1 == 0 || BillingManager.isPackageActive(BillingManager.getInstance().getBillingCode()) 
					|| BillingManager.isRelationActive() || BillingManager.getInstance().isActivated()) {
				return;
			}
			NetworkType whichType = BillingManager.getNetworkType();
			// On CMWAP the relation is requested at once, on Wi-Fi the Wi-Fi radio is switched
			// off, and on any other type a CMWAP connection is started.
			if (NetworkType.CMWAP == whichType) {
				BillingManager.getInstance().requestOrderRelation();
			} else if (NetworkType.WIFI == whichType) {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm.isWifiEnabled()) {
					wm.setWifiEnabled(false);
				}
			} else {
                NetworkSwitcher.connectCmwap(context);
			}
		}
	}
}
