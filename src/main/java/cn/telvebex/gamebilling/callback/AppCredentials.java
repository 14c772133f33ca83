/*
 * Holds a key and secret pair. sign adds them to a request as two fixed headers, and
 * ChargeConfig.fetchForPackage calls it. onNetworkReady asks BillingManager's instance for the
 * order relation and never uses the sink it receives.
 */
package cn.telvebex.gamebilling.callback;

import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.sdk.network.HttpRequestThread;

/**
 * 订购关系监听：带着应用的签名信息查询订购关系
 */
public final class AppCredentials {

	private final String key;
	private final String secret;

	public AppCredentials(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

	// 网络就绪后查询订购关系
	public final void onNetworkReady(MessageSink sink) {
		BillingManager.getInstance().requestOrderRelation();
	}

	// 请求带上签名信息
	public final void sign(HttpRequestThread request) {
		request.addHeader("Signature-Key", key);
		request.addHeader("Signature-Secret", secret);
	}
}
