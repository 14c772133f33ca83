/*
 * Wraps an Android Bitmap that is created blank as ARGB_8888, decoded from a byte buffer, or read
 * from the app's assets through the game view's resources. getGraphics hands out a Graphics that
 * draws into that bitmap, and the size getters report 0 when no bitmap is held.
 */
package app.gfx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.example.game2.GameView;

import java.io.IOException;
import java.io.InputStream;

public final class GameImage {
    private Bitmap bitmap;

    GameImage() {
    }

    public static GameImage create(int width, int height) {
        return wrap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    private static GameImage wrap(Bitmap bitmap) {
        GameImage image = new GameImage();
        image.bitmap = bitmap;
        return image;
    }

    public static GameImage loadAsset(String path) {
        InputStream is = null;
        // Drops the first character, so callers pass paths with a leading slash; e.g. "/img/a.png"
        // opens "img/a.png" from the assets.
        String assetsPath = path.substring(1);
        try {
            is = GameView.getInstance().getResources().getAssets().open(assetsPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return wrap(bitmap);
    }

    public static GameImage decode(byte[] buf, int len) {
        return wrap(BitmapFactory.decodeByteArray(buf, 0, len));
    }

    /**
     * Builds a new Canvas and Graphics on every call, so clip and paint state set through one
     * Graphics does not carry over to the next.
     */
    public final Graphics getGraphics() {
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        return new Graphics(canvas);
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public final int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }
}
