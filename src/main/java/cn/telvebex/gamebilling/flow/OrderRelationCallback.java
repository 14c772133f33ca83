/*
 * HTTP callback for the order-relation query of one player. A body carrying the player's marker
 * with a true or false suffix saves that relation on the manager.
 */
package cn.telvebex.gamebilling.flow;

import android.text.TextUtils;

import cn.telvebex.gamebilling.callback.HttpCallback;
import cn.telvebex.sdk.network.NetworkSwitcher;
import cn.telvebex.sdk.util.SdkUtils;

final class OrderRelationCallback extends HttpCallback {
	
	private final String playerId;
	final BillingManager manager;
	
	OrderRelationCallback(BillingManager instance, String userId) {
		super();
		manager = instance;
		playerId = userId;
	}
	
	@Override
	public final void onFailure(String errorMessage) {
		SdkUtils.log("Network", "Get order relationship through wap fail:" + errorMessage);
		// Failures re-request the relation until retryCount reaches 3, then restore the network;
		// this class never changes retryCount.
		if (manager.retryCount >= 3) {
            NetworkSwitcher.restoreNetwork(BillingManager.appContext);
		} else {
			manager.requestOrderRelation();
		}
	}
	
	@Override
	public final void onSuccess(String responseBody) {
		// Empty bodies and bodies without either marker go through the same failure path, so they
		// also count toward retries.
		if (TextUtils.isEmpty(responseBody)) {
			onFailure("Http result is null when try to verify order relationship...");
		} else if (responseBody.contains("cmcc_emag_" + playerId + "_true")) {
			BillingManager.saveOrderRelation(manager, true);
		} else if (responseBody.contains("cmcc_emag_" + playerId + "_false")) {
			BillingManager.saveOrderRelation(manager, false);
		} else {
			onFailure("Http result is null when try to verify game player... and result is:" + responseBody);
		}
	}
}
