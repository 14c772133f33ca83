package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.telvebex.gamebilling.activity.GameExitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Back shows the SDK's exit prompt; "no" goes on playing, "yes" offers more games, whose button ends the game. */
@RunWith(RobolectricTestRunner.class)
public class ExitPromptTest {
	// the prompt's buttons on the 320x470 screen: left (yes, ok) and right (no, exit)
	private static final int LEFT = 50, RIGHT = 270, BUTTONS_Y = 440;

	@Test
	public void backAsksAndNoPlaysOnAndYesEndsTheGame() {
		GameRun run = new GameRun();
		Actor hero = run.newGame().playerActor;

		Activity prompt = back(run);
		tap(prompt, RIGHT);
		assertTrue(prompt.isFinishing());
		assertFalse(run.activity.isFinishing());
		int x = hero.posX;
		run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 500);
		assertTrue("play goes on", hero.posX > x);

		prompt = back(run);
		tap(prompt, LEFT);
		assertFalse("the more-games prompt", prompt.isFinishing());
		tap(prompt, LEFT);
		assertEquals(Intent.ACTION_VIEW, shadowOf(prompt).getNextStartedActivity().getAction());
		assertTrue("the game ends", run.activity.isFinishing());
	}

	private static Activity back(GameRun run) {
		assertFalse(run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent intent = shadowOf(run.activity).getNextStartedActivity();
		assertEquals(GameExitActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GameExitActivity.class, intent).setup().get();
	}

	// draws the prompt (the buttons take their places), then presses and lifts at (x, BUTTONS_Y)
	private static void tap(Activity prompt, int x) {
		View view = shadowOf(prompt).getContentView();
		view.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, BUTTONS_Y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, BUTTONS_Y, 0));
		GameRun.idle(100);
	}
}
