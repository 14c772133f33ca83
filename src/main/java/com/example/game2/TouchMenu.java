/*
 * Maps touches on an on-screen control panel to key codes and draws the panel with the pressed
 * button. One instance, built on the first getInstance call, loads ten images from a 480 or 320
 * folder chosen by screen width. It places them relative to a panel centred at the bottom of the
 * screen. handleTouch records which button was hit and returns its code; draw paints the panel and
 * that button, and resetSelection clears the pressed button.
 */
package com.example.game2;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import app.gfx.GameImage;
import app.gfx.Graphics;

/**
 * 触屏菜单：把触摸位置映射为按键码，并绘制面板和被按下的按钮
 */
public final class TouchMenu {


  /**
   * Array order fixes the button index used by buttonPositions, handleTouch and draw; index 9 is
   * the panel background.
   */
  private static final String[] menuImageNames = {
          "fly.png",
          "menu.png",
          "option.png",
          "task.png",
          "rocker.png",
          "two.png",
          "four.png",
          "six.png",
          "eight.png",
          "panel.png"};

  /**
   * Offsets of each button from panelPosition on screens at least 480 wide; the constructor
   * replaces them on narrower screens. Slot 4 can be moved and is put back by resetSelection.
   */
  public Point[] buttonPositions = {
          new Point(40, 135),
          new Point(0, 0),
          new Point(450, 0),
          new Point(40, 55),
          new Point(390, 95),
          new Point(190, 41),
          new Point(102, 82),
          new Point(282, 85),
          new Point(190, 125),
          new Point(0, 0) // panel
  };
  private GameImage[] buttonImages;

  private static TouchMenu instance = null;

  // 最近一次触摸对应的按键码
  private int keyMask = 0;

  private Point panelPosition = new Point(0, 640);
  private Point panelCenter = new Point(240, 80);
  private Point rockerStart = new Point(260, 80);
  private Point auxPositionA = new Point(30, 125);
  private Point auxPositionB = new Point(80, 60);
  private Point auxPositionC = new Point(60, 200);
  private Point auxPositionD = new Point(125, 95);

  private int buttonHeight = 78;
  private int halfButtonHeight = 0;

  private TouchMenu() {

    String folder = (GameMIDlet.screenWidth >= 480) ? "480/" : "320/";
    buttonImages = new GameImage[10];
    for (int i = 0; i < 10; i++) {
      buttonImages[i] = GameImage.loadAsset("/menu/" + folder + menuImageNames[i]);
    }

    // Centres the panel horizontally and rests it on the bottom edge. Example: a 480-wide screen
    // and a 480-wide panel image give x 0.
    panelPosition = new Point(GameMIDlet.screenWidth / 2 - buttonImages[9].getWidth() / 2,
            GameMIDlet.screenHeight - buttonImages[9].getHeight());
    panelCenter = new Point(buttonImages[9].getWidth() / 2, buttonImages[9].getHeight() / 2);

    if (GameMIDlet.screenWidth >= 480) {
      rockerStart = new Point(390, 95);
      buttonHeight = 78;
    } else {
      buttonPositions = new Point[]{
              new Point(25, 95),
              new Point(0, 0),
              new Point(300, 0),
              new Point(25, 35),
              new Point(255, 60),
              new Point(130, 35),
              new Point(70, 60),
              new Point(190, 60),
              new Point(130, 92),
              new Point(0, 0) // panel
      };
      rockerStart = new Point(255, 60);
      buttonHeight = 52;
    }
    halfButtonHeight = buttonHeight / 2;

  }

  /**
   * 得到单一实例
   *
   * @return the instance
   */
  public static TouchMenu getInstance() {
    if (instance == null) {
      instance = new TouchMenu();
    }
    return instance;
  }

  // 当前触屏菜单哪个被触发了
  private int[] buttonSlots = new int[]{9, -1};
  private Point touchPoint = new Point();

  public final int handleTouch(MotionEvent ev) {
    int x = (int) ev.getX();
    int y = (int) ev.getY();
    // Only buttons 0 to 8 are hit-tested, and where rectangles overlap the lowest index wins;
    // Rect.contains includes the left and top edges but not the right and bottom.
    for (int i = 0; i < 9; i++) {
      int left = panelPosition.x + buttonPositions[i].x;
      int top = panelPosition.y + buttonPositions[i].y;
      int right = left + buttonImages[i].getWidth();
      int bottom = top + buttonImages[i].getHeight();
      Rect rect = new Rect(left, top, right, bottom);
      if (rect.contains(x, y)) {
        buttonSlots[1] = i;
        break;
      } else {
        buttonSlots[1] = -1;
      }
    }
    // Each button index maps to a fixed key code, and a miss gives 0. Example: a touch on button 3
    // returns 32.
    switch (buttonSlots[1]) {
      case 0:
        keyMask = 8;
        break;
      case 1:
        keyMask = 4096;
        break;
      case 2:
        keyMask = 8192;
        break;
      case 3:
        keyMask = 32;
        break;
      case 4:
        keyMask = 256;
        break;
      case 5:
        keyMask = 1;
        break;
      case 6:
        keyMask = 64;
        break;
      case 7:
        keyMask = 4;
        break;
      case 8:
        keyMask = 16;
        break;

      default:
        keyMask = 0;
        break;
    }


    touchPoint.x = x;
    touchPoint.y = y;
    return keyMask;
  }

  public final void draw(Graphics g) {
    for (int i = 0; i < buttonSlots.length; i++) {
      if (buttonSlots[i] >= 0) {
        GameImage buttonImage = buttonImages[buttonSlots[i]];
        int x = panelPosition.x + buttonPositions[buttonSlots[i]].x;
        int y = panelPosition.y + buttonPositions[buttonSlots[i]].y;
        g.drawImage(buttonImage, x, y, 20);
      }
    }
  }

  /**
   * 返回上半面板的高度
   */
  public final int getPanelTop() {
    // Panel image height less 40 on wide screens or 20 on narrow ones.
    return buttonImages[9].getHeight() - ((GameMIDlet.screenWidth >= 480) ? 40 : 20);
  }

  /**
   * 触屏菜单复位：摇杆回到起始位置，清除按下的按钮
   *
   * @return 当前的按键码
   */
  public final int resetSelection() {
    // Puts button 4 back at its start offset for this screen size; keyMask is returned as it is,
    // not cleared.
    buttonPositions[4].x = rockerStart.x;
    buttonPositions[4].y = rockerStart.y;
    buttonSlots[1] = -1;
    return keyMask;
  }


}
