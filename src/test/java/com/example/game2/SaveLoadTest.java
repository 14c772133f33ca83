package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The save point and continue: cancel at the save point writes nothing, confirm saves;
 * after more play elsewhere, the start menu's continue brings back the stage, the hero's place,
 * the gold, the stock, the registers and the chests opened before the save.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	private static final int CENTRE = KeyEvent.KEYCODE_DPAD_CENTER;
	private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	// village actors (tools/make_assets.py)
	private static final int HERB_CHEST = 3;
	private static final int GOLD_CHEST = 5;
	private static final int SAVE_POINT = 8;

	@Test
	public void theSavePointSavesAndContinueBringsItBack() {
		GameRun run = new GameRun();
		Scene village = run.newGame();
		File save = new File(GameMIDlet.instance.getFilesDir(), "save1");
		run.openChest(village.actors[HERB_CHEST]);

		GameRun.place(24, village.actors[SAVE_POINT].posY);   // by the west wall
		run.hold(CENTRE, 120);
		run.press(DOWN);
		run.press(CENTRE);      // cancel
		GameRun.waitForField();
		assertFalse(save.exists());
		Game.party.money = 77;
		Game.registers[3] = 5;
		run.hold(CENTRE, 120);
		run.press(CENTRE);      // confirm
		GameRun.waitFor("the save", 5000, save::exists);
		GameRun.waitForField();
		int x = village.playerActor.posX;
		int y = village.playerActor.posY;

		// after the save: the gold chest, a herb used, a register changed, off to the road
		run.openChest(village.actors[GOLD_CHEST]);
		Game.party.removeItem(0, 1);
		Game.registers[3] = 0;
		GameRun.place(240, 460);
		GameRun.waitFor("the road", 10000, () -> Game.currentStage == 1 && Game.stage != null && Game.stage.hasTitle);

		// back to the start menu, as after a lost battle, and continue
		Game.setScene(0, -1, -1, -1);
		GameRun.waitFor("the start menu", 10000, () -> Game.stage == null);
		run.press(DOWN);
		run.press(CENTRE);
		GameRun.waitFor("the saved stage", 10000, () -> Game.stage != null && Game.stage.hasTitle);
		Scene again = Game.stage;
		assertEquals(0, Game.currentStage);
		assertEquals(x, again.playerActor.posX);
		assertEquals(y, again.playerActor.posY);
		assertEquals(77, Game.party.money);
		assertEquals(5, Game.registers[3]);
		assertEquals("3 herbs and the chest's", 4, Game.party.getItemCount(0, 1, true));
		assertEquals("opened before the save", 1, again.actors[HERB_CHEST].animSet);
		assertEquals("opened after it", 0, again.actors[GOLD_CHEST].animSet);
	}
}
