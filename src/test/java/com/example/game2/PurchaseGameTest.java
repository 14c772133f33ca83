package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import cn.telvebex.gamebilling.activity.BillingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Purchases through the game: quick hands at the locked chest, the level cap at a level-up and killing
 * every enemy from the battle menu each open the SDK's purchase screen. Cancelled (as every run
 * ends here) they leave things locked; the screen's onSuccess, played by this test as the
 * operator, unlocks them.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGameTest {
	private static final int LOCKED_CHEST = 7;
	private final GameRun run = new GameRun();
	private int screens;

	/** Waits for the purchase screen the game starts, builds it and answers it. */
	private void answer(boolean paid) {
		GameRun.waitFor("the purchase screen", 10000, () -> screen(paid));
	}

	/** Answers the purchase screen if the game started one; true then. */
	private boolean screen(boolean paid) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return false;
		}
		BillingActivity screen = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		screens++;
		if (paid) {
			screen.onSuccess();
		} else {
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		assertTrue(screen.isFinishing());
		return true;
	}

	private void key(int code) {
		run.hold(code, 120);
	}

	/** Centre on every box, list and picker (attack, first target, OK to a purchase) until the battle ends. */
	private void fightOut(boolean paid) {
		while (BattleManager.instance != null) {
			String stack = GameRun.engineStack();
			if (!screen(paid) && stack.matches(".*MenuRenderer\\.(box|list|pickUnits|runMainMenu) .*")) {
				key(KeyEvent.KEYCODE_DPAD_CENTER);
			} else {
				GameRun.idle(100);
			}
		}
	}

	private void challengeTheBandit() {
		run.hold(KeyEvent.KEYCODE_DPAD_DOWN, 500);
		GameRun.waitFor("the bandit's battle", 20000, () -> {
			if (BattleManager.instance == null) {
				key(KeyEvent.KEYCODE_DPAD_CENTER);
			}
			return BattleManager.instance != null && BattleManager.instance.units != null;
		});
	}

	/** The hero's turn: the fourth command, 秒杀 (kill all), then OK to its purchase. */
	private void killAll() {
		GameRun.waitInput("pickUnits");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitInput("runMainMenu");
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitInput("list");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	@Test
	public void threePurchasesUnpaidThenPaid() {
		Scene stage = run.newGame();
		Actor chest = stage.actors[LOCKED_CHEST];

		// quick hands: OK on the locked chest, then OK to the offer; cancelled, the chest stays shut
		GameRun.place(24, chest.posY);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitInput("list");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		answer(false);
		run.press(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitForField();
		assertFalse(Game.quickHandsOn);
		assertEquals("still shut", 0, chest.animSet);
		// paid: quick hands on, the chest opens
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitInput("list");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		answer(true);
		run.press(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitForField();
		assertTrue(Game.quickHandsOn);
		// the next OK opens it
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitFor("the chest open", 5000, () -> chest.animSet == 1);
		run.press(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitForField();

		// the bandit on the road; the hero at the level cap with the exp for one more level
		PlayerCharacter hero = Game.party.members[0];
		hero.currentLevel = Game.maxLevel;
		hero.exp = Game.levelExpTable[Game.maxLevel] - 1;
		Game.setScene(1, -1, -1, -1);
		GameRun.waitFor("the road", 20000, () -> Game.stage != null && Game.currentStage == 1 && Game.stage.hasTitle);
		challengeTheBandit();
		Fighter bandit = BattleManager.instance.enemyTeam.units[0];
		// kill all, cancelled: the bandit lives and the hero picks again
		killAll();
		answer(false);
		GameRun.waitInput("runMainMenu");
		assertTrue(bandit.alive && bandit.hp > 0);
		// the win's level-up meets the cap: cancelled, the level stays
		fightOut(false);
		assertEquals(1, BattleManager.result);
		assertEquals(4, screens);
		assertEquals(Game.maxLevel, hero.currentLevel);
		assertFalse(Game.expCapLifted);

		// the next win, the cap bought: lifted (this level-up stops there, the exp is kept, as the code says)
		challengeTheBandit();
		fightOut(true);
		assertEquals(5, screens);
		assertTrue(Game.expCapLifted);
		assertEquals(Game.maxLevel, hero.currentLevel);

		// kill all paid: the bandit falls at once; the cap bought, the win's exp lifts the level
		challengeTheBandit();
		bandit = BattleManager.instance.enemyTeam.units[0];
		killAll();
		answer(true);
		GameRun.waitFor("the bandit gone", 10000, () -> BattleManager.instance == null || !BattleManager.instance.enemyTeam.units[0].alive);
		assertFalse(bandit.alive);
		fightOut(false);
		assertEquals(6, screens);
		assertTrue("past the cap at the next exp", hero.currentLevel > Game.maxLevel);
	}
}
