package com.example.game2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.gfx.GameImage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Test helper: starts GameMIDlet as the launcher does (its engine thread runs for real) and
 * drives it with the d-pad and the touch pad. One game per test JVM (surefire forks per class).
 */
final class GameRun {
	final GameMIDlet activity = Robolectric.buildActivity(GameMIDlet.class).setup().get();

	/** Runs the main looper in real time until the condition holds; fails after ms. */
	static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(40);
		}
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Game.sleep(ms);
	}

	/** Holds a d-pad key for ms. */
	void hold(int keyCode, long ms) {
		GameView.midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle(ms);
		GameView.midlet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(200);
	}

	/** Touches screen pixel x,y for ms. */
	void touch(int x, int y, long ms) {
		long now = SystemClock.uptimeMillis();
		GameView.midlet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(ms);
		GameView.midlet.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, x, y, 0));
		idle(200);
	}

	/** New game from the start menu: centre until the first stage plays. */
	Stage2 newGame() {
		waitFor("the first stage", 20000, () -> {
			if (Game.stage == null) {
				hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
			}
			return Game.stage != null && Game.stage.hasTitle;
		});
		return Game.stage;
	}

	/** The engine thread's frames, innermost first, as "Class.method" (empty when it is not found). */
	static String engineStack() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] trace = e.getValue();
			if (trace.length > 0 && trace[trace.length - 1].getClassName().equals("java.lang.Thread")
					&& java.util.Arrays.stream(trace).anyMatch(f -> f.getClassName().equals(Game.class.getName()) && f.getMethodName().equals("run"))) {
				StringBuilder sb = new StringBuilder();
				for (StackTraceElement f : trace) {
					sb.append(f.getClassName().substring(f.getClassName().lastIndexOf('.') + 1)).append('.').append(f.getMethodName()).append(' ');
				}
				return sb.toString();
			}
		}
		return "";
	}

	/** Waits until the engine thread sits in MenuRenderer.method (a menu, picker or box waiting for a key). */
	static void waitInput(String method) {
		waitFor("MenuRenderer." + method, 20000, () -> engineStack().contains("MenuRenderer." + method + " "));
	}

	static Bitmap backBuffer() throws ReflectiveOperationException {
		Field field = GameView.class.getDeclaredField("backBuffer");
		field.setAccessible(true);
		return ((GameImage) field.get(GameView.midlet)).getBitmap();
	}
}
