/*
 * Callback interface that reports a single boolean result.
 */
package cn.telvebex.gamebilling.flow;

public abstract interface ResultCallback {

	public abstract void onResult(boolean result);
}
