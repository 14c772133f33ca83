package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Battle through the game: the bandit on the road starts a script battle; item, skill and pass,
 * then attacks until the victory with its rewards and level-up; a second fight is fled with the
 * smoke bomb; the roaming wolf starts a third, lost, which ends at the start menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
	private final GameRun run = new GameRun();
	private final StringBuilder seen = new StringBuilder();

	private void key(int code) {
		run.hold(code, 120);
	}

	/** One hero turn: pick him, move down to the command, confirm. */
	private void command(int downs) {
		GameRun.waitInput("pickUnits");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitInput("runMainMenu");
		for (int i = 0; i < downs; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Answers every picker, menu and box with centre (attack, first target) until the battle ends. */
	private void fightOut() {
		while (BattleManager.instance != null) {
			String stack = GameRun.engineStack();
			if (stack.contains("MenuRenderer.box ") || stack.contains("MenuRenderer.list ")
					|| stack.contains("MenuRenderer.pickUnits ") || stack.contains("MenuRenderer.runMainMenu ")) {
				seen.append(stack.substring(0, Math.min(stack.length(), 400))).append('\n');
				key(KeyEvent.KEYCODE_DPAD_CENTER);
			} else {
				GameRun.idle(100);
			}
		}
	}

	/** From the hero, touching the bandit: centre through his words into the battle. */
	private void challengeTheBandit() {
		GameRun.waitFor("the bandit's battle", 20000, () -> {
			if (BattleManager.instance == null) {
				key(KeyEvent.KEYCODE_DPAD_CENTER);
			}
			return BattleManager.instance != null && BattleManager.instance.units != null;
		});
	}

	@Test
	public void banditWolfAndTheWholeBattleFlow() {
		run.newGame();
		TextUtil.enabled = true;                      // sound on: the tune switches are seen in musicIndex
		PlayerCharacter hero = Game.party.members[0];
		Game.setScene(1, -1, -1, -1);
		GameRun.waitFor("the road", 20000, () -> Game.stage != null && Game.currentStage == 1 && Game.stage.hasTitle);
		Scene road = Game.stage;
		run.hold(KeyEvent.KEYCODE_DPAD_DOWN, 1500);
		int x = road.playerActor.posX;
		int y = road.playerActor.posY;
		assertTrue("the bandit stops the hero on the road: " + y, y > 64 && y < 128);

		// script battle (op 63): team 2, the bandit
		challengeTheBandit();
		Fighter bandit = BattleManager.instance.enemyTeam.units[0];
		assertEquals("山贼", bandit.name);
		GameRun.waitFor("the battle music", 5000, () -> TextUtil.musicIndex == 1);
		command(1);                                   // item: the herb, on the hero
		GameRun.waitInput("list");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitInput("pickUnits");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitFor("the herb used", 5000, () -> Game.party.getItemCount(0, 1, true) == 2);
		command(2);                                   // skill: the fireball, on the bandit
		GameRun.waitInput("list");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitInput("pickUnits");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitFor("the fireball", 10000, () -> bandit.hp < bandit.maxHp);
		assertEquals("the fireball's 6 mp are paid", hero.maxMp - 6, hero.mp);
		command(4);                                   // pass: the bandit hits back
		GameRun.waitFor("the bandit's turn", 10000, () -> hero.hp < hero.maxHp);
		int gold = Game.party.money;
		fightOut();

		assertEquals(1, BattleManager.result);
		assertTrue("exp and reward dialogs:\n" + seen, seen.indexOf("Party.grantBattleRewards") >= 0);
		assertTrue("the level-up box and stats panel", seen.indexOf("MenuRenderer.showTitledMessage") >= 0 && seen.indexOf("MenuRenderer.runStatsPanel") >= 0);
		assertEquals("level 2", 2, hero.currentLevel);
		assertEquals("40 exp less the 30 of level 1", 10, hero.exp);
		assertTrue("回生 learned at level 2", TextUtil.containsShort((short) 1, hero.abilityCodes));
		assertEquals("the bandit's 30 gold", gold + 30, Game.party.money);

		// back on the road: same stage, same place, field music, keys move the hero
		GameRun.idle(500);
		assertSame(road, Game.stage);
		assertEquals(x, road.playerActor.posX);
		assertEquals(y, road.playerActor.posY);
		assertEquals(0, TextUtil.musicIndex);
		run.hold(KeyEvent.KEYCODE_DPAD_LEFT, 400);
		assertTrue("input is back", road.playerActor.posX < x);
		run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 400);

		// flee with the smoke bomb: result 3
		run.hold(KeyEvent.KEYCODE_DPAD_DOWN, 500);
		challengeTheBandit();
		command(1);
		GameRun.waitInput("list");
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitFor("the end of the battle", 10000, () -> BattleManager.instance == null);
		assertEquals(3, BattleManager.result);
		assertEquals(0, Game.party.getItemCount(1, 1, true));

		// the roaming wolf touches the hero; with 1 hp he falls, and the game goes back to the start menu
		hero.hp = 1;
		Game.setScene(1, 96, 272, 1);
		GameRun.waitFor("the wolf's battle", 20000, () -> BattleManager.instance != null && BattleManager.instance.units != null);
		while (BattleManager.instance != null) {
			if (GameRun.engineStack().contains("MenuRenderer.pickUnits ")) {
				command(4);
			}
			GameRun.idle(100);
		}
		assertEquals(2, BattleManager.result);
		assertEquals(0, hero.hp);
		GameRun.waitFor("the start menu", 20000, () -> Game.stage == null && GameRun.engineStack().contains("Game.startMenu "));
		assertNull(Game.stage);
	}
}
