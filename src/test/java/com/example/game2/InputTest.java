package com.example.game2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The input masks the field and the menus read, from the d-pad and the touch pad, without the engine thread. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
	@Test
	public void keysBecomeMasksForOneFrameThenHeld() {
		GameMIDlet activity = Robolectric.buildActivity(GameMIDlet.class).get();
		GameMIDlet.screenWidth = 320;
		GameMIDlet.screenHeight = 470;
		GameView view = new GameView(activity);
		GameView.clearAllInput();

		view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		GameView.updateKeyState();
		assertTrue(GameView.isKeyJustPressed(4));
		GameView.updateKeyState();
		assertFalse("only the first frame is a new press", GameView.isKeyJustPressed(4));
		assertTrue(GameView.isKeyPressed(4));
		view.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertFalse(GameView.isKeyPressed(4));

		// a tap shorter than a frame is still seen for one frame
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		view.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		GameView.updateKeyState();
		assertTrue(GameView.isCancelKeyPressed());
		GameView.clearKeyState();
		GameView.updateKeyState();
		assertFalse(GameView.isKeyPressed(256));

		// the touch pad's select button (button 2, top right of the 320-wide panel) gives 8192
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 310, 470 - 130 + 10, 0));
		GameView.updateKeyState();
		assertTrue(GameView.isSelectKeyPressed());
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 310, 470 - 130 + 10, 0));
		assertFalse(GameView.isKeyPressed(8192));
	}
}
