package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving and loading round trip: party, stock, registers and place come back, and the scene change puts the hero there. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	@Test
	public void aSavedGameLoadsBackIntoItsStageAndPlace() {
		GameRun run = new GameRun();
		Stage2 first = run.newGame();
		run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 800);
		int x = first.playerActor.posX;
		int y = first.playerActor.posY;
		Game.party.money = 77;
		Game.registers[3] = 5;
		Game.save(1);

		Game.party.money = 0;
		Game.registers[3] = 0;
		Game.party.removeItem(0, 1);
		assertTrue(Game.load(1));
		assertEquals(77, Game.party.money);
		assertEquals(5, Game.registers[3]);
		assertEquals(3, Game.party.getItemCount(0, 1, true));

		GameRun.waitFor("the stage to load again", 10000, () -> Game.stage != null && Game.stage != first);
		Stage2 second = Game.stage;
		assertNotSame(first, second);
		assertEquals(0, Game.currentStage);
		GameRun.waitFor("the hero in his saved place", 5000, () -> second.playerActor.posX == x && second.playerActor.posY == y);
	}
}
