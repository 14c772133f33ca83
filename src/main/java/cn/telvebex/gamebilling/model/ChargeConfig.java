/*
 * Holds the <Charge> attributes and the per-item signature keys from its <Signature> children. It
 * also has two static helpers that start requests on HttpRequestThread. fetch requests a URL as
 * given. fetchForPackage adds the package id as a query parameter and signs the request with
 * BillingManager's credentials when it has any. Either way, results go straight to the given
 * HttpCallback.
 */
package cn.telvebex.gamebilling.model;

import cn.telvebex.gamebilling.callback.AppCredentials;
import cn.telvebex.gamebilling.callback.HttpCallback;
import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.sdk.network.HttpRequestThread;
import cn.telvebex.sdk.parser.ElementHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * 计费配置（Charge.xml）：<Charge channelId contentId gameId version serverUrl smsNumber>，
 * 可含 <Signature index="..." key="..."/> 为计费点指定签名。
 */
public final class ChargeConfig {

	private String channelId;
	private String contentId;
	private String gameId;
	private String version;
	private String serverUrl;
	private String smsNumber;
	private String chargeCode;
	private final Map<String, String> signatures = new HashMap<String, String>();

	public static ElementHandler handler() {
		return new ElementHandler("Charge") {
			@Override
			public Object parse(Element element) {
				ChargeConfig config = new ChargeConfig();
				config.channelId = element.getAttribute("channelId");
				config.contentId = element.getAttribute("contentId");
				config.gameId = element.getAttribute("gameId");
				config.version = element.getAttribute("version");
				config.serverUrl = element.getAttribute("serverUrl");
				config.smsNumber = element.getAttribute("smsNumber");
				for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
					// Only children tagged Signature count. For example, <Signature index="3"
					// key="k"/> makes getSignature("3") return "k". A repeated index keeps the
					// last key, because HashMap.put replaces the earlier one.
					if (child instanceof Element && "Signature".equals(((Element) child).getTagName()))
						config.signatures.put(((Element) child).getAttribute("index"), ((Element) child).getAttribute("key"));
				}
				return config;
			}
		};
	}

	public static void fetch(String url, HttpCallback callback) {
		HttpRequestThread request = new HttpRequestThread(url);
		request.setListener(callback);
		request.start();
	}

	// 查询计费包的订购关系，带上应用的签名信息
	public static void fetchForPackage(String url, String packageId, HttpCallback callback) {
		// The id is appended as written, so a URL ending in /q with package id 7 becomes
		// /q?packageId=7.
		HttpRequestThread request = new HttpRequestThread(url + "?packageId=" + packageId);
		AppCredentials credentials = BillingManager.getInstance().getOrderListener();
		// Without credentials, the request goes out with no signature headers.
		if (credentials != null)
			credentials.sign(request);
		request.setListener(callback);
		request.start();
	}

	public String getChannelId() {
		return channelId;
	}

	public String getContentId() {
		return contentId;
	}

	public String getGameId() {
		return gameId;
	}

	public String getVersion() {
		return version;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getSmsNumber() {
		return smsNumber;
	}

	// null when the item has no signature of its own
	public String getSignature(String index) {
		return signatures.get(index);
	}

	public void setChargeCode(String chargeCode) {
		this.chargeCode = chargeCode;
	}
}
