/*
 * Forwards any click to the payment view's callback as onCancel, with no other step.
 */
package cn.telvebex.gamebilling.sms;

import android.view.View;

/**
 * 按钮取消点击事件
 */
final class CancelClickListener implements View.OnClickListener {
   final SmsPaymentView view;

   CancelClickListener(SmsPaymentView view) {
      this.view = view;
   }

   @Override
   public final void onClick(View clicked) {
      this.view.callback.onCancel();
   }
}
