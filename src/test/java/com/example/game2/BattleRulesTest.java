package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The battle rules on the real records (tables, heroes, monsters, EnemyTeam.bin), without the
 * engine thread: the test thread runs the turns, and the battle frames draw on a bare GameView.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleRulesTest {
	private PlayerCharacter hero;
	private Fighter wolf;
	private Fighter tree;

	@Before
	public void setUp() throws Exception {
		Game.screen = new GameView(RuntimeEnvironment.getApplication()).getBufferGraphics();
		for (String name : new String[]{"loadTables", "newGame"}) {
			Method method = Game.class.getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(null);
		}
		hero = Game.party.members[0];
		// team 1 as BattleManager.startBattle sets it up: a wolf and a tree spirit
		BattleManager manager = new BattleManager();
		EnemyTeam enemies = new EnemyTeam(1);
		enemies.loadTeamFile();
		Monster[] monsters = Game.loadMonsters(TextUtil.sortedUnique(enemies.values, true));
		for (int i = 0; i < enemies.count; i++) {
			enemies.units[i] = new Monster(monsters[enemies.values[i]]);
		}
		Game.party.refreshFighters();
		manager.ownTeam = Game.party;
		manager.enemyTeam = enemies;
		manager.units = new Fighter[]{hero, enemies.units[0], enemies.units[1]};
		for (Fighter unit : manager.units) {
			unit.mainSprite = new Actor();
			unit.mainSprite.spriteData = new Animation(unit.description, unit.iconIndex);
			unit.bodySprite = new Actor("effect");
			unit.shadowSprite = new Actor("zhishi");
		}
		manager.ownTeam.placeUnits(BattleManager.slotPositions);
		enemies.placeUnits(BattleManager.enemySlotPositions);
		for (Fighter unit : manager.units) {
			unit.setState(0);
			unit.initStats();
			unit.startBattle();
		}
		wolf = enemies.units[0];
		tree = enemies.units[1];
		BattleManager.result = 0;
	}

	/** The hero attacks target (automatic: a random live enemy, so the other one is out meanwhile). */
	private int attack(Fighter target) {
		Fighter other = target == wolf ? tree : wolf;
		other.alive = false;
		int hp = target.hp;
		hero.takeTurn(Game.party, BattleManager.instance.enemyTeam, true);
		other.alive = true;
		return hp - target.hp;
	}

	@Test
	public void damageCritsAndDodges() {
		assertEquals("野狼", wolf.name);
		hero.attack = 10;                              // damage range 10..10
		hero.defense = 10;
		hero.critChance = 0;
		wolf.dodgeChance = 0;
		assertEquals("armour 0, magic 1 x defence 0", 10, attack(wolf));
		tree.dodgeChance = 0;
		assertEquals("the tree spirit's defence 1 is taken off", 9, attack(tree));

		tree.critChance = 0;
		hero.critChance = 10000;
		assertEquals("a crit adds half the top damage", 14, attack(tree));

		hero.critChance = 0;
		tree.dodgeChance = 10000;
		assertEquals("always dodges", 0, attack(tree));
		tree.freezeTurns = 2;
		assertEquals("a frozen target never dodges", 9, attack(tree));

		tree.freezeTurns = 0;
		tree.dodgeChance = 0;
		tree.effectiveDefenseBonus = 10;               // takes off exactly the 10
		assertEquals("a landed hit deals at least 1", 1, attack(tree));
		assertEquals("each landed hit gives the attacker rage", 5 * 5, hero.rage);

		// the wolf's hit lands; with battle flag 0x40 every hit of a monster is dodged
		hero.dodgeChance = 0;
		((Monster) wolf).skillChances = new short[0];  // no skill to pick: the wolf attacks
		int hp = hero.hp;
		wolf.takeTurn(BattleManager.instance.enemyTeam, Game.party, true);
		assertTrue("the wolf's hit lands", hero.hp < hp);
		hp = hero.hp;
		BattleManager.flags = 0x40;
		wolf.takeTurn(BattleManager.instance.enemyTeam, Game.party, true);
		BattleManager.flags = 0;
		assertEquals("the hero dodged", hp, hero.hp);
	}

	@Test
	public void statusEffectsCountDown() {
		// burn: 3 turns give two ticks of magicStat x defence x level (1 x 1 x 1 for the tree spirit)
		tree.burnTurns = 3;
		tree.confusedTurns = 0;
		int hp = tree.hp;
		for (int turn = 0; turn < 3; turn++) {
			tree.startBattle();
			tree.takeTurn(BattleManager.instance.enemyTeam, Game.party, true);
		}
		assertEquals(0, tree.burnTurns);
		assertEquals(hp - 2, tree.hp);

		// frozen: no action, one turn less each turn
		wolf.freezeTurns = 2;
		int heroHp = hero.hp;
		wolf.takeTurn(BattleManager.instance.enemyTeam, Game.party, true);
		assertEquals(heroHp, hero.hp);
		assertEquals(1, wolf.freezeTurns);

		// confused: it attacks its own side
		wolf.freezeTurns = 0;
		wolf.confusedTurns = 2;
		wolf.critChance = 0;
		tree.dodgeChance = 0;
		hp = tree.hp;
		wolf.startBattle();
		wolf.takeTurn(BattleManager.instance.enemyTeam, Game.party, true);
		assertTrue("the confused wolf bit the tree spirit", tree.hp < hp);
		assertEquals(heroHp, hero.hp);
		assertEquals(1, wolf.confusedTurns);

		// rally: 3 turns of +30% attack; taking it spends the first, each round start another
		UnitStats rally = GameData.loadRecord(2, 2);
		hero.applyActionEffect(rally);
		assertEquals(2, hero.tempBuffTurns);
		assertEquals(hero.baseAttack + hero.baseAttack * 30 / 100, hero.attack);
		hero.startBattle();
		hero.startBattle();
		hero.startBattle();
		assertEquals(hero.baseAttack, hero.attack);
	}

	@Test
	public void rewardsAndTheExpSplit() {
		Game.party.joinParty(1);
		PlayerCharacter second = Game.party.members[1];
		second.alive = true;
		Monster bandit = Game.loadMonsters(new short[]{2})[2];
		bandit.debuffSkills[0] = 100;                  // the herb always drops
		Game.party.applyEnemyReward(bandit, hero);
		assertEquals("the killer takes 20% of 40, the rest is split", 8 + 16, hero.pendingExp);
		assertEquals(16, second.pendingExp);
		assertEquals(30, Game.party.battleGold);
		assertEquals(1, Game.party.droppedItems.length);

		second.alive = false;                          // a fallen member gets nothing
		Game.party.averageLevel = 3;                   // party two levels above the bandit: -20% gold
		Game.party.applyEnemyReward(bandit, null);
		assertEquals(24 + 40, hero.pendingExp);
		assertEquals(16, second.pendingExp);
		assertEquals(30 + 24, Game.party.battleGold);
	}

	@Test
	public void levelUpTakesTheTableLevelsLearnsAndHeals() throws Exception {
		int hpCap = hero.hpCap;
		hero.hp = 1;
		AtomicBoolean done = new AtomicBoolean();
		Thread keys = new Thread(() -> {               // the level-up boxes wait for a key
			while (!done.get()) {
				GameView.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
				Game.sleep(100);
				GameView.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
				Game.sleep(100);
			}
		});
		keys.start();
		try {
			hero.gainExp(30 + 120 + 5);            // levels 1 and 2 need 30 and 120
		} finally {
			done.set(true);
			keys.join();
		}
		assertEquals(3, hero.currentLevel);
		assertEquals(5, hero.exp);
		assertEquals(hpCap + 2 * 15, hero.hpCap);
		assertEquals(hero.maxHp, hero.hp);
		assertTrue("回生 at level 2", TextUtil.containsShort((short) 1, hero.abilityCodes));
	}

	@Test
	public void theEndOfBattleChecks() {
		BattleManager manager = BattleManager.instance;
		manager.checkBattleEnd();
		assertEquals(0, BattleManager.result);
		Game.party.finished = true;                    // the smoke bomb
		manager.checkBattleEnd();
		assertEquals(3, BattleManager.result);
		wolf.alive = false;
		tree.alive = false;
		manager.checkBattleEnd();
		assertEquals(1, BattleManager.result);
		hero.alive = false;
		manager.checkBattleEnd();
		assertEquals("nobody standing is a defeat", 2, BattleManager.result);
		assertFalse(hero.alive);
	}
}
