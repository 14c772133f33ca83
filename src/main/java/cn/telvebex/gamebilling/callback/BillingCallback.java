/*
 * An abstract result callback with a success method and a failure method that carries a reason;
 * ChargeRequest.send reports to it.
 */
package cn.telvebex.gamebilling.callback;

/**
 * 计费请求结果回调（主线程）
 */
public abstract class BillingCallback {

	public abstract void onSuccess();

	public abstract void onFailure(String reason);
}
