/*
 * Draws onto an Android Canvas through a single Paint that every method shares, so colour, style
 * and text size set by one call carry into the calls after it. The constructor pushes one save
 * level, which setClip returns to before clipping again, while clipRect only narrows the current
 * clip. Images and text are placed by anchor bit flags relative to the given point.
 * drawImageTransformed mirrors or rotates a sub-region of an image by pivoting the canvas on the
 * target point, clipping to the region, and restoring the canvas afterwards.
 */
package app.gfx;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

public final class Graphics {
    /**
     * Shared by all draw calls: drawRectFrame leaves it in STROKE and the fill methods leave it in
     * FILL, and drawLine, drawImage and drawString use whatever colour and style remain.
     */
    private Paint paint = new Paint();
    private Canvas canvas;
    private Font font = Font.getDefault();

    public Graphics(Canvas c) {
        canvas = c;
        // Raises the save count from 1 to 2, so restoreToCount(1) in setClip pops every clip
        // applied after construction.
        canvas.save();
    }

    public final Font getFont() {
        return font;
    }

    public final void setColor(int rgb) {
        // ORing in 0xff000000 makes the colour fully opaque whatever alpha bits rgb carries; e.g.
        // 0x336699 becomes 0xff336699.
        paint.setColor(0xff000000 | rgb);
    }

    public final void setColorRgb(int red, int green, int blue) {
        // Each channel is masked to 8 bits after shifting, so out-of-range input cannot spill into
        // a neighbour; e.g. (255, 128, 0) gives 0xffff8000, and red 0x1ff still contributes only
        // 0xff0000.
        paint.setColor(((0xff << 24) & 0xff000000)
                | ((red << 16) & 0xff0000)
                | ((green << 8) & 0x00ff00)
                | (blue & 0x0000ff));
    }

    public final void drawRectFrame(int x, int y, int width, int height) {
        // The STROKE style stays on the shared paint after this call.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public final void fillRect(int x, int y, int width, int height, int colorArgb) {
        // Replaces the shared colour with the full ARGB value, including its alpha, and it
        // persists for later draws, which the four-argument fillRect then reuses.
        paint.setColor(colorArgb);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public final void setFont(Font font) {
        this.font = font;
        // Only the size is copied into the shared paint; measuring and line height still come from
        // the Font's own paint.
        paint.setTextSize(font.getSize());
    }

    public final void drawImage(GameImage img, int x, int y, int anchor) {
        // anchor bits: 1 hcenter, 2 vcenter, 4 left, 8 right, 16 top, 32 bottom
        if ((anchor & 4) == 0) {
            // hcenter is tested before right, so anchor 9 centres; e.g. a 40-wide image at x 100
            // with anchor 1 starts at x 80.
            if ((anchor & 1) != 0) {
                x -= img.getWidth() / 2;
            } else if ((anchor & 8) != 0) {
                x -= img.getWidth();
            }
        }
        // Same rule vertically: top overrides vcenter and bottom, so anchor 0 treats (x, y) as the
        // top-left corner.
        if ((anchor & 16) == 0) {
            if ((anchor & 2) != 0) {
                y -= img.getHeight() / 2;
            } else if ((anchor & 32) != 0) {
                y -= img.getHeight();
            }
        }
        // Drawn with the shared paint, so an alpha below 0xff left by the five-argument fillRect
        // also applies to the bitmap.
        canvas.drawBitmap(img.getBitmap(), x, y, paint);
    }

    /**
     * Draws the width-by-height region at (srcX, srcY) of img, mirrored or rotated by transform
     * and placed at (x, y) by anchor; scaling and rotation pivot on (x, y).
     */
    public final void drawImageTransformed(GameImage img,
                                           int srcX, int srcY,
                                           int width, int height,
                                           int transform,
                                           int x, int y,
                                           int anchor) {
        // Paired with the restore at the end so the scale, rotation and clip applied below do not
        // reach later calls.
        canvas.save();
        // Each transform case chooses offsetX and offsetY so that, with zero anchor offsets, the
        // transformed region ends with its top-left at (x, y); e.g. for code 2 the region is laid
        // out over x - width to x, and the mirror about x moves it to x to x + width.
        int offsetX;
        int offsetY;

        // transform codes 0..7 select a mirror and/or rotation around (x, y)
        switch (transform) {
            case 0:
                offsetX = 0;
                offsetY = 0;
                break;
            case 1:
                // Mirroring after a 180 turn flips only vertically, so the region is laid out
                // above y (offsetY = height) and lands below it.
                canvas.scale(-1, 1, x, y);
                canvas.rotate(180, x, y);
                offsetX = 0;
                offsetY = height;
                break;
            case 2:
                // Horizontal mirror about x; offsetX = width keeps the mirrored region to the
                // right of x.
                canvas.scale(-1, 1, x, y);
                offsetX = width;
                offsetY = 0;
                break;
            case 3:
                canvas.rotate(180, x, y);
                offsetX = width;
                offsetY = height;
                break;
            case 4:
                canvas.scale(-1, 1, x, y);
                // A 90 turn followed by the mirror swaps the axes, so a region laid out at (x, y)
                // reappears height wide and width tall, still starting at (x, y).
                canvas.rotate(90, x, y);
                offsetX = 0;
                offsetY = 0;
                break;
            case 5:
                // A 90 turn maps a region laid out above y (offsetY = height) to one starting at
                // (x, y) that is height wide and width tall.
                canvas.rotate(90, x, y);
                offsetX = 0;
                offsetY = height;
                break;
            case 6:
                // A 270 turn maps a region laid out left of x (offsetX = width) to one starting at
                // (x, y).
                canvas.rotate(270, x, y);
                offsetX = width;
                offsetY = 0;
                break;
            case 7:
                // Mirror after a 270 turn; the region is laid out up and left of (x, y), both
                // offsets set, and lands down and right of it.
                canvas.scale(-1, 1, x, y);
                canvas.rotate(270, x, y);
                offsetX = width;
                offsetY = height;
                break;
            default:
                offsetX = 0;
                offsetY = 0;
                break;
        }

        // Anchor offsets are added in the untransformed frame and then remapped by the canvas
        // transform, so mirrored and rotated cases flip signs or swap axes to shift the right way
        // on screen. They use the whole image's size, not width and height. E.g. transform 2,
        // anchor 3, a 40x20 image gives +20 in x, which the mirror turns into a 20-pixel shift
        // left.
        int anchorOffsetX = 0;
        int anchorOffsetY = 0;
        // Only the listed anchor values shift the image; any other, such as 0 or 20 (top | left),
        // falls to default and leaves (x, y) as the corner.
        switch (anchor) {
            case 3: // hcenter | vcenter
                if (transform == 0) {
                    // Shifting right by one halves and rounds down; e.g. a 40x21 image gets -20
                    // and -10, centring it on (x, y).
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 1) {
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = img.getHeight() >> 1;
                } else if (transform == 2) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 3) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = img.getHeight() >> 1;
                } else if (transform == 4) {
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 5) {
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = img.getHeight() >> 1;
                } else if (transform == 6) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 7) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = img.getHeight() >> 1;
                }
                break;
            case 2: // vcenter, left by default
            case 6: // vcenter | left
                if (transform == 0) {
                    anchorOffsetX = 0;
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 1) {
                    anchorOffsetX = 0;
                    anchorOffsetY = img.getHeight() >> 1;
                } else if (transform == 2) {
                    anchorOffsetX = 0;
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 3) {
                    anchorOffsetX = 0;
                    anchorOffsetY = img.getHeight() >> 1;
                } else if (transform == 4) {
                    // Unary minus binds before the shift, so this is (-w) >> 1, which rounds
                    // toward negative infinity: a 41-wide image gives -21, where -(w >> 1) gives
                    // -20.
                    anchorOffsetX = -img.getWidth() >> 1;
                    anchorOffsetY = 0;
                } else if (transform == 5) {
                    anchorOffsetX = -img.getWidth() >> 1;
                    anchorOffsetY = 0;
                } else if (transform == 6) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = 0;
                } else if (transform == 7) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = 0;
                } else {
                    anchorOffsetX = -img.getWidth() >> 1;
                    anchorOffsetY = 0;
                }
                break;
            case 10: // vcenter | right
                if (transform == 0) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 1) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = img.getHeight() >> 1;
                } else if (transform == 2) {
                    anchorOffsetX = img.getWidth();
                    // Parsed as (-h) >> 1, so an odd height rounds one pixel further up than -(h
                    // >> 1).
                    anchorOffsetY = -img.getHeight() >> 1;
                } else if (transform == 3) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = img.getHeight() >> 1;
                } else if (transform == 4) {
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 5) {
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = img.getHeight();
                } else if (transform == 6) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 7) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = img.getHeight();
                }
                break;
            case 17: // hcenter | top
                if (transform == 0) {
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = 0;
                } else if (transform == 1) {
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = 0;
                } else if (transform == 2) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = 0;
                } else if (transform == 3) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = 0;
                } else if (transform == 4) {
                    anchorOffsetX = 0;
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 5) {
                    anchorOffsetX = 0;
                    anchorOffsetY = img.getHeight() >> 1;
                } else if (transform == 6) {
                    anchorOffsetX = 0;
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 7) {
                    anchorOffsetX = 0;
                    anchorOffsetY = img.getHeight() >> 1;
                }
                break;
            case 24: // right | top
                if (transform == 0) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = 0;
                } else if (transform == 1) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = 0;
                } else if (transform == 2) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = 0;
                } else if (transform == 3) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = 0;
                } else if (transform == 4) {
                    anchorOffsetX = 0;
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 5) {
                    anchorOffsetX = 0;
                    anchorOffsetY = img.getHeight();
                } else if (transform == 6) {
                    anchorOffsetX = 0;
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 7) {
                    anchorOffsetX = 0;
                    anchorOffsetY = img.getHeight();
                }
                break;
            case 33: // hcenter | bottom
                if (transform == 0) {
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 1) {
                    anchorOffsetX = -(img.getWidth() >> 1);
                    anchorOffsetY = img.getHeight();
                } else if (transform == 2) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 3) {
                    anchorOffsetX = img.getWidth() >> 1;
                    anchorOffsetY = img.getHeight();
                } else if (transform == 4) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 5) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = img.getHeight() >> 1;
                } else if (transform == 6) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = -(img.getHeight() >> 1);
                } else if (transform == 7) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = img.getHeight() >> 1;
                }
                break;
            case 36: // left | bottom
                if (transform == 0) {
                    anchorOffsetX = 0;
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 1) {
                    anchorOffsetX = 0;
                    anchorOffsetY = img.getHeight();
                } else if (transform == 2) {
                    anchorOffsetX = 0;
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 3) {
                    anchorOffsetX = 0;
                    anchorOffsetY = img.getHeight();
                } else if (transform == 4) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = 0;
                } else if (transform == 5) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = 0;
                } else if (transform == 6) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = 0;
                } else if (transform == 7) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = 0;
                } else {
                    anchorOffsetX = -img.getWidth() >> 1;
                    anchorOffsetY = 0;
                }
                break;
            case 40: // right | bottom
                if (transform == 0) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 1) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = img.getHeight();
                } else if (transform == 2) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 3) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = img.getHeight();
                } else if (transform == 4) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 5) {
                    anchorOffsetX = -img.getWidth();
                    anchorOffsetY = img.getHeight();
                } else if (transform == 6) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = -img.getHeight();
                } else if (transform == 7) {
                    anchorOffsetX = img.getWidth();
                    anchorOffsetY = img.getHeight();
                }
                break;
            default:
                break;
        }
        // The anchored point, still in the untransformed frame; the offsets from the transform
        // switch are subtracted next to place the region.
        int drawX = x + anchorOffsetX;
        int drawY = y + anchorOffsetY;
        // The clip is set after the transform, so it is the region's rectangle in the
        // untransformed frame, and only width by height pixels of the source appear on screen.
        canvas.clipRect(drawX - offsetX, drawY - offsetY,
                drawX - offsetX + width, drawY - offsetY + height);
        // Shifting the whole bitmap back by srcX and srcY puts the source region's corner at the
        // clip's corner; e.g. srcX 32 with a clip left at 100 draws the bitmap from x 68, exposing
        // columns 32 to 32 + width.
        canvas.drawBitmap(img.getBitmap(), drawX - offsetX - srcX, drawY - offsetY - srcY, paint);
        // Pops the save made at the start of this method, undoing its scale, rotation and clip;
        // the shared paint is unchanged.
        canvas.restore();
    }

    public final void drawString(String text, int x, int y, int anchor) {
        // Only the horizontal bits matter: hcenter wins over right, anything else aligns left, and
        // vertical bits are ignored.
        Paint.Align align = (anchor & 1) != 0 ? Paint.Align.CENTER
                : (anchor & 8) != 0 ? Paint.Align.RIGHT : Paint.Align.LEFT;
        // Anti-aliasing is enabled just for the text and switched off after, so other draws with
        // the shared paint stay unsmoothed.
        paint.setAntiAlias(true);
        paint.setTextAlign(align);
        canvas.save();
        // drawText takes a baseline, so adding the glyph height makes y act as the top of the
        // text; e.g. a measured height of 12 at y 40 puts the baseline at 52.
        canvas.drawText(text, x, font.getLineHeight() + y, paint);
        canvas.restore();
        paint.setAntiAlias(false);
    }

    public final int getClipX() {
        // Each clip getter reads getClipBounds, which allocates a Rect and reports the clip in the
        // canvas's current coordinates.
        return canvas.getClipBounds().left;
    }

    public final void fillRect(int x, int y, int width, int height) {
        // A negative width or height skips the draw; unlike the five-argument fillRect, the
        // current colour is kept.
        if (width >= 0 && height >= 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    public final int getClipY() {
        return canvas.getClipBounds().top;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        // Takes colour, stroke width and anti-aliasing from whatever the shared paint currently
        // holds.
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public final int getClipWidth() {
        return canvas.getClipBounds().width();
    }

    public final void setClip(int x, int y, int width, int height) {
        // Going back to the constructor's save widens the clip past earlier limits, unlike
        // clipRect below, which can only shrink it. (Region.Op.REPLACE throws from Android 9 on.)
        canvas.restoreToCount(1);
        // Saving again keeps the base level at count 1, so the next setClip can return to it.
        canvas.save();
        // The new clip is limited only by the clip the canvas had at construction; e.g.
        // setClip(10, 10, 50, 30) allows x 10 to 60 and y 10 to 40.
        canvas.clipRect(x, y, x + width, y + height);
    }

    public final int getClipHeight() {
        return canvas.getClipBounds().height();
    }

    public final void clipRect(int x, int y, int width, int height) {
        // E.g. after setClip(0, 0, 100, 100), clipRect(50, 50, 100, 100) leaves only 50 to 100 on
        // each axis.
        canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
    }
}
