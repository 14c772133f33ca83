package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The arrow keys and the touch pad move the hero, the camera follows, walls stop him. */
@RunWith(RobolectricTestRunner.class)
public class WalkTest {
	@Test
	public void keysAndPadMoveTheHeroUntilAWall() {
		GameRun run = new GameRun();
		Scene stage = run.newGame();
		Actor hero = stage.playerActor;

		int x = hero.posX;
		int scroll = stage.tileMap.scrollX;
		run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 600);
		assertTrue("right moves the hero", hero.posX > x + 10 && hero.posX < 200);
		assertTrue("the camera follows", stage.tileMap.scrollX > scroll);

		// the touch pad's up arrow (button 5 of the 320-wide pad)
		int y = hero.posY;
		run.touch(160, GameMIDlet.screenHeight - 130 + 50, 800);
		assertTrue("the pad's up moves the hero up", hero.posY < y);

		// the fence in row 10 (y 160..175) lies below him: down stops short of it
		run.hold(KeyEvent.KEYCODE_DPAD_DOWN, 3000);
		int stopped = hero.posY;
		assertTrue("the wall stops him above row 10: " + stopped, stopped > y && stopped + hero.hitBox[3] < 160);
		run.hold(KeyEvent.KEYCODE_DPAD_DOWN, 800);
		assertEquals(stopped, hero.posY);
	}
}
