package com.example.game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stage change: the gap in the village's south wall loads the road with the hero where the exit's script says, and back. */
@RunWith(RobolectricTestRunner.class)
public class StageChangeTest {
	@Test
	public void exitsLoadTheOtherStageAndPlaceTheHero() {
		GameRun run = new GameRun();
		Scene village = run.newGame();
		// the gap is off screen at the start: the exit actor must still meet the hero there
		GameRun.place(240, 460);
		GameRun.waitFor("the road", 10000, () -> Game.stage != null && Game.stage != village && Game.stage.hasTitle);
		Scene road = Game.stage;
		assertEquals(1, Game.currentStage);
		assertEquals("村外小路", Scene.title);
		assertEquals(160, road.playerActor.posX);
		assertEquals(64, road.playerActor.posY);

		GameRun.place(160, 14);
		GameRun.waitFor("the village", 10000, () -> Game.stage != null && Game.stage != road && Game.stage.hasTitle);
		assertEquals(0, Game.currentStage);
		assertEquals(240, Game.stage.playerActor.posX);
		assertEquals(430, Game.stage.playerActor.posY);
	}
}
