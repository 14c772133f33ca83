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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: starts GameMIDlet as the launcher does (its engine thread runs for real) and
 * drives it with the d-pad and the touch pad. One game per test JVM (surefire forks per class).
 */
final class GameRun {
	{
		// the device plays any track: Robolectric's MediaPlayer needs media info for a data source
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	final ActivityController<GameMIDlet> controller = Robolectric.buildActivity(GameMIDlet.class).setup();
	final GameMIDlet activity = controller.get();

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
		GameView.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle(ms);
		GameView.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(200);
	}

	/** Touches screen pixel x,y for ms. */
	void touch(int x, int y, long ms) {
		long now = SystemClock.uptimeMillis();
		GameView.instance.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(ms);
		GameView.instance.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, x, y, 0));
		idle(200);
	}

	/** Taps the touch pad's button 1 (menu, 4096) or 2 (select, 8192). */
	void pad(int button) {
		int[] at = padCentre(button);
		touch(at[0], at[1], 200);
	}

	/** The screen pixel at the centre of the touch pad's button 1 (menu) or 2 (select). */
	static int[] padCentre(int button) {
		TouchMenu pad = GameView.instance.touchPad;
		String folder = GameMIDlet.screenWidth >= 480 ? "/menu/480/" : "/menu/320/";
		GameImage panel = GameImage.loadAsset(folder + "panel.png");
		GameImage image = GameImage.loadAsset(folder + (button == 1 ? "menu.png" : "option.png"));
		return new int[]{GameMIDlet.screenWidth / 2 - panel.getWidth() / 2 + pad.buttonPositions[button].x + image.getWidth() / 2,
				GameMIDlet.screenHeight - panel.getHeight() + pad.buttonPositions[button].y + image.getHeight() / 2};
	}

	/** Presses the d-pad key each of keyCodes names in turn. */
	void keys(int... keyCodes) {
		for (int keyCode : keyCodes) {
			hold(keyCode, 200);
		}
	}

	/** New game from the start menu: centre until the first stage plays. */
	Scene newGame() {
		waitFor("the first stage", 20000, () -> {
			if (Game.stage == null) {
				hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
			}
			return Game.stage != null && Game.stage.hasTitle;
		});
		return Game.stage;
	}

	/** Presses a key once, after a pause that lets the box or menu on screen finish drawing its page. */
	void press(int keyCode) {
		idle(800);
		hold(keyCode, 120);
	}

	/** The touch pad's menu button (4096: cancel in menus). */
	void menu() {
		idle(800);
		touch(25, GameMIDlet.screenHeight - 130 + 10, 120);
	}

	/** Puts the hero at x,y on the running stage, facing down, as a script's op 7 does. */
	static void place(int x, int y) {
		Game.stage.moveActor(Game.stage.playerActor, 1, x, y);
		idle(300);
	}

	/** Stands on the row above the chest (the hero walks there under the north wall) and presses OK; the message closes by itself. */
	void openChest(Actor chest) {
		place(chest.posX, 28);
		hold(KeyEvent.KEYCODE_DPAD_CENTER, 120);
		waitFor("the chest's message", 3000, GameRun::held);
		waitForField();
	}

	/** Waits until the stage plays frames again: no box, menu or cutscene holds the engine. */
	static void waitForField() {
		Scene stage = Game.stage;
		waitFor("the field to run", 10000, () -> {
			int frame = stage.frameCount;
			idle(300);
			return stage.frameCount > frame;
		});
	}

	/** True while the engine waits in a box, a menu or a cutscene. */
	static boolean held() {
		int frame = Game.stage.frameCount;
		idle(400);
		return Game.stage.frameCount == frame;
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
		return ((GameImage) field.get(GameView.instance)).getBitmap();
	}
}
