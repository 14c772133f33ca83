/*
 * Listener passed to startOrderBilling by VerifyTimerTask. Every outcome clears the fetched-order
 * flag. Success and retry then confirm through the exit callback and destroy the manager, or call
 * exit when there is no exit callback.
 */
package cn.telvebex.gamebilling.flow;

final class FlowCallback implements FlowListener {
	
	final VerifyTimerTask task;
	
	FlowCallback(VerifyTimerTask scheduler) {
		task = scheduler;
	}
	
	@Override
	public final void onSuccess() {
		BillingManager.getInstance().resetOrderFetched();
		if (BillingManager.getInstance().getExitCallback() != null) {
			BillingManager.getInstance().getExitCallback().onConfirm();
			BillingManager.destroy();
		} else {
			BillingManager.exit();
		}
	}
	
	@Override
	public final void onCancel() {
		BillingManager.getInstance().resetOrderFetched();
	}
	
	@Override
	public final void onRetry() {
		onSuccess();
	}
}
