/*
 * Runs one battle from loading to cleanup. startBattle stores the flags and mode, builds the enemy
 * team from its team file and monster records, merges both sides into one units array, gives every
 * fighter an animation and effect sprites, then places and initialises them. It then calls
 * applyPassives, which applies equipment-set effects and alternates team turns until the static
 * result is non-zero, and finishBattle, which clears statuses, reports the outcome and releases
 * everything. The static instance, flags, battleMode and result are shared with other code while a
 * battle runs, and checkBattleEnd is where result is set from each side's active units.
 */
package com.example.game2;

import app.gfx.Graphics;
import java.util.Hashtable;

public final class BattleManager {
   /**
    * Set by the constructor and set back to null at the end of finishBattle.
    */
   public static BattleManager instance;
   public Battle ownTeam;
   public Battle enemyTeam;
   /**
    * Holds both sides' fighters, own units first and then enemies, built by startBattle.
    * sortByInitiative reorders it in place.
    */
   public Fighter[] units;
   String subtitle = "";
   String titleText = "";
   int bonus;
   int reward;
   /**
    * Bits read here: 2 makes own turns automatic, 16 and 32 set enemy and own waitTicks, 64
    * updates own units after the battle, and 128 ends it as a win once elapsed reaches battleMode.
    */
   public static int flags;
   public static int battleMode;
   private final byte padding = 4;
   private final byte margin = 4;
   private final byte spacing = 2;
   private final byte indent = 2;
   private final byte offset = 2;
   private Graphics screen;
   private static boolean burnEnemies;
   private boolean weakenEnemies;
   private boolean boostAttack;
   private boolean boostDefense;
   private static boolean hurtEnemies;
   /**
    * Three {x, y} pairs passed to the own team's placeUnits.
    */
   public static final int[][] slotPositions = new int[][]{new int[]{204, 176}, new int[]{170, 217}, new int[]{141, 259}};
   /**
    * Five {x, y} pairs passed to the enemy team's placeUnits.
    */
   public static final int[][] enemySlotPositions = new int[][]{new int[]{91, 176}, new int[]{60, 192}, new int[]{28, 227}, new int[]{96, 192}, new int[]{79, 217}};
   /**
    * Stays 0 while the battle runs. finishBattle grants rewards for 1 and shows a defeat or flee
    * message for 2 or 3.
    */
   public static int result = 0;

   public BattleManager() {
      this.screen = Game.screen;
      instance = this;
   }

   /**
    * Clears burn, confusion, freeze and temp-buff turns on own units so none carry into the next
    * battle, then acts on result; any value other than 1 to 3 does nothing. Afterwards units, both
    * teams and instance are nulled, so methods that read them fail on this manager from then on.
    */
   private void finishBattle(int result) {
      MenuRenderer.advanceFrames(1);

      for (int i = 0; i < this.ownTeam.units.length; i++) {
         Fighter unit;
         (unit = this.ownTeam.units[i]).burnTurns = 0;
         unit.confusedTurns = 0;
         unit.freezeTurns = 0;
         unit.tempBuffTurns = 0;
      }

      switch (result) {
         case 1:
            ((Party)this.ownTeam).grantBattleRewards();
            break;
         case 2:
            MenuRenderer.showMessage(this.screen, "我方战败。", 10, 3);
            break;
         case 3:
            MenuRenderer.showMessage(this.screen, "我方逃跑", 10, 3);
            break;
         default:
      }

      // Bit 64 or mode 1 makes the party update its units after the battle.
      if ((flags & 64) != 0 || battleMode == 1) {
         this.ownTeam.updateUnits();
      }

      TextUtil.clearArray(this.units);
      this.units = null;
      this.ownTeam.release();
      this.enemyTeam.release();
      this.ownTeam = null;
      this.enemyTeam = null;
      MenuRenderer.releaseResources();
      Game.hud.hide();
      TextUtil.playMusic(0, true);
      instance = null;
   }

   /**
    * Resets the five set-bonus flags, derives them from own units' equipment-set counts and
    * applies their effects to both sides. It then loops own turn, enemy turn, frame render and
    * tick until result becomes non-zero.
    */
   private void applyPassives() {
      Game.hud.setTitle(this.titleText, this.subtitle);
      Game.setPhase(2);
      this.weakenEnemies = false;
      // burnEnemies and hurtEnemies are static, so they must be reset here or a previous battle's
      // value would carry over.
      burnEnemies = false;
      this.boostAttack = false;
      this.boostDefense = false;
      hurtEnemies = false;

      // A flag is set when any single own unit has exactly the listed count; a higher count does
      // not set it. Every own unit must be a PlayerCharacter, or the cast throws.
      for (int i = 0; i < this.ownTeam.units.length; i++) {
         if (((PlayerCharacter)this.ownTeam.units[i]).swordSetCount == 4) {
            this.weakenEnemies = true;
         }

         if (((PlayerCharacter)this.ownTeam.units[i]).shieldSetCount == 3) {
            burnEnemies = true;
         }

         if (((PlayerCharacter)this.ownTeam.units[i]).armorSetCount == 5) {
            this.boostAttack = true;
         }

         if (((PlayerCharacter)this.ownTeam.units[i]).helmSetCount == 3) {
            this.boostDefense = true;
         }

         if (((PlayerCharacter)this.ownTeam.units[i]).bootSetCount == 2) {
            hurtEnemies = true;
         }
      }

      // The attack and defense boosts last two turns on every own unit.
      for (int i = 0; i < this.ownTeam.units.length; i++) {
         if (this.boostAttack) {
            this.ownTeam.units[i].attackUpTurns = 2;
         }

         if (this.boostDefense) {
            this.ownTeam.units[i].defenseUpTurns = 2;
         }
      }

      for (int i = 0; i < this.enemyTeam.units.length; i++) {
         if (this.weakenEnemies) {
            this.enemyTeam.units[i].attackDownTurns = 4;
         }

         // An enemy already carrying attack-down turns is scaled too, but only while some enemy is
         // active. With a debuffPercent of 80, an attack of 50 becomes 50 * 80 / 100 = 40, and
         // integer division truncates.
         if (this.enemyTeam.units[i].attackDownTurns > 0 && this.enemyTeam.countActive() > 0) {
            // attack and defense are scaled to the debuff percentage
            this.enemyTeam.units[i].attack = this.enemyTeam.units[i].attack * Game.debuffPercent / 100;
            this.enemyTeam.units[i].defense = this.enemyTeam.units[i].defense * Game.debuffPercent / 100;
         }

         if (burnEnemies) {
            this.enemyTeam.units[i].burnTurns = 4;
         }

         // Burn damage is magicStat times baseDefenseBonus, so 3 and 10 take 30 HP, after which
         // onAttacked is called with the own team.
         if (this.enemyTeam.units[i].burnTurns > 0 && this.enemyTeam.countActive() > 0) {
            this.enemyTeam.units[i].bodySprite.activate(2, true, false, true, this.enemyTeam.units[i].posX, this.enemyTeam.units[i].posY);
            this.enemyTeam.units[i].addHp(-this.enemyTeam.units[i].magicStat * this.enemyTeam.units[i].baseDefenseBonus);
            this.enemyTeam.units[i].onAttacked(this.ownTeam, null);
         }

         // countActive is checked again for each enemy, so once every enemy is down the later ones
         // take no flat 100 damage.
         if (this.enemyTeam.countActive() > 0) {
            if (hurtEnemies) {
               this.enemyTeam.units[i].addHp(-100);
               this.enemyTeam.units[i].onAttacked(this.ownTeam, null);
            }
         }
      }

      boolean autoTurn = (flags & 2) != 0;

      // alternate turns until a result is set
      while (true) {
         this.ownTeam.runTurn(this.enemyTeam, autoTurn);
         // Under bit 128 the battle is won once the own team's elapsed reaches battleMode, and the
         // enemy does not act that round. The enemy also skips its turn if the own turn already
         // set result.
         if ((flags & 128) != 0 && this.ownTeam.elapsed >= battleMode) {
            result = 1;
         } else if (result == 0) {
            this.enemyTeam.runTurn(this.ownTeam, true);
         }

         if (result != 0) {
            break;
         }

         MenuRenderer.renderFrame(this.screen);
         GameView.instance.render();
         Game.tick();
      }
   }

   /**
    * The whole battle runs inside this call, and it returns the final result: 1 win, 2 defeat, 3
    * flee.
    */
   public final int startBattle(int teamId, int battleFlags, int mode) {
      flags = battleFlags;
      battleMode = mode;
      Game.hud.show();
      Game.setPhase(1);
      MenuRenderer.showLoadingProgress(10);
      Game.sleep(1000L);
      MenuRenderer.resetBattleUi();
      MenuRenderer.showLoadingProgress(20);
      EnemyTeam enemies;
      (enemies = new EnemyTeam(teamId)).loadTeamFile();
      MenuRenderer.showLoadingProgress(30);
      // Only the sorted distinct ids go to loadMonsters. The returned array is indexed by monster
      // id, so a team of ids {5, 5, 9} copies template 5 twice.
      Monster[] monsters = Game.loadMonsters(TextUtil.sortedUnique(enemies.values, true));

      for (int i = 0; i < enemies.values.length; i++) {
         enemies.units[i] = new Monster(monsters[enemies.values[i]]);
      }

      // Templates are nulled only after every copy is made. Nulling inside the first loop would
      // break a repeated id.
      for (int i = 0; i < enemies.values.length; i++) {
         monsters[enemies.values[i]] = null;
      }

      MenuRenderer.showLoadingProgress(40);
      Game.party.refreshFighters();
      MenuRenderer.showLoadingProgress(50);
      this.ownTeam = Game.party;
      this.enemyTeam = enemies;
      this.units = new Fighter[this.ownTeam.count + this.enemyTeam.count];
      int slot = 0;

      int index;
      for (index = 0; index < this.ownTeam.count; index++) {
         this.ownTeam.units[index].hasTarget = false;
         this.units[slot++] = this.ownTeam.units[index];

         for (int t = 0; t < this.ownTeam.units[index].floatTextTimers.length; t++) {
            this.ownTeam.units[index].floatTextTimers[t] = -1;
         }
      }

      for (index = 0; index < this.enemyTeam.count; index++) {
         // Type ids 77, 78 and 79 start with hasTarget set; other enemies are left unchanged.
         boolean special = this.enemyTeam.units[index].typeId == 77 | this.enemyTeam.units[index].typeId == 78 | this.enemyTeam.units[index].typeId == 79;
         if (special) {
            this.enemyTeam.units[index].hasTarget = true;
         }

         this.units[slot++] = this.enemyTeam.units[index];
      }

      MenuRenderer.showLoadingProgress(60);
      // Animations are cached by description plus icon index, so fighters that look alike share
      // one Animation. If loading throws, spriteData stays unset and the key is not cached, so the
      // next fighter with that key tries again.
      Hashtable cache = new Hashtable();
      Actor effectSprite = new Actor("effect");
      Actor markerSprite = new Actor("zhishi");

      for (index = 0; index < this.units.length; index++) {
         Fighter unit;
         (unit = this.units[index]).mainSprite = new Actor();
         String key;
         if (cache.containsKey(key = String.valueOf(unit.description) + unit.iconIndex)) {
            unit.mainSprite.spriteData = (Animation)cache.get(key);
         } else {
            try {
               unit.mainSprite.spriteData = new Animation(unit.description, unit.iconIndex);
               cache.put(key, unit.mainSprite.spriteData);
            } catch (Exception ignored) {
            }
         }

         // Each fighter gets its own copies of the shared effect and marker sprites.
         unit.bodySprite = effectSprite.copy();
         unit.shadowSprite = markerSprite.copy();
      }

      MenuRenderer.showLoadingProgress(70);
      this.ownTeam.placeUnits(slotPositions);
      enemies.placeUnits(enemySlotPositions);
      MenuRenderer.showLoadingProgress(80);

      for (index = 0; index < this.units.length; index++) {
         this.units[index].setState(0);
         this.units[index].initStats();
      }

      MenuRenderer.showLoadingProgress(100);
      TextUtil.playMusic(1, true);
      result = 0;
      // Only a non-empty subtitle draws the opening frame and sets waitTicks. The subtitle is
      // nulled here, so applyPassives passes null to setTitle.
      if (this.subtitle != null && this.subtitle.length() != 0) {
         MenuRenderer.renderFrame(Game.screen);
         MenuRenderer.drawSlots(Game.screen);
         Game.setPhase(2);
         this.subtitle = null;
         if ((flags & 32) != 0) {
            this.ownTeam.waitTicks = battleMode;
         }

         if ((flags & 16) != 0) {
            this.enemyTeam.waitTicks = battleMode;
         }
      }

      this.applyPassives();
      this.finishBattle(result);
      GameView.clearAllInput();
      return result;
   }

   /**
    * Orders fighters by sprite Y, smallest first, with an exchange sort, then draws them in that
    * order so fighters lower on screen are drawn over higher ones.
    */
   public final void sortByInitiative() {
      for (int i = 0; i < this.units.length - 1; i++) {
         for (int j = i + 1; j < this.units.length; j++) {
            Fighter swap;
            if (this.units[i].mainSprite.posY > this.units[j].mainSprite.posY) {
               swap = this.units[i];
               this.units[i] = this.units[j];
               this.units[j] = swap;
            }
         }
      }

      for (Fighter unit : this.units) {
         unit.draw(this.screen);
      }
   }

   /**
    * Values for the next battle. Title and subtitle go to the HUD in startBattle and
    * applyPassives, while bonus and reward are only stored here.
    */
   public final void setLabels(String title, int bonus, int reward, String subtitle) {
      this.subtitle = subtitle;
      this.titleText = title;
      this.bonus = bonus;
      this.reward = reward;
   }

   /**
    * For each living fighter, marks its sprite, resets it to state 0 and moves the sprite back to
    * the fighter's own position.
    */
   public final void recordDeaths() {
      for (int i = 0; i < this.units.length; i++) {
         if (this.units[i].alive) {
            this.units[i].mainSprite.marked = true;
            this.units[i].setState(0);
            this.units[i].mainSprite.posX = this.units[i].posX;
            this.units[i].mainSprite.posY = this.units[i].posY;
         }
      }
   }

   public final void checkBattleEnd() {
      for (int i = 0; i < this.units.length; i++) {
         if (this.units[i].alive) {
            this.units[i].drawStatusIcon();
            this.units[i].setState(0);
         }
      }

      // Because of the check order, a wipe of both sides counts as a defeat, and fleeing counts
      // only while both sides still have active units.
      if (this.ownTeam.countActive() == 0) {
         result = 2;
      } else if (this.enemyTeam.countActive() == 0) {
         result = 1;
      } else if (this.ownTeam.finished) {
         // a flee item marked the own side finished
         result = 3;
      }
   }
}
