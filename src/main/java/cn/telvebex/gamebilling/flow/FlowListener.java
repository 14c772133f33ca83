/*
 * Listener for a billing flow with success, cancel and retry outcomes.
 */
package cn.telvebex.gamebilling.flow;

public abstract interface FlowListener {
		
	public abstract void onSuccess();
	
	public abstract void onCancel();
	
	public abstract void onRetry();
}
