/*
 * Draws onto a given Canvas. clear stretches the buffer bitmap, first erased to a translucent dark
 * colour, over the given area. drawImage draws a Theme's bitmap at a point and stores that point
 * in the Theme.
 */
package cn.telvebex.gamebilling.sms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 退出界面的画笔：buffer 作为暗色底层铺满屏幕，图片画在其上
 */
final class CanvasPainter {

	private final Canvas canvas;
	private final Bitmap buffer;
	private final Paint paint = new Paint();

	CanvasPainter(Canvas canvas, Bitmap buffer) {
		this.canvas = canvas;
		this.buffer = buffer;
	}

	void reset() {
		paint.reset();
	}

	// 铺上半透明的暗色底
	void clear(int width, int height) {
		buffer.eraseColor(0xB0000000);
		canvas.drawBitmap(buffer, null, new Rect(0, 0, width, height), paint);
	}

	// 画在 (x, y)，flag 为这次绘制所用的画笔标志
	void drawImage(Theme theme, int x, int y, int flag) {
		theme.x = x;
		theme.y = y;
		// setFlags replaces every paint flag, so each draw uses only the flags passed in.
		paint.setFlags(flag);
		canvas.drawBitmap(theme.bitmap, x, y, paint);
	}
}
