/*
 * Background thread that checks isOnline and posts one message to the manager's handler. The
 * message has what 0 when online and -1 when not, arg1 set from showDialog, and the activity as
 * obj.
 */
package cn.telvebex.gamebilling.flow;

import android.app.Activity;
import android.os.Message;

final class NotifyThread extends Thread {
	
	final InitTask task;
	private final boolean showDialog;
	private final Activity activity;
	
	NotifyThread(InitTask initTask, boolean showProgress, Activity ctx) {
		super();
		task = initTask;
		showDialog = showProgress;
		activity = ctx;
	}
	
	@Override
	public final void run() {
		// For example, showProgress true gives arg1 1, which BillingHandler reads as a request to
		// check.
		int dialog = showDialog ? 1 : 0;
		Message msg =  BillingManager.getInstance().isOnline() 
				 ? BillingManager.getHandler().obtainMessage(0, dialog, 0, activity) 
						 : BillingManager.getHandler().obtainMessage(-1, dialog, 0, activity);
		BillingManager.getHandler().sendMessage(msg);
	}
}
