/*
 * Builds a URL-encoded form from the charge code and the optional phone and verify code, POSTs it
 * on an HttpRequestThread, and turns the answer into exactly one call on the BillingCallback.
 */
package cn.telvebex.gamebilling.callback;

import android.net.Uri;

import cn.telvebex.sdk.network.HttpRequestThread;
import cn.telvebex.sdk.util.SdkUtils;

import java.nio.charset.StandardCharsets;

/**
 * 向计费服务器提交计费请求。The server answers <Result code="0"/> when the step succeeded.
 */
public final class ChargeRequest {

	public static void send(String url, String chargeCode, String phone, String verifyCode, final BillingCallback callback) {
		// Uri.Builder encodes each value. A null phone or verify code leaves that field out of the
		// body entirely.
		Uri.Builder form = new Uri.Builder().appendQueryParameter("chargeCode", chargeCode);
		if (phone != null)
			form.appendQueryParameter("phone", phone);
		if (verifyCode != null)
			form.appendQueryParameter("verifyCode", verifyCode);
		HttpRequestThread request = new HttpRequestThread(url);
		request.setMethod("POST");
		request.addHeader("content-type", "application/x-www-form-urlencoded");
		// For example, charge code "ab", no phone and verify code "12" produce the body
		// chargeCode=ab&verifyCode=12.
		request.setBody(form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
		request.setListener(new HttpRequestThread.Listener() {
			@Override
			public void onSuccess(String body) {
				Object result = null;
				try {
					result = SdkUtils.parseXml(body.getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Success needs parseXml to return a String[] whose first entry is "0". If parsing
				// throws, result stays null, and that case or any other shape or code reports
				// failure with the raw body.
				if (result instanceof String[] && "0".equals(((String[]) result)[0]))
					callback.onSuccess();
				else
					callback.onFailure("Charge server refused: " + body);
			}

			@Override
			public void onFailure(String error) {
				callback.onFailure(error);
			}
		});
		request.start();
	}
}
