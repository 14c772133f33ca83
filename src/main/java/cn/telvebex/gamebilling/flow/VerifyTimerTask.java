/*
 * Periodic check run by the manager's check timer. Once activated, it stops the timer and starts
 * order billing if the active state is RO_NO. Without a network, it restores the network when
 * needed, stops the timer and shows the order dialog.
 */
package cn.telvebex.gamebilling.flow;

import java.util.TimerTask;

import cn.telvebex.sdk.network.NetworkSwitcher;
import cn.telvebex.sdk.util.SdkUtils;

final class VerifyTimerTask extends TimerTask {
	
	final BillingManager manager;
	
	VerifyTimerTask(BillingManager instance) {
		manager = instance;
	}
	
	@Override
	public final void run() {
		if (manager.isActivated()) {
			manager.getCheckTimer().cancel();
			manager.clearCheckTimer();
			if ("RO_NO".equals(BillingManager.getActiveState())) {
				SdkUtils.log("GameBilling", "Current user is not exist order relationship...");
				BillingManager.startOrderBilling(BillingManager.getInstance().getBillingCode(), new FlowCallback(this));
			} else {
				SdkUtils.log("GameBilling", "Do nothing when verify package RO by cmwap failure...");
			}
		} else if (SdkUtils.isNetworkConnected(BillingManager.appContext)) {
			// The count is tested before it is incremented, so the run that sees 4 cancels the
			// timer, logs, and still raises the count to 5.
			if (manager.getCheckCount() == 4) {
				SdkUtils.log("GameBilling", "Check order relationship by wap failure...");
				manager.getCheckTimer().cancel();
				manager.clearCheckTimer();
			}
			SdkUtils.log("GameBilling", "Try verify order relationship and times is=" + manager.checkCount);
			manager.checkCount ++;
		} else {
			if (BillingManager.isCheckNeeded()) {
                NetworkSwitcher.restoreNetwork(BillingManager.appContext);
			}
			manager.getCheckTimer().cancel();
			manager.clearCheckTimer();
			BillingManager.showOrderDialog();
		}
	}
}
