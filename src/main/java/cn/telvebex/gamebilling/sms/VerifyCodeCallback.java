/*
 * Handles the reply to a verify code request: on success it moves the host to the view for type
 * -3, carrying the typed phone number along, and on failure it shows a toast and logs the reason.
 */
package cn.telvebex.gamebilling.sms;

import android.app.Activity;

import cn.telvebex.gamebilling.activity.BillingActivity;
import cn.telvebex.gamebilling.callback.BillingCallback;
import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.sdk.util.ResourceHelper;
import cn.telvebex.sdk.util.SdkUtils;

final class VerifyCodeCallback extends BillingCallback {
   final SmsPaymentView view;

   VerifyCodeCallback(SmsPaymentView view) {
      this.view = view;
   }

   @Override
   public final void onSuccess() {
      this.view.hideProgress();
      // The next view is built before the host type is checked, and it may be null.
      SmsPaymentView nextView = BillingManager.createView(this.view.context, -3, this.view.smsEnabled, this.view.callback, this.view.phone);
      if(this.view.context instanceof BillingActivity) {
         BillingActivity activity = (BillingActivity)this.view.context;
         activity.setViewType(-3);
         activity.setPhoneNumber(this.view.phoneInput.getText().toString());
         // With no next view a BillingActivity host finishes; other hosts keep their current view.
         if(nextView != null) {
            activity.setContentView(nextView);
            activity.setCurrentView(nextView);
         } else {
            activity.finish();
         }
      } else {
         // Hosts other than BillingActivity keep the phone number in SmsPaymentView's static field
         // instead.
         SmsPaymentView.setPickedNumber(this.view.phoneInput.getText().toString());
         if(this.view.context instanceof Activity && nextView != null) {
            ((Activity)this.view.context).setContentView(nextView);
         }
      }

   }

   @Override
   public final void onFailure(String reason) {
      this.view.hideProgress();
      SdkUtils.showToast(this.view.context, ResourceHelper.getString("gc_billing_fail_vericode"));
      SdkUtils.log("BillingView", "Fetch verifycode fail and reason:" + reason);
   }
}
