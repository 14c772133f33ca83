/*
 * Runnable that installs the order listener, loads billing data, starts the check timer when
 * progress is asked, then hands off to a NotifyThread.
 */
package cn.telvebex.gamebilling.flow;

import android.app.Activity;

import cn.telvebex.gamebilling.callback.AppCredentials;

final class InitTask implements Runnable {
	
	private final boolean showProgress;
	private final Activity activity;
	
	InitTask(boolean progress, Activity ctx) {
		showProgress = progress;
		activity = ctx;
	}
	
	@Override
	public final void run() {
		BillingManager.getInstance().setOrderListener(new AppCredentials("Signature-OF-Key", "Signature-OF-Secret"));
		// The load runs on the calling thread and finishes before the timer or the notify thread
		// starts.
		BillingManager.getInstance().getLoader().load();
		if (showProgress) {
			BillingManager.startCheckTimer(BillingManager.getInstance());
		}
		new NotifyThread(this, showProgress, activity).start();
	}
}
