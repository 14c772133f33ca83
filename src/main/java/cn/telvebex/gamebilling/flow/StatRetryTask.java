/*
 * Delayed task from StatCallback; its only action is to restore the network.
 */
package cn.telvebex.gamebilling.flow;

import cn.telvebex.sdk.network.NetworkSwitcher;

final class StatRetryTask implements Runnable {
	
	final StatCallback callback;
	
	StatRetryTask(StatCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public final void run() {
        NetworkSwitcher.restoreNetwork(BillingManager.appContext);
	}
}
