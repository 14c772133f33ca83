/*
 * Forwards every click to the payment view's performViewAction, whichever view was clicked.
 */
package cn.telvebex.gamebilling.sms;

import android.view.View;

final class ViewActionListener implements View.OnClickListener {
   final SmsPaymentView view;

   ViewActionListener(SmsPaymentView view) {
      this.view = view;
   }

   @Override
   public final void onClick(View clicked) {
      this.view.performViewAction();
   }
}
