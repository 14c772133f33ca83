/*
 * One bitmap loaded from assets through the static activity, which must be set before load is
 * called. x and y hold where the bitmap was last drawn.
 */
package cn.telvebex.gamebilling.sms;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * 退出界面的一张图片，绘制时记下所在位置以便点击判断
 */
final class Theme {

	static Activity activity;

	Bitmap bitmap;
	int x;
	int y;

	private Theme(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	static Theme load(String path) throws IOException {
		return new Theme(BitmapAsset.load(activity, path).getBitmap());
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	int getWidth() {
		return bitmap.getWidth();
	}

	int getHeight() {
		return bitmap.getHeight();
	}

	void release() {
		// The isRecycled check lets release be called more than once.
		if (!bitmap.isRecycled())
			bitmap.recycle();
	}
}
