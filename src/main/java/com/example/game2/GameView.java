/*
 * Runs the game's Android surface: it owns a fixed 240x320 back buffer, scales and centers it onto
 * the surface above the touch panel, and can jitter it horizontally for screen shake. Touch events
 * and D-pad keys become bit flags in static input state. pressKey and releaseKey change the flags,
 * and updateKeyState is called once per frame to derive the just-pressed bits and count ticks.
 * Static helpers cover anchored text, clip save and restore, rectangle tests and transition
 * handling. The constructor publishes itself as the static instance and selects the display size
 * from GameMIDlet.screenWidth.
 */
package com.example.game2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.gfx.Font;
import app.gfx.GameImage;
import app.gfx.Graphics;

import java.io.InputStream;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

    // 静态实例引用
    public static GameView instance;

    // 屏幕和裁剪参数
    public static int spriteClipTop = 0;
    public static int spriteClipBottom = 0;  // 精灵裁剪下边界
    public static int itemWidth = 0;     // 项宽度
    public static int itemHeight = 0;    // 项高度


    // 字体系统
    public static final Font smallFont = Font.create(8);
    public static final Font largeFont = Font.create(16);

    public static boolean debug = false;

    // 音量 0..100，由脚本设置
    public static int volumeLevel = 100;

    public static byte ANIM_PLAYER_IDLE = 20;
    public static byte ANIM_PLAYER_WALK = 24;
    public static byte ANIM_PLAYER_JUMP = 36;
    public static byte ANIM_PLAYER_FALL = 6;
    public static byte ANIM_PLAYER_ATTACK = 40;
    public static byte ANIM_PLAYER_HURT = 10;
    public static byte ANIM_PLAYER_DEAD = 3;
    public static byte ANIM_PLAYER_WIN = 17;
    public static byte ANIM_MENU = 33;

    // 震屏效果
    public static int shakeFrames = 0;
    public static int shakeOffset = 0;

    // 输入系统
    public static int keyState = 0;           // 按键掩码
    /**
     * Recomputed by updateKeyState as the bits held now but not at the previous update.
     */
    private static int keyPressed = 0;          // 本帧新按下的按键
    /**
     * Snapshot of keyState from the last updateKeyState call, used to detect new presses and to
     * decide whether a release can be applied at once.
     */
    private static int keyHold = 0;             // 上一帧按下的按键
    /**
     * Releases of keys that no frame has seen yet; clearKeyState applies them.
     */
    private static int pendingKeyRelease = 0;   // 待释放的按键掩码
    /**
     * Counts updateKeyState calls, reset by clearAllInput; the key timing arrays are stamped with
     * it.
     */
    private static int ticks = 0;

    // 按键重复计数（帧）
    public static int repeatDelay = 0;
    /**
     * These three arrays are indexed by key bit position and are updated only while
     * keyTimingEnabled is set.
     */
    public static int[] keyHoldTicks = new int[14]; // 每个方向键上次按下的帧
    public static boolean[] keyDown = new boolean[14]; // 按下状态
    public static int[] keyInterval = new int[14];  // 两次按下的间隔帧数

    public static boolean keyTimingEnabled = false;   //按键判断开关

    // 字体像素高度
    public static int fontHeight = 16;

    // 单个汉字宽度
    public static int CJKWidth = smallFont.measureChar('哈');

    // 字体显示高度
    public static int fontShowHeight = fontHeight + 2;

    // 字体行高 + 2
    public static int textLineHeight;

    public static int tempResourceId = 0;

    /**
     * Last key pressed outside a transition; releasing any seen key also clears this key's bit.
     */
    public int lastKeyAction;

    // 屏幕显示尺寸（像素）
    public static int screenWidth = 480;
    public static int screenHeight = 640;

    // 裁剪区域参数
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    // 获取方向键高低位（0~3）
    public static int getDirectionBits(boolean horizontal, boolean vertical) {
        return horizontal
                ? (vertical ? 3 : 2)
                : (vertical ? 1 : 0);
    }


    // 恢复裁剪区域
    public static void restoreClip(Graphics graphics) {
        // Restores the single saved clip; a second saveAndSetClip before this call overwrites the
        // earlier saved values.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
    }

    // 保存当前裁剪区域并设置新的裁剪区域
    public static void saveAndSetClip(Graphics graphics, int x, int y, int width, int height) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
    }

    // 绘制单个字符的包装
    public static void drawChar(Graphics graphics, char c, int x, int y) {
        graphics.drawString(c+"", x, y, 0);
    }

    // 获取游戏对象
    public static GameView getInstance() {
        return instance;
    }

    // 判断两个矩形是否相交
    public static boolean rectsIntersect(int left1, int top1, int right1, int bottom1,
                                         int left2, int top2, int right2, int bottom2) {
        // Edges are inclusive, so rectangles that only share a border count as intersecting.
        return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
    }


    // 绘制文本（自动处理对齐）
    public static void drawString(Graphics graphics, String str, int x, int y, int anchor) {
        // 1. 空字符串直接返回（避免无效绘制）
        if (str == null || str.length() <= 0) {
            return;
        }
        // 2. 水平对齐处理（8：右对齐；1：水平居中）
        if ((anchor & 8) != 0) {
            // Right anchor example: text 40 px wide at x = 100 starts at x = 60; centered, it
            // starts at 80.
            x -= graphics.getFont().measure(str); // 右对齐：x = 右边界 - 文本宽度
        } else if ((anchor & 1) != 0) {
            x -= (graphics.getFont().measure(str) >> 1); // 居中：x = 中心点 - 文本宽度/2
        }
        // Every string is raised 2 px before vertical anchoring, whatever the anchor.
        y -=2;

        // 3. 垂直对齐处理（0x20：底对齐；2：垂直居中）
        if ((anchor & 0x20) != 0) {
            // Bottom anchor example with fontHeight 16 and y = 100: 100 - 2 - 16 = 82.
            y -= fontHeight; // 底对齐：y = 底边界 - 字体高度
        } else if ((anchor & 2) != 0) {
            y -= fontHeight >> 1; // 垂直居中：y = 中心点 - 字体高度/2
        }

        //普通绘制
        graphics.drawString(str, x, y, 20);
    }

    // 后缓冲区
    private GameImage backBuffer;

    private Graphics bufferGraphics;
    public TouchMenu touchPad;
    private SurfaceHolder surfaceHolder;
    private Canvas canvas = null;

    public final Graphics getBufferGraphics() {
        return bufferGraphics;
    }

    // 以变换方式将整幅图片绘制到后缓冲区
    public void drawBuffer(GameImage img, int x, int y, int transform, int anchor) {
        // Unlike drawBufferRegion, the position comes before the transform here.
        bufferGraphics.drawImageTransformed(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Clamps the source size to the image edge, e.g. image width 64 with sx = 48 and w = 32 gives
     * w = 16.
     */
    public void drawBufferRegion(GameImage img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (sx + w > img.getWidth()) {
            w = img.getWidth() - sx;
        }
        if (sy + h > img.getHeight()) {
            h = img.getHeight() - sy;
        }
        bufferGraphics.drawImageTransformed(img, sx, sy, w, h, transform, x, y, anchor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and up are handled; moves are ignored, and true is always returned so the view
        // keeps receiving the gesture.
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                pressKey(touchPad.handleTouch(event));
                break;
            case MotionEvent.ACTION_UP:
                releaseKey(touchPad.resetSelection());
                break;
        }

        return true;
    }

    private void drawFrame(Graphics screenGraphics, Matrix transformMatrix)
    {
        // Flags 3 turn on Paint's anti-alias and bitmap filtering, which smooths the scaled back
        // buffer.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
        canvas.drawBitmap(backBuffer.getBitmap(), transformMatrix, new Paint());
        // The touch panel is drawn on the screen canvas after the bitmap, so the buffer's scale
        // does not apply to it.
        touchPad.draw(screenGraphics);
    }

    /**
     * Holds the holder's lock for the whole frame, takes a canvas only if none is held, swallows
     * drawing errors, and always posts in finally.
     */
    public void render() {
        synchronized (surfaceHolder) {
            try {
                // 确保 canvas 有效
                if (canvas == null) {
                    canvas = surfaceHolder.lockCanvas();
                }

                if (surfaceHolder != null && canvas != null) {
                    Graphics screenGraphics = new Graphics(canvas);
                    Matrix transformMatrix = new Matrix();
                    transformMatrix.reset();
                    // Scales the 240x320 buffer to the chosen display size: 2x for 480x640 and
                    // 1.125x for 270x360.
                    transformMatrix.postScale(screenWidth / 240f, screenHeight / 320f);
                    // Centers horizontally and centers vertically within the area above the panel;
                    // for a 720 px wide view and 480 px output, x shifts by 120.
                    transformMatrix.postTranslate((getWidth() / 2) - screenWidth / 2, ((getHeight() - touchPad.getPanelTop()) / 2) - screenHeight / 2);

                    screenGraphics.setColor(0); // 清除背景
                    screenGraphics.fillRect(0, 0, getWidth(), getHeight());

                    if (shakeFrames > 0) {
                        shakeFrames--;
                        // Each shaken frame decrements first; an odd remainder gives -3 and an
                        // even one +3, so starting at 4 the offsets are -3, +3, -3, +3.
                        shakeOffset = ((shakeFrames & 0x1) == 0 ? 3 : -3);
                        transformMatrix.postTranslate(0 + shakeOffset, 0);
                        drawFrame(screenGraphics, transformMatrix);
                    } else {
                        drawFrame(screenGraphics, transformMatrix);
                    }
                }

            } catch (Exception e) {
            } finally {
                try {
                    unlockAndPost(); // 确保在 finally 中释放 canvas
                } catch (Exception e) {
                }
            }
        }
    }


    private void unlockAndPost() {
        if (canvas != null) {
            surfaceHolder.unlockCanvasAndPost(canvas);
            // Clearing the field makes the next render lock a fresh canvas.
            canvas = null;
        }
    }


    private int defaultClipBottom = 320;



    /**
     * 安卓游戏画布类
     */
    public GameView(Context context) {
        super(context);
        setFocusable(true);
        GameView.instance = this;
        GameView.spriteClipBottom = defaultClipBottom;
        textLineHeight = smallFont.getLineHeight() + 2;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        // 初始化缓冲区和画笔
        backBuffer = GameImage.create(240, 320); // 创建缓冲区
        bufferGraphics = backBuffer.getGraphics(); // 获取缓冲区画布

        bufferGraphics.setFont(smallFont); // 设置字体

        // Wide devices use a 2x output size; all others use the smaller 270x360.
        if (GameMIDlet.screenWidth >= 480) {
            GameView.screenWidth = 480;
            GameView.screenHeight = 640;
        } else {
            GameView.screenWidth = 270;
            GameView.screenHeight = 360;
        }

        touchPad = TouchMenu.getInstance();
    }

    public static boolean isKeyPressed(int key) {
        boolean rs = false;
        if ((keyState & key) != 0) {rs = true;}
        return rs;
    }
    public static boolean isKeyJustPressed(int key) {
        boolean rs = false;
        if ((keyPressed & key) != 0) {rs = true;}
        return rs;
    }
    /**
     * repeatDelay is shared by every key: the first call while held returns true and sets it to 1,
     * the next ten calls return false while counting up, then each call returns true until
     * releaseKey or clearAllInput resets it.
     */
    public static boolean isKeyRepeated(int key) {
        boolean rs = false;
        if (repeatDelay == 0) { // 第一帧无重复
            if ((keyState & key) != 0) {rs = true;repeatDelay++;}
        } else if (repeatDelay > 10) { // 按下帧数>10时，重复触发
            if ((keyState & key) != 0) {rs = true;}
        } else { // 按下帧数<=10时，不重复触发
            repeatDelay++;
        }
        return rs;
    }
    public static void clearAllInput() {
        ticks = 0;
        keyState = 0;
        keyPressed = 0;
        keyHold = 0;
        pendingKeyRelease = 0;
        repeatDelay = 0;
    }
    public static void clearKeyState() {
        // Drops deferred releases once their keys have had at least one frame as pressed.
        keyState &= ~pendingKeyRelease;
        pendingKeyRelease = 0;
    }
    public static void updateKeyState() {
        // 更新按键状态（检测新按下的键）
        keyPressed = keyState & ~keyHold;
        keyHold = keyState;
        // 更新全局帧计数器
        ticks++;
    }
    public static boolean isAnyKeyPressed() {
        boolean rs = false;
        // Mask 0x3FFF covers the low 14 key bits, which matches the 14-entry timing arrays.
        if ((keyPressed & 0x3FFF) != 0) {rs = true;}
        return rs;
    }
    public static boolean isSelectKeyPressed() {
        boolean rs = false;
        if ((keyPressed & 8192) != 0) {rs = true;}
        return rs;
    }
    public static boolean isCancelKeyPressed() {
        boolean rs = false;
        // 4352 is 4096 | 256, so either of those bits counts as cancel.
        if ((keyPressed & 4352) != 0) {rs = true;}
        return rs;
    }
    public static boolean isMenuKeyPressed() {
        boolean rs = false;
        if ((keyPressed & 4096) != 0) {rs = true;}
        return rs;
    }

    // 按键按下
    private void pressKey(int key) {
        keyState |= key;
        // During a transition the bit is still set in keyState, but only 0x2000 or 4096 ends the
        // transition, and lastKeyAction is not updated.
        if (inTransition) {
            if (key == 0x2000) {
                inTransition = false;
            } else if (key == 4096) {
                inTransition = false;
            }
        } else {
            if (keyTimingEnabled && (key == 64 || key == 1 || key == 16 || key == 4)) {
                int keyIndex = key;
                int bitPos = 0;
                // Converts the single-bit key to its bit index: 1 gives 0, 4 gives 2, 16 gives 4
                // and 64 gives 6.
                while ((keyIndex >> 1) != 0) {
                    keyIndex >>= 1;
                    bitPos++;
                }
                // Both stamps subtract the same 5, so the interval equals the number of ticks
                // between two presses of the same key.
                keyInterval[bitPos] = ticks - 5 - keyHoldTicks[bitPos];
                keyHoldTicks[bitPos] = ticks - 5;
                keyDown[bitPos] = true;
            }
            this.lastKeyAction = key;
        }
    }

    // 按键释放
    private void releaseKey(int key) {
        // A key already seen by updateKeyState is cleared now; otherwise the release is deferred,
        // so a press and release between two frames is still seen for one frame.
        if ((keyHold & key) != 0) {
            keyState &= ~key;
            repeatDelay = 0;
            keyState &= ~lastKeyAction;
        } else {
            pendingKeyRelease |= key;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Maps the D-pad to key bits: up 1, down 16, left 64, right 4, center 256. The superclass
        // result is returned so other keys keep their default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                pressKey(1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                pressKey(16);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                pressKey(64);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pressKey(4);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                pressKey(256);
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                releaseKey(1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                releaseKey(16);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                releaseKey(64);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                releaseKey(4);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                releaseKey(256);
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    public static int getPanelHeight() {
        return 208;
    }
    public static int getPanelWidth() {
        return 176;
    }

    public static int getItemWidth() {itemWidth = 32;return 32;}
    public static int getItemHeight() {itemHeight = 56;return 56;}


    public final InputStream getResourceAsStream(String resourceName) {
        InputStream inputStream = null;
        // The first character is dropped to form the asset path, so callers pass names such as
        // "/file". The method returns null, after printing the trace, when the asset cannot be
        // opened.
        String assetPath = resourceName.substring(1);
        try {
            inputStream = getResources().getAssets().open(assetPath);
        } catch (Exception ex) {ex.printStackTrace();}
        return inputStream;
    }

    public static boolean inTransition = false;

    /**
     * Stops music and clears all input, so keys held before the transition do not carry into it.
     */
    protected static void beginTransition() {
        GameView.inTransition = true;
        TextUtil.releaseMusic();
        clearAllInput();
    }

    protected static void endTransition() {
        GameView.inTransition = false;
        // Resumes the track and looping mode stored in TextUtil.
        TextUtil.playMusic(TextUtil.musicIndex, TextUtil.musicLooping);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {}

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {}

}
