package com.example.game2;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Shop and gamble: the shopkeeper (op 48) sells a herb for 20 gold and refuses without the
 * gold; the gambler (op 72) takes 400 a round, pays what Game.gambleTable's row says, and refuses
 * the next round when the gold is short.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private static final int SHOP = 4;
	private static final int GAMBLER = 6;
	private static final int CENTRE = KeyEvent.KEYCODE_DPAD_CENTER;

	@Test
	public void buyRefusedThenBoughtThenOneRoundOfGambling() {
		GameRun run = new GameRun();
		Scene stage = run.newGame();
		int herbs = Game.party.getItemCount(0, 1, true);
		GameRun.place(stage.actors[SHOP].posX, 28);
		run.hold(CENTRE, 120);
		run.press(CENTRE);          // greeting, then the list: herb first
		run.press(CENTRE);          // no gold: refused
		run.press(CENTRE);
		assertEquals(herbs, Game.party.getItemCount(0, 1, true));
		Game.party.money = 500;
		run.press(CENTRE);          // bought
		run.press(CENTRE);
		run.menu();
		GameRun.waitForField();
		assertEquals(480, Game.party.money);
		assertEquals(herbs + 1, Game.party.getItemCount(0, 1, true));

		// a table whose one row always pays two smoke bombs
		Game.gambleTable[0] = new short[][]{{0, 0, 0, 0}, {99, 0, 1, 2}};
		int smoke = Game.party.getItemCount(1, 1, true);
		GameRun.place(stage.actors[GAMBLER].posX, 28);
		run.hold(CENTRE, 120);
		run.press(CENTRE);          // greeting, then "gamble?"
		run.press(CENTRE);          // yes: 400 staked
		run.press(CENTRE);          // the prize
		run.press(CENTRE);          // "again?"
		run.press(CENTRE);          // yes: 80 is short
		// (a press can come before the box takes keys, so this presses while a box holds the engine)
		GameRun.waitFor("the field", 10000, () -> {
			if (!GameRun.held()) {
				return true;
			}
			run.press(CENTRE);
			return false;
		});
		assertEquals(80, Game.party.money);
		assertEquals(smoke + 2, Game.party.getItemCount(1, 1, true));
	}
}
