/*
 * Listener for billing state with success, cancel, retry and billing-failure outcomes.
 */
package cn.telvebex.gamebilling.flow;

public abstract interface StateListener {
	
	public abstract void onSuccess();
	
	public abstract void onCancel();
	
	public abstract void onRetry();
	
	public abstract void onBillingFail();
}
