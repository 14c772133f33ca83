package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The launcher runs the SDK's start-up, creates the view, starts the engine, and the start menu shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherShowsTheStartMenu() throws Exception {
		GameRun run = new GameRun();
		assertSame(run.activity, GameView.instance.getContext());
		Bitmap screen = GameRun.backBuffer();
		assertEquals(240, screen.getWidth());
		assertEquals(320, screen.getHeight());
		// the menu box is drawn over the black start screen
		GameRun.waitFor("the start menu", 10000, () -> screen.getPixel(120, 160) != screen.getPixel(2, 2));
		GameRun.idle(500);
		assertNull("still on the start menu", Game.stage);
	}
}
