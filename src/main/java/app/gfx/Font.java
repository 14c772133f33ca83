/*
 * Holds an Android Paint whose text size comes from a size code, and measures text width and glyph
 * height with it. getDefault returns one shared instance built from code 0, while create builds a
 * new one on each call.
 */
package app.gfx;

import android.graphics.Paint;
import android.graphics.Rect;

public final class Font {
    private static final Font defaultFont = new Font(0);
    private int sizeCode;
    /**
     * Stays 16 when the code matches no case, so any code other than 0 or 8 gives size 16.
     */
    private int size = 16;

    private Paint paint = new Paint();
    private int offsetX = 0;
    private int offsetY = 0;

    private Font(int sizeCode) {
        this.sizeCode = sizeCode;

        // size codes 0, 8 and 16 map to text sizes 14, 12 and 16
        switch (sizeCode) {
            case 0:
                size = 14;
                break;
            case 8:
                size = 12;
                break;
            case 16:
                size = 16;
                break;
        }
        paint.setTextSize(size);
    }

    public static Font getDefault() {
        return defaultFont;
    }

    public static Font create(int sizeCode) {
        return new Font(sizeCode);
    }

    public final int measureChar(char ch) {
        return measure(String.valueOf(ch));
    }

    public final int measure(String text) {
        return (int) paint.measureText(text);
    }

    /**
     * Returns the tight inked height of one sample glyph rather than ascent plus descent, and
     * allocates a new Rect on each call.
     */
    public final int getLineHeight() {
        Rect rect = new Rect();
        String sample = "汉";
        paint.getTextBounds(sample, 0, sample.length(), rect);
        return rect.height();
    }

    public final int getSize() {
        return size;
    }
}
