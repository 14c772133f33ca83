/*
 * Draws a full-screen two-step exit prompt: a centered question over a background image, with a
 * left and a right button along the bottom edge. In the first step the buttons are yes and no;
 * after yes, the static exitMode flag moves the view to a second step with ok and exit buttons and
 * another question. Touch-down highlights the button under the finger through buttonState and a
 * redraw, and release posts that button's code to ButtonHandler, which runs the action and may
 * switch exitMode back.
 */
package cn.telvebex.gamebilling.sms;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import cn.telvebex.gamebilling.flow.ActionListener;

/**
 * 结束动画的view
 * 
 * 按钮布局为左边为确定 右边为取消
 */
public final class OpeningAnimationView extends View {
   Activity activity;
   /**
    * When true, pressing yes closes at once instead of showing the second step.
    */
   boolean autoExit;
   //点击事件回调接口
   ActionListener callback;
   //缓存图片
   private Bitmap buffer;
   //当前按钮的状态值
   private int buttonState;
   private Theme exitAsk;
   private Theme moreAsk;
   //提示文字的背景
   private Theme exitBackground;
   //退出按钮的theme
   private Theme exitButton;
   //退出按钮高亮的theme
   private Theme exitButtonHighlight;
   /**
    * Static, so it is shared by every instance; the constructor resets it to false and
    * ButtonHandler changes it through setExitMode.
    */
   private static boolean exitMode = false;
   //按钮与底部和屏幕两边的间隔
   private int padding = 10;
   //画布的工具类
   private CanvasPainter painter;
   //取消按钮主题
   private Theme noButton;
   //取消按钮高亮主题
   private Theme noButtonHighlight;
   //确定按钮主题
   private Theme okButton;
   //确定按钮高亮主题
   private Theme okButtonHighlight;
   private ButtonHandler handler;
   /**
    * Size of the default display, used both for the drawing buffer and for placing the buttons and
    * prompt.
    */
   private int screenWidth;
   private int screenHeight;
   private Theme yesButton;
   private Theme yesButtonHighlight;

   public OpeningAnimationView(Activity activity, boolean autoExit, ActionListener callback) {
      super(activity);
      this.activity = activity;
      Theme.activity = activity;
      this.autoExit = autoExit;
      exitMode = false;
      this.callback = callback;
      DisplayMetrics metrics = new DisplayMetrics();
      Display display = this.activity.getWindowManager().getDefaultDisplay();
      display.getMetrics(metrics);
      this.screenWidth = display.getWidth();
      this.screenHeight = display.getHeight();
      // On scaled displays 50 pixels are taken off the usable height, which moves the bottom
      // buttons up.
      if(BillingLoader.scale > 1.0F) {
         this.screenHeight -= 50;
      }

      // Padding scales with the display, e.g. 10 at scale 1.5 becomes 15; it is both the gap to
      // the screen edges and the extra margin around each button's hit area.
      this.padding = (int)(this.padding * BillingLoader.scale);

      // If any load throws, the loads after it are skipped and those fields stay null.
      try {
         this.yesButton = Theme.load("/OpeningAnimation/g_yes.png");
         this.yesButtonHighlight = Theme.load("/OpeningAnimation/g_yes_hl.png");
         this.noButton = Theme.load("/OpeningAnimation/g_no.png");
         this.noButtonHighlight = Theme.load("/OpeningAnimation/g_no_hl.png");
         this.okButton = Theme.load("/OpeningAnimation/g_ok.png");
         this.okButtonHighlight = Theme.load("/OpeningAnimation/g_ok_hl.png");
         this.exitButton = Theme.load("/OpeningAnimation/g_exit.png");
         this.exitButtonHighlight = Theme.load("/OpeningAnimation/g_exit_hl.png");
         this.exitAsk = Theme.load("/OpeningAnimation/g_exit_ask.png");
         this.moreAsk = Theme.load("/OpeningAnimation/g_more_ask.png");
         this.exitBackground = Theme.load("/OpeningAnimation/g_bg_exit.png");
      } catch (Exception e) {
         ;
      }

      this.handler = new ButtonHandler(this);
   }

   /**
    * Hit-tests the point against the two buttons of the current step, each grown by padding on
    * every side; e.g. with padding 15, a 100-pixel-wide button at x 15 accepts x from 0 to 130. On
    * touch-down it only records the code and redraws; on release it posts the code after 80 ms. A
    * release that misses both buttons posts -25 at once in the second step, which ButtonHandler
    * treats like ok, while in the first step it only clears the highlight.
    */
   private void handleTouch(int x, int y, boolean released) {
      if(exitMode) {
         //按下的是退出模式的确定按钮
         if(x >= this.okButton.getX() - this.padding && x <= this.okButton.getX() + this.okButton.getWidth() + this.padding && y >= this.okButton.getY() - this.padding && y <= this.okButton.getY() + this.okButton.getHeight() + this.padding) {
            this.buttonState = -24;
            if(released) {
               this.handler.postDelayedMessage(80L, -24);
            } else {
               this.postInvalidate();
            }
         } else if(x >= this.exitButton.getX() - this.padding && x <= this.exitButton.getX() + this.exitButton.getWidth() + this.padding && y >= this.exitButton.getY() - this.padding && y <= this.exitButton.getY() + this.exitButton.getHeight() + this.padding) {
            //点击的是退出按钮
            this.buttonState = -23;
            if(released) {
               this.handler.postDelayedMessage(80L, -23);
            } else {
               this.postInvalidate();
            }
         } else {
            //均没有点中 状态码置为0
            this.buttonState = 0;
            if(released) {
               this.handler.postDelayedMessage(0L, -25);
            } else {
               this.postInvalidate();
            }
         }
      } else if(x >= this.yesButton.getX() - this.padding && x <= this.yesButton.getX() + this.yesButton.getWidth() + this.padding && y >= this.yesButton.getY() - this.padding && y <= this.yesButton.getY() + this.yesButton.getHeight() + this.padding) {
         //点击的是确定按钮
         this.buttonState = -21;
         if(released) {
            this.handler.postDelayedMessage(80L, -21);
         } else {
            this.postInvalidate();
         }
      } else if(x >= this.noButton.getX() - this.padding && x <= this.noButton.getX() + this.noButton.getWidth() + this.padding && y >= this.noButton.getY() - this.padding && y <= this.noButton.getY() + this.noButton.getHeight() + this.padding) {
         //点击的是取消按钮
         this.buttonState = -22;
         if(released) {
            this.handler.postDelayedMessage(80L, -22);
         } else {
            this.postInvalidate();
         }
      } else {
         //均没有点中 则不响应
         this.buttonState = 0;
         this.postInvalidate();
      }

   }

   /**
    * Does not redraw; ButtonHandler calls postInvalidate itself after switching to the second
    * step.
    */
   public static void setExitMode(boolean exitMode) {
      OpeningAnimationView.exitMode = exitMode;
   }

   /**
    * 释放资源
    */
   public final void releaseResources() {

      // Each image is released only if it loaded; if a release throws, the stack trace is printed,
      // later fields keep their references, and the finally block still requests a garbage
      // collection.
      try {
         if(this.yesButton != null) {
            this.yesButton.release();
         }

         if(this.yesButtonHighlight != null) {
            this.yesButtonHighlight.release();
         }

         if(this.noButton != null) {
            this.noButton.release();
         }

         if(this.noButtonHighlight != null) {
            this.noButtonHighlight.release();
         }

         if(this.okButton != null) {
            this.okButton.release();
         }

         if(this.okButtonHighlight != null) {
            this.okButtonHighlight.release();
         }

         if(this.exitButton != null) {
            this.exitButton.release();
         }

         if(this.exitButtonHighlight != null) {
            this.exitButtonHighlight.release();
         }

         if(this.exitAsk != null) {
            this.exitAsk.release();
         }

         if(this.moreAsk != null) {
            this.moreAsk.release();
         }

         if(this.exitBackground != null) {
            this.exitBackground.release();
         }

         if(this.buffer != null && !this.buffer.isRecycled()) {
            this.buffer.recycle();
            this.buffer = null;
         }

         this.yesButton = null;
         this.yesButtonHighlight = null;
         this.noButton = null;
         this.noButtonHighlight = null;
         this.okButton = null;
         this.okButtonHighlight = null;
         this.exitButton = null;
         this.exitButtonHighlight = null;
         this.exitAsk = null;
         this.moreAsk = null;
         this.exitBackground = null;
         this.painter = null;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         System.gc();
      }

   }

   /**
    * 绘制按钮和提示图片
    */
   @Override
   protected final void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // Each draw builds a new buffer and CanvasPainter over the given canvas, clears it, then
      // paints the bottom row and the centered prompt; an exception, such as from an image that
      // failed to load, is printed and leaves the frame partly drawn.
      try {
         //创建画布的背景
         this.buffer = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_8888);
         this.painter = new CanvasPainter(canvas, this.buffer);
         //画笔重置
         this.painter.reset();
         this.painter.clear(this.screenWidth, this.screenHeight);
         // One row position serves both steps and comes from the yes image: e.g. height 800, a
         // 60-pixel-tall image and padding 15 give y 725.
         int buttonY = this.screenHeight - this.yesButton.getHeight() - this.padding;
         if(exitMode) {
            //画上确定
            this.painter.drawImage(this.buttonState == -24?this.okButtonHighlight:this.okButton, this.padding, buttonY, 96);
            //画下退出
            this.painter.drawImage(this.buttonState == -23?this.exitButtonHighlight:this.exitButton, this.screenWidth - this.exitButton.getWidth() - this.padding, buttonY, 96);
         } else {
            //画左边的确定
            this.painter.drawImage(this.buttonState == -21?this.yesButtonHighlight:this.yesButton, this.padding, buttonY, 96);
            //画右边的取消
            this.painter.drawImage(this.buttonState == -22?this.noButtonHighlight:this.noButton, this.screenWidth - this.noButton.getWidth() - this.padding, buttonY, 96);
         }

         // Centering uses integer division, so an odd leftover pixel goes to the right and bottom
         // side.
         this.painter.drawImage(this.exitBackground, (this.screenWidth - this.exitBackground.getWidth()) / 2, (this.screenHeight - this.exitBackground.getHeight()) / 2, 80);
         if(exitMode) {
            this.painter.drawImage(this.moreAsk, (this.screenWidth - this.moreAsk.getWidth()) / 2, (this.screenHeight - this.moreAsk.getHeight()) / 2, 80);
         } else {
            this.painter.drawImage(this.exitAsk, (this.screenWidth - this.exitAsk.getWidth()) / 2, (this.screenHeight - this.exitAsk.getHeight()) / 2, 80);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Action 0 is a touch-down and 1 a release; moves and other actions are ignored. Returning true
    * for every event keeps the gesture on this view, so the release arrives after the down.
    */
   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      int x = (int)event.getX();
      int y = (int)event.getY();
      switch(event.getAction()) {
      case 0:
         this.handleTouch(x, y, false);
         break;
      case 1:
         this.handleTouch(x, y, true);
      }

      return true;
   }
}
