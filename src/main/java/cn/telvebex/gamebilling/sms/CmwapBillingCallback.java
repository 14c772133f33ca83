/*
 * Handles the result of a CMWAP billing attempt for one order: success reports success, while
 * failure retries with a new verify code request until view.requestCount reaches 3.
 */
package cn.telvebex.gamebilling.sms;

import cn.telvebex.gamebilling.callback.BillingCallback;
import cn.telvebex.gamebilling.flow.BillingManager;
import cn.telvebex.sdk.util.SdkUtils;

final class CmwapBillingCallback extends BillingCallback {
   private final String channelId;
   private final String orderId;
   private final String productId;
   final SmsPaymentView view;

   CmwapBillingCallback(SmsPaymentView view, String orderId, String productId, String channelId) {
      this.view = view;
      this.orderId = orderId;
      this.productId = productId;
      this.channelId = channelId;
   }

   @Override
   public final void onSuccess() {
      this.view.hideProgress();
      this.view.endCmwapBilling();
      BillingManager.clearRequest(this.orderId);
      this.view.callback.onSuccess();
   }

   @Override
   public final void onFailure(String reason) {
      SdkUtils.log("BillingView", "CMWAP billing fail and reason:" + reason);
      BillingManager.clearRequest(this.orderId);
      // This class only reads the counter; a count of 3 or more ends the flow with a billing
      // failure, and below 3 it asks again with the same order.
      if(this.view.requestCount >= 3) {
         this.view.hideProgress();
         this.view.callback.onBillingFail();
         this.view.endCmwapBilling();
      } else {
         this.view.requestVerifyCode(this.productId, this.channelId, this.orderId);
      }

   }
}
