package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With sound turned on in the pause menu, the field, battle and level-up tracks play; leaving
 * the app stops the music and coming back resumes the track that was playing, with its loop flag.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	private static boolean playing(int track) {
		return TextUtil.musicIndex == track && TextUtil.currentMusic != null && TextUtil.currentMusic.getState() == 3;
	}

	@Test
	public void tracksFollowTheGameAndTheActivity() {
		GameRun run = new GameRun();
		run.newGame();
		assertFalse("sound starts off", TextUtil.enabled);
		assertNull(TextUtil.currentMusic);

		// pause menu, 声音 (the sixth entry)
		run.pad(2);
		run.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		GameRun.waitFor("the field track", 5000, () -> playing(0) && TextUtil.musicLooping);
		GameRun.idle(1800);
		run.pad(1);

		// the road, onto the roaming wolf; 95 of 100 exp, so the win brings a level-up, and one blow wins
		PlayerCharacter hero = Game.party.members[0];
		hero.exp = 95;
		hero.baseHp = 500;
		hero.baseMp = 500;
		hero.initStats();
		Game.setScene(1, 96, 280, -1);
		GameRun.waitFor("the battle track", 20000, () -> playing(1) && TextUtil.musicLooping);
		GameRun.waitFor("the level-up track", 60000, () -> {
			if (!playing(2)) {
				run.hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
			}
			return playing(2);
		});
		assertFalse("the level-up track plays once", TextUtil.musicLooping);

		// leaving the app stops the music; coming back resumes the level-up track, still once
		run.controller.pause().stop();
		assertNull("stopped with the activity", TextUtil.currentMusic);
		assertEquals(2, TextUtil.musicIndex);
		run.controller.restart().start().resume();
		assertTrue("resumed", playing(2));
		assertFalse(TextUtil.musicLooping);

		GameRun.waitFor("the field track after the battle", 30000, () -> {
			if (!playing(0)) {
				run.hold(KeyEvent.KEYCODE_DPAD_CENTER, 200);
			}
			return playing(0) && TextUtil.musicLooping;
		});
	}
}
