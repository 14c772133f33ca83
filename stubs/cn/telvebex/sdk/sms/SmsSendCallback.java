/*
 * Stand-in for the maker's library class cn.telvebex.sdk.sms.SmsSendCallback (not in the project):
 * sends one text SMS through SmsManager and hears its sent result through a receiver.
 */
package cn.telvebex.sdk.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

public abstract class SmsSendCallback {

	private static int sent;
	private final Context context;
	private String text;

	public SmsSendCallback(Context context) {
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public final void send(String destination, String text) {
		this.text = text;
		String action = "cn.telvebex.sdk.SMS_SENT." + (++sent);
		context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				c.unregisterReceiver(this);
				if (getResultCode() == Activity.RESULT_OK)
					onSent();
				else
					onSendFailure(SmsSendCallback.this.text);
			}
		}, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		SmsManager.getDefault().sendTextMessage(destination, null, text, sentIntent, null);
	}

	public void onSent() {
		onSendSuccess(text);
	}

	public abstract void onSendSuccess(String message);

	public abstract void onSendFailure(String message);
}
