/*
 * Reports the payment result for one order to the view's callback, after hiding the progress
 * indicator and clearing that order's pending request.
 */
package cn.telvebex.gamebilling.sms;

import cn.telvebex.gamebilling.callback.BillingCallback;
import cn.telvebex.gamebilling.flow.BillingManager;

final class PayResultCallback extends BillingCallback {
   private final String orderId;
   final SmsPaymentView view;

   PayResultCallback(SmsPaymentView view, String orderId) {
      this.view = view;
      this.orderId = orderId;
   }

   @Override
   public final void onSuccess() {
      this.view.hideProgress();
      BillingManager.clearRequest(this.orderId);
      this.view.callback.onSuccess();
      // Only success clears the stored picked number; after a failure it stays set.
      SmsPaymentView.setPickedNumber((String)null);
   }

   @Override
   public final void onFailure(String reason) {
      this.view.hideProgress();
      BillingManager.clearRequest(this.orderId);
      this.view.callback.onBillingFail();
   }
}
