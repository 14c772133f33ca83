package com.example.game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The script rules the field events rest on (Scene.runEvents, evalCondition, readValue,
 * executeCommand, skipBlock), run on a bare stage without the engine thread: a script is a
 * condition, a command count and commands, each a lead word (2 x the words after it), an opcode
 * and its operands; a value is two words (0 literal, 1 built-in, 2 register).
 */
@RunWith(RobolectricTestRunner.class)
public class InterpreterTest {
	private Scene stage;

	@Before
	public void bareStage() {
		GameMIDlet.screenWidth = 320;
		GameMIDlet.screenHeight = 470;
		new GameView(Robolectric.buildActivity(GameMIDlet.class).get());
		stage = new Scene();
		Arrays.fill(Game.registers, 0);
	}

	@Test
	public void comparisonsAndListsDecideWhetherTheCommandsRun() {
		Game.registers[20] = 5;
		int[] held = new int[6];
		for (int op = 0; op < 6; op++) {
			// 3 ==, !=, <, >, <=, >= register 20 (5): then register 30 + op = 1
			run(cat(new int[]{0, 0, 3, op, 2, 20}, new int[]{1}, set(30 + op, 0, 1)));
			held[op] = Game.registers[30 + op];
		}
		assertArrayEquals(new int[]{0, 1, 1, 0, 1, 0}, held);

		// eventActorSlot == 7 (true) and register 20 > 9 (false); each list reads all its parts, so the command after stays aligned
		stage.eventActorSlot = 7;
		int[] parts = {0, 1, 2, 0, 0, 7, 0, 2, 20, 3, 0, 9};
		run(cat(new int[]{1, 2}, parts, new int[]{1}, set(40, 0, 1)));
		run(cat(new int[]{3, 2}, parts, new int[]{1}, set(41, 0, 1)));
		assertEquals("and: one part false", 0, Game.registers[40]);
		assertEquals("or: one part true", 1, Game.registers[41]);
	}

	@Test
	public void valuesRegisterWritesBlocksAndBreak() {
		run(cat(always(), new int[]{7},
				set(50, 1, 24),                                            // built-in 24: the screen width, 240
				op(3, 2, 51, 2, 50, 0, 1, 0, 40),                          // 240 - 40
				op(3, 2, 52, 2, 51, 0, 3, 0, 8),                           // 200 / 8
				op(2, 2, 53, 0, 4, 0, 4),                                  // random in 4..4
				op(1, 0, 54, 0, 9),                                        // target kind 0 is no register: its value is passed over
				op(84, 0, 55),                                             // register 55 + 1
				op(1, 2, 56, 1, 18)));                                     // key OK just pressed: 0
		assertEquals(240, Game.registers[50]);
		assertEquals(200, Game.registers[51]);
		assertEquals(25, Game.registers[52]);
		assertEquals(4, Game.registers[53]);
		assertEquals(0, Game.registers[54]);
		assertEquals(1, Game.registers[55]);
		assertEquals(0, Game.registers[56]);

		// op 4: the branch the condition picks runs, the other is skipped by its lead words, nested op 4 included
		int[] nested = op(4, cat(new int[]{0}, always(), block(set(60, 0, 1)), block(set(61, 0, 1))));
		int[] yes = op(4, cat(new int[]{0}, always(), block(set(62, 0, 1)), block(nested, set(63, 0, 1))));
		int[] no = op(4, cat(new int[]{0}, never(), block(nested, set(64, 0, 1)), block(set(65, 0, 1))));
		run(cat(always(), new int[]{3}, yes, no, set(66, 0, 1)));
		assertArrayEquals(new int[]{0, 0, 1, 0, 0, 1, 1}, Arrays.copyOfRange(Game.registers, 60, 67));

		// op 36 stops the script; the next script runs from the start again
		run(cat(always(), new int[]{2}, op(36, 0, 0), set(70, 0, 1)));
		run(cat(always(), new int[]{1}, set(71, 0, 1)));
		assertEquals(0, Game.registers[70]);
		assertEquals(1, Game.registers[71]);
	}

	@Test
	public void commandsThatDoNothingStillPassTheirOperands() {
		// op 37 with target kind 0 (no register): kind, register, then eight words
		run(cat(always(), new int[]{2}, op(37, 0, 80, 0, 0, 0, 1, 0, 2, 0, 3), set(81, 0, 1)));
		assertEquals(1, Game.registers[81]);

		// op 81 kind 3 while the flash is already on: its three values are passed over
		Game.flashEffect = true;
		run(cat(always(), new int[]{2}, op(81, 0, 3, 0, 0, 0, 1, 0, 9), set(82, 0, 1)));
		assertTrue(Game.flashEffect);
		assertEquals(1, Game.registers[82]);
		Game.flashEffect = false;
	}

	@Test
	public void aLevelSetByAScriptGrowsTheHeroByTheDifference() throws Exception {
		for (String name : new String[]{"loadTables", "newGame"}) {
			Method method = Game.class.getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(null);
		}
		PlayerCharacter hero = Game.heroes[0];
		int level = hero.currentLevel;
		int hpCap = hero.hpCap;
		// op 57: value, hero, selector 8 (the level)
		run(cat(always(), new int[]{1}, op(57, 0, level + 2, 0, 0, 0, 8)));
		assertEquals(level + 2, hero.currentLevel);
		assertEquals(hpCap + 2 * hero.hpGrowth, hero.hpCap);
		run(cat(always(), new int[]{1}, op(57, 0, level, 0, 0, 0, 8)));
		assertEquals(hpCap, hero.hpCap);
	}

	/** Runs the script as the stage's only trigger-3 script (the every-frame trigger). */
	private void run(int[] script) {
		short[] words = new short[script.length];
		for (int i = 0; i < words.length; i++) {
			words[i] = (short) script[i];
		}
		stage.triggerKeys = new byte[][]{{3}};
		stage.triggerScripts = new short[][]{words};
		stage.runEvents(3);
	}

	/** 0 == 0 */
	private static int[] always() {
		return new int[]{0, 0, 0, 0, 0, 0};
	}

	/** 1 == 2 */
	private static int[] never() {
		return new int[]{0, 0, 1, 0, 0, 2};
	}

	/** Op 1: register reg = the value (source, operand). */
	private static int[] set(int reg, int source, int operand) {
		return op(1, 2, reg, source, operand);
	}

	private static int[] op(int code, int... words) {
		return cat(new int[]{2 * (words.length + 1), code}, words);
	}

	/** A block of op 4: a lead word, the count, the commands. */
	private static int[] block(int[]... commands) {
		return cat(new int[]{0, commands.length}, cat(commands));
	}

	private static int[] cat(int[]... parts) {
		int[] all = new int[0];
		for (int[] part : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + part.length);
			System.arraycopy(part, 0, all, at, part.length);
		}
		return all;
	}
}
