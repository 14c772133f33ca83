package cn.telvebex.gamebilling.flow;

import cn.telvebex.sdk.network.NetworkSwitcher;

final class StatRetryTask implements Runnable {
	
	final StatCallback callback;
	
	StatRetryTask(StatCallback accessor) {
		callback = accessor;
	}
	
	@Override
	public final void run() {
        NetworkSwitcher.restoreNetwork(BillingManager.appContext);
	}
}
