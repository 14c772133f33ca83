/*
 * Callback interface with two outcomes, confirm and cancel.
 */
package cn.telvebex.gamebilling.flow;

public abstract interface ActionListener {
	
	public abstract void onConfirm();
	
	public abstract void onCancel();
}
