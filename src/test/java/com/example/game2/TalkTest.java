package com.example.game2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Talking: OK next to the village head shows his speech box, his name over two pages of text, then his message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkTest {
	/** MenuRenderer's box colour. */
	private static final int PANEL = 0xFF182848;

	@Test
	public void theVillageHeadTalksThenLeavesAMessage() throws Exception {
		GameRun run = new GameRun();
		run.newGame();
		Bitmap screen = GameRun.backBuffer();
		// up left of him, inside his attack box (trigger 5)
		GameRun.place(176, 130);
		run.hold(KeyEvent.KEYCODE_DPAD_CENTER, 120);
		GameRun.waitFor("the speech box at the bottom", 5000, () -> screen.getPixel(10, 300) == PANEL);
		assertTrue("the stage waits for the reader", GameRun.held());
		boolean name = false;
		for (int x = 14; x < 60; x++) {
			for (int y = 240; y < 258; y++) {
				int p = screen.getPixel(x, y);
				name |= (p >> 16 & 255) > 200 && (p >> 8 & 255) > 170 && (p & 255) < 140;
			}
		}
		assertTrue("the speaker's name in yellow on the box's first row", name);
		GameRun.idle(1500);   // the page types itself out; a key before the end only completes it
		int[] first = text(screen);
		run.press(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitFor("the second page", 5000, () -> !Arrays.equals(first, text(screen)));
		assertTrue(screen.getPixel(10, 300) == PANEL);
		GameRun.idle(1500);
		run.press(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitFor("the message in the middle", 5000, () -> screen.getPixel(10, 160) == PANEL && screen.getPixel(10, 300) != PANEL);
		// the message closes by itself
		GameRun.waitForField();
		assertFalse(GameRun.held());
	}

	/** The pixels of the speech box's three text rows. */
	private static int[] text(Bitmap screen) {
		int[] pixels = new int[206 * 48];
		screen.getPixels(pixels, 0, 206, 14, 260, 206, 48);
		return pixels;
	}
}
