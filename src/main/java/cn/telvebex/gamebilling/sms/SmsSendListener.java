/*
 * Receives the outcome of sending a payment SMS: success clears the request and reports success,
 * while failure picks a fallback by network type.
 */
package cn.telvebex.gamebilling.sms;

import android.content.Context;

import cn.telvebex.gamebilling.activity.BillingActivity;
import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.sdk.sms.SmsSendCallback;
import cn.telvebex.sdk.util.NetworkType;

final class SmsSendListener extends SmsSendCallback {
   private final String channelId;
   private final String payCode;
   final SmsPaymentView view;

   SmsSendListener(SmsPaymentView view, Context context, String channelId, String payCode) {
      super(context);
      this.view = view;
      this.channelId = channelId;
      this.payCode = payCode;
   }

   @Override
   public final void onSent() {
      String channel = this.channelId;
      // The pay code is passed on as the request id, so onSent ends the same way as a reported
      // success.
      onSendSuccess(this.payCode);
   }

   @Override
   public final void onSendSuccess(String requestId) {
      this.view.hideProgress();
      BillingManager.clearRequest(requestId);
      this.view.callback.onSuccess();
   }

   @Override
   public final void onSendFailure(String requestId) {
      this.view.hideProgress();
      BillingManager.clearRequest(requestId);
      NetworkType networkType = BillingManager.getNetworkType();
      // No network ends in a billing failure; on CMWAP the view's send action runs again;
      // otherwise a BillingActivity host switches to the view created for type 2, and any other
      // host gets a billing failure.
      if(NetworkType.NONE == networkType) {
         this.view.callback.onBillingFail();
      } else if(NetworkType.CMWAP == networkType) {
         this.view.onSendClicked();
      } else if(this.view.context instanceof BillingActivity) {
         SmsPaymentView nextView = BillingManager.createView(this.view.context, 2, this.view.smsEnabled, this.view.callback, this.view.phone);
         ((BillingActivity)this.view.context).setContentView(nextView);
         ((BillingActivity)this.view.context).setViewType(2);
      } else {
         this.view.callback.onBillingFail();
      }

   }
}
