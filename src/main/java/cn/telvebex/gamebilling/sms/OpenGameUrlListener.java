/*
 * Opens a fixed web page through BillingManager.openPage with the payment view's context; which
 * view was clicked does not matter.
 */
package cn.telvebex.gamebilling.sms;

import android.view.View;

import cn.telvebex.gamebilling.flow.BillingManager;

final class OpenGameUrlListener implements View.OnClickListener {
   final SmsPaymentView view;

   OpenGameUrlListener(SmsPaymentView view) {
      this.view = view;
   }

   @Override
   public final void onClick(View clicked) {
      BillingManager.openPage(this.view.context, "http://games.example/gamecms/go/sdyxdt");
   }
}
