/*
 * Loads an image from the app's assets and wraps the decoded Bitmap. A leading slash is stripped,
 * because asset paths are relative.
 */
package cn.telvebex.gamebilling.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 资源图片，路径以 / 开头，从 assets 读取
 */
public final class BitmapAsset {

	private final Bitmap bitmap;

	private BitmapAsset(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static BitmapAsset load(Context context, String path) throws IOException {
		InputStream in = context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		// BitmapFactory.decodeStream returns null for data it cannot decode; this line turns that
		// into an IOException, so callers never receive a null bitmap.
		if (bitmap == null)
			throw new IOException("Cannot decode image " + path);
		return new BitmapAsset(bitmap);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
