package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4, cutscene: the villager says he is off to fetch water, op 24 walks him to the path and back, then the hero moves again. */
@RunWith(RobolectricTestRunner.class)
public class CutsceneTest {
	private static final int VILLAGER = 10;

	@Test
	public void theVillagerWalksAwayAndBackThenControlReturns() {
		GameRun run = new GameRun();
		Stage2 stage = run.newGame();
		Actor villager = stage.actors[VILLAGER];
		int x = villager.posX;
		GameRun.place(456, villager.posY);   // by the east wall, in his attack box
		run.hold(KeyEvent.KEYCODE_DPAD_CENTER, 120);
		run.press(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitFor("the cutscene", 5000, () -> !stage.cutsceneDone);
		GameRun.waitFor("the villager on the path", 5000, () -> villager.posX <= x - 48);
		GameRun.waitFor("the end of the cutscene", 8000, () -> stage.cutsceneDone);
		assertEquals(x, villager.posX);
		GameRun.waitForField();
		assertEquals("the camera is the hero's again", stage.playerActor, stage.focusActor);
		int heroY = stage.playerActor.posY;
		run.hold(KeyEvent.KEYCODE_DPAD_DOWN, 500);
		assertTrue("the hero walks again", stage.playerActor.posY > heroY);
	}
}
