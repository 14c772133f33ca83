/*
 * Turns the codes posted by OpeningAnimationView into actions: it switches the shared exit mode,
 * notifies the view's callback if one is set, and for the confirming codes finishes the activity
 * and calls BillingManager.destroy.
 */
package cn.telvebex.gamebilling.sms;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.telvebex.gamebilling.flow.BillingManager;

/**
 * 当前结束动画时的信息处理
 */
final class ButtonHandler extends Handler {
   final OpeningAnimationView view;

   ButtonHandler(OpeningAnimationView view) {
      this.view = view;
   }

   /**
    * Pending messages with the same code are dropped first, so repeated taps inside the delay run
    * only one action.
    */
   public final void postDelayedMessage(long delayMillis, int what) {
      this.removeMessages(what);
      Message message = this.obtainMessage(what);
      this.sendMessageDelayed(message, delayMillis);
   }

   @Override
   public final void handleMessage(Message message) {
      if(message.what == -22) {
         OpeningAnimationView.setExitMode(false);
         if(this.view.callback != null) {
            this.view.callback.onCancel();
         }
      } else if(message.what == -21) {
         // With autoExit set, yes skips the second step and runs the exit path at once through
         // -23.
         if(this.view.autoExit) {
            this.sendEmptyMessage(-23);
         } else {
            OpeningAnimationView.setExitMode(true);
            this.view.postInvalidate();
         }
      } else if(message.what != -24 && message.what != -25) {
         //按的是退出按钮
         if(message.what == -23) {
            OpeningAnimationView.setExitMode(false);
            this.view.activity.finish();
            if(this.view.callback != null) {
               this.view.callback.onConfirm();
            }

            BillingManager.destroy();
         }
      } else {
         //按的是确定按钮或未点中按钮
         OpeningAnimationView.setExitMode(false);
         // Codes -24 and -25 open one of two pages, chosen by whether the package id is null or
         // empty, then close the same way as exit.
         if(TextUtils.isEmpty(BillingManager.getPackageId())) {
            BillingManager.openPage(this.view.activity, "http://games.example/a/?utm=pl2");
         } else {
            BillingManager.openPage(this.view.activity, "http://games.example/e/action/middle/list.php?dotype=yxwj&classid=5856&qufen=bntc");
         }

         this.view.activity.finish();
         if(this.view.callback != null) {
            this.view.callback.onConfirm();
         }

         BillingManager.destroy();
      }

   }
}
