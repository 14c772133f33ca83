package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chests: OK on a chest opens it once (it stays open, the stock or the gold grows by what it
 * held); the locked one asks for quick hands and stays shut when they are not bought.
 */
@RunWith(RobolectricTestRunner.class)
public class ChestTest {
	// village actors (tools/make_assets.py)
	private static final int HERB_CHEST = 3;
	private static final int GOLD_CHEST = 5;
	private static final int LOCKED_CHEST = 7;

	@Test
	public void chestsOpenOnceAndTheLockedOneAsks() {
		GameRun run = new GameRun();
		Scene stage = run.newGame();
		int herbs = Game.party.getItemCount(0, 1, true);

		run.openChest(stage.actors[HERB_CHEST]);
		assertEquals("the herb went into the stock", herbs + 1, Game.party.getItemCount(0, 1, true));
		assertEquals("open", 1, stage.actors[HERB_CHEST].animSet);
		run.openChest(stage.actors[HERB_CHEST]);
		assertEquals("an open chest gives nothing more", herbs + 1, Game.party.getItemCount(0, 1, true));

		run.openChest(stage.actors[GOLD_CHEST]);
		assertEquals(500, Game.party.money);
		assertEquals("both opened bits of the village are set", 3, Game.stageFlags[0]);

		// the locked chest: its message closes by itself, then the purchase of quick hands is asked; cancel it
		// it stands by the west wall, the hero walks down along it at x 24
		GameRun.place(24, stage.actors[LOCKED_CHEST].posY);
		run.hold(KeyEvent.KEYCODE_DPAD_CENTER, 120);
		GameRun.idle(3500);
		assertTrue("quick hands are offered", GameRun.held());
		run.menu();
		run.press(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitForField();
		assertFalse(Game.quickHandsOn);
		assertEquals("still shut", 0, stage.actors[LOCKED_CHEST].animSet);
		assertEquals("no smoke bomb came out", 1, Game.party.getItemCount(1, 1, true));
		assertEquals(3, Game.stageFlags[0]);
	}
}
