package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Select opens the pause menu; an item heals and leaves one less; equipment changes the
 * attack and the old piece goes back to the stock; sound turns on and off; menu closes it. On the
 * way the rules: a dead hero can't use a herb, a level-3 helm is refused at level 1, and two pieces
 * of one set count as a set.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {
	private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;

	@Test
	public void menuEntriesChangeTheHeroAndTheStock() {
		GameRun run = new GameRun();
		Scene stage = run.newGame();
		Party party = Game.party;
		PlayerCharacter hero = party.members[0];
		hero.hp = 40;

		// 物品: a herb heals 30% of 120 plus 30
		run.pad(2);
		run.keys(DOWN, OK, OK);
		GameRun.waitFor("the herb", 3000, () -> hero.hp == 106 && party.getStock(1, 0) == 2);
		// (a key that meets the message box still open only closes it, so these press until it counts)
		hero.alive = false;
		GameRun.waitFor("the refusal", 6000, () -> press(run, OK, "角色已经死亡".equals(hero.lastFailReason)));
		assertEquals("a dead hero uses no herb", 2, party.getStock(1, 0));
		hero.alive = true;
		run.keys(OK);
		run.pad(1);

		// 装备: stock 木剑, 布衣, 铁剑, 铁盔; the wooden sword, then the iron one in its place
		run.keys(DOWN, OK, OK);
		GameRun.waitFor("the wooden sword", 3000, () -> hero.equippedIds[0] == 0 && hero.baseAttack == 11);
		assertEquals(0, party.getStock(0, 0));
		run.keys(OK, DOWN, DOWN, OK);
		GameRun.waitFor("the iron sword", 3000, () -> hero.equippedIds[0] == 2 && hero.baseAttack == 14);
		assertEquals("the wooden sword is back", 1, party.getStock(0, 0));
		// rows now [装]铁剑, 布衣, 铁盔, 木剑 with the cursor on 铁盔 (level 3)
		run.keys(OK, OK);
		GameRun.waitFor("the level check", 3000, () -> "使用级别不够".equals(hero.lastFailReason));
		assertEquals(-1, hero.equippedIds[2]);
		assertEquals(1, party.getStock(0, 3));
		run.keys(OK);
		hero.currentLevel = 3;
		run.keys(OK);
		GameRun.waitFor("the set of sword and helm", 6000, () -> hero.swordSetCount == 2 && hero.baseAttack == 214);
		run.keys(OK);
		run.pad(1);

		// 声音 on and off
		run.keys(DOWN, DOWN, DOWN, OK);
		GameRun.waitFor("sound on", 3000, () -> TextUtil.enabled && TextUtil.currentMusic != null);
		GameRun.waitFor("sound off", 6000, () -> press(run, OK, !TextUtil.enabled && TextUtil.currentMusic == null));
		run.controller.pause().stop();
		run.controller.restart().start().resume();
		assertNull("no music after a restart with sound off", TextUtil.currentMusic);

		// menu closes it: the hero walks again
		int x = stage.playerActor.posX;
		GameRun.waitFor("the field", 8000, () -> {
			run.pad(1);
			run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 400);
			return stage.playerActor.posX > x;
		});
	}

	/** Presses key unless done. */
	private static boolean press(GameRun run, int key, boolean done) {
		if (!done) {
			run.keys(key);
		}
		return done;
	}
}
