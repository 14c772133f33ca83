package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new game loads the first stage with the party's hero on it, and its title slides in. */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
	@Test
	public void newGameLoadsTheFirstStageWithTheHero() {
		Scene stage = new GameRun().newGame();
		assertEquals(0, Game.currentStage);
		assertEquals("云风", Game.party.members[0].name);
		assertEquals(1, Game.party.memberCount);
		assertSame(stage, stage.playerActor.stage);
		assertEquals(120, stage.playerActor.posX);
		assertEquals(120, stage.playerActor.posY);
		int shown = stage.titleFrame;
		GameRun.waitFor("the title to slide", 5000, () -> stage.titleFrame > shown);
		assertTrue(stage.running);
	}
}
