package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.gfx.GameImage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cutscene: the villager says he is off to fetch water, op 24 walks him to the path and back, then the hero moves again; copies of him that a script spawns are all drawn. */
@RunWith(RobolectricTestRunner.class)
public class CutsceneTest {
	private static final int VILLAGER = 10;

	@Test
	public void theVillagerWalksAwayAndBackThenControlReturns() {
		GameRun run = new GameRun();
		Scene stage = run.newGame();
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

		// while the pause menu holds the engine, a script (op 20) puts thirty copies of him in view, and they are all drawn
		run.pad(2);
		GameRun.waitFor("the pause menu", 3000, GameRun::held);
		int x0 = stage.playerActor.posX;
		int y0 = stage.playerActor.posY;
		short[] script = {0, 0, 0, 0, 0, 0, 30};
		script = Arrays.copyOf(script, 7 + 30 * 10);
		for (int i = 0; i < 30; i++) {
			short[] spawn = {18, 20, 0, VILLAGER, 0, 0, 0, (short) (x0 - 60 + i * 4), 0, (short) (y0 + i % 3)};
			System.arraycopy(spawn, 0, script, 7 + i * 10, 10);
		}
		stage.triggerKeys = new byte[][]{{3}};
		stage.triggerScripts = new short[][]{script};
		stage.runEvents(3);
		stage.updateAndDraw(GameImage.create(240, 320).getGraphics());
		assertTrue(stage.sortedCount + " drawn", stage.sortedCount > 30);
	}
}
