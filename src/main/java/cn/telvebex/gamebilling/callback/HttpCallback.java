/*
 * An abstract HttpRequestThread.Listener whose two methods subclasses must supply; ChargeConfig
 * passes one to its requests.
 */
package cn.telvebex.gamebilling.callback;

import cn.telvebex.sdk.network.HttpRequestThread;

/**
 * HTTP 请求结果回调（主线程）
 */
public abstract class HttpCallback implements HttpRequestThread.Listener {

	public abstract void onSuccess(String responseBody);

	public abstract void onFailure(String errorMessage);
}
