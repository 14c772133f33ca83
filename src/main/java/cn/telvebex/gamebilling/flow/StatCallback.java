/*
 * HTTP callback for the statistics submission. On failure it retries the config fetch until
 * retryCount reaches 3, then restores the network.
 */
package cn.telvebex.gamebilling.flow;

import cn.telvebex.gamebilling.callback.HttpCallback;
import cn.telvebex.sdk.network.NetworkSwitcher;
import cn.telvebex.sdk.util.SdkUtils;

final class StatCallback extends HttpCallback {
	
	final BillingManager manager;
	
	StatCallback(BillingManager manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public final void onFailure(String errorMessage) {
		SdkUtils.log("GameBilling", "Submit sta request fail:" + errorMessage);
		if (manager.retryCount >= 3) {
            NetworkSwitcher.restoreNetwork(BillingManager.appContext);
		} else {
			manager.retryFetchConfig();
		}
	}
	
	@Override
	public final void onSuccess(String responseBody) {
		SdkUtils.log("GameBilling", "Submit sta request success:" + responseBody);
		// After a success the network is restored 5000 ms later by a StatRetryTask posted on the
		// manager's handler.
		BillingManager.getHandler().postDelayed(new StatRetryTask(this), 5000);
	}
}
