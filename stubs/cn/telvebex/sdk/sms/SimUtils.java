/*
 * Stand-in for the maker's library class cn.telvebex.sdk.sms.SimUtils (not in the project): SIM
 * state and subscriber ids from TelephonyManager and SubscriptionManager.
 */
package cn.telvebex.sdk.sms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cn.telvebex.sdk.util.SdkBase;

public final class SimUtils {

	public static boolean canSendSms(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING)
				&& tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	// the subscriber id of the SIM in the slot, null when the slot is empty
	public static String getSubscriberId(int slot) {
		Context context = SdkBase.getContext();
		SubscriptionInfo info = ((SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
				.getActiveSubscriptionInfoForSimSlotIndex(slot);
		if (info == null)
			return null;
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.createForSubscriptionId(info.getSubscriptionId()).getSubscriberId();
	}
}
