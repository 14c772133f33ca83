/*
 * SMS send callback whose two outcomes only write a log line; neither outcome changes billing
 * state or calls the manager.
 */
package cn.telvebex.gamebilling.flow;

import android.content.Context;

import cn.telvebex.sdk.sms.SmsSendCallback;
import cn.telvebex.sdk.util.SdkUtils;

final class SmsCallback extends SmsSendCallback {
	
	final BillingManager manager;
	
	SmsCallback(BillingManager instance, Context activity) {
		super(activity);
		manager = instance;
	}
	
	@Override
	public final void onSendSuccess(String responseMessage) {
		SdkUtils.log("Util", "Send OK...", true);
	}
	
	@Override
	public final void onSendFailure(String errorMessage) {
		SdkUtils.log("Util", "Send Fail...", true);
	}
}
