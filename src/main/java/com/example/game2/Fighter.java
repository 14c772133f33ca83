/*
 * Models one combatant in a turn-based battle. load or the copy constructor fills the template
 * stats, initStats maps them into base values and copies those into the effective values, and
 * startBattle rebuilds passive abilities before turns begin. takeTurn applies timed modifiers,
 * then calls chooseAction repeatedly until an attack, item or skill uses up the turn, then counts
 * down status effects and deals burn damage. Every hp change goes through takeDamage or addHp,
 * which write into a five-slot ring of floating numbers that draw animates and drains each frame.
 * Subclasses supply action choice, skill and item choice, reaction to hits, and sprite states.
 */
package com.example.game2;

import app.gfx.Graphics;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class Fighter
{
    /**
     * Holds GameView.instance as it was when Fighter was first loaded, and does not follow later
     * reassignments.
     */
    public static GameView view = GameView.instance;
    static boolean paused = false;
    /**
     * hp, mp and rage are kept within 0 and their max by addHp or takeDamage, addMp and addRage.
     * Reaching 0 hp also clears alive.
     */
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int rage;
    public int maxRage;
    /**
     * attack and defense are the two bounds passed to TextUtil.randomInRange for base damage.
     * applyBuffs and refreshStats reset them from baseAttack and baseDefense, and takeTurn's timed
     * modifiers shift them.
     */
    public int attack;
    public int baseAttack;
    public int defense;
    public int baseDefense;
    /**
     * Set by ability code 37 in startBattle. A manual normal attack may then select two targets,
     * and the sprite steps towards each of them in turn.
     */
    private boolean areaAttack;
    public short bonusCrit;
    public short baseCrit;
    public short bonusDodge;
    public short baseDodge;
    /**
     * Set by ability code 40. It enlarges the critical bonus in both the normal attack and the
     * skill damage formulas.
     */
    private boolean multiTarget;
    public short bonusBurnRes;
    public short baseBurnRes;
    public short bonusFreezeRes;
    public short baseFreezeRes;
    public short bonusConfusionRes;
    public short baseConfusionRes;
    public short bonusSpeed;
    public short baseSpeed;
    public int initialLevel;
    /**
     * Each hit on this fighter is reduced by magicStat times this value, after the armor
     * percentage has been applied.
     */
    public int effectiveDefenseBonus;
    public int baseDefenseBonus;
    /**
     * dodgeChance and critChance are compared with TextUtil.randomUpTo(9999). With critChance
     * 2500, a critical happens whenever the draw is below 2500.
     */
    public int dodgeChance;
    public int baseDodgeChance;
    public int critChance;
    public int baseCritChance;
    /**
     * Recomputed for each hit from baseSpeedValue and the level gap. Any value of 9999 or more
     * makes the target dodge.
     */
    public short effectiveSpeed;
    public short baseSpeedValue;
    /**
     * Percentage taken off incoming damage: with armor 25, a 200-point hit becomes 150 before the
     * flat reduction.
     */
    public short effectiveArmor;
    public short baseArmor;
    public short effectiveMagicResist;
    public short baseMagicResist;
    public short effectiveLuck;
    public short baseLuck;
    public short effectiveEvade;
    public short baseEvade;
    public short defenseUpTurns;
    /**
     * A positive value counts the turns left on the buff from applyActionEffect, and refreshStats
     * decrements it. reset and revives set it to -1, which counts as no buff.
     */
    public short tempBuffTurns;
    /**
     * Despite their names, refreshStats adds tempAttackBase to attack and tempAttackBonus to
     * defense. tempHpBonus and tempMpBonus are added again on every refresh while the buff lasts.
     */
    public int tempAttackBonus;
    public int tempAttackBase;
    public int tempDefenseBonus;
    public int tempHpBonus;
    public int tempMpBonus;
    /**
     * Holds the message for the resource check that last failed in canPayCost.
     */
    public String lastFailReason;
    public boolean hasTarget;
    public Actor mainSprite;
    public Actor bodySprite;
    public Actor shadowSprite;
    /**
     * Set when actionCount runs out or the group has fled. startBattle clears it, and revive items
     * clear it for a whole group.
     */
    public boolean skippedTurn;
    /**
     * While true, draw shows the looping shadow sprite. takeTurn and the attack paths clear it.
     */
    public boolean acted;
    /**
     * startBattle sets this to 2 with ability 42 and to 0 otherwise. takeTurn decrements it, so
     * with 2 the first turn leaves skippedTurn false and the second sets it, while with 0 the
     * first turn already sets it.
     */
    public byte actionCount;
    public boolean turnStarted;
    public boolean hasCounter;
    /**
     * Status counters, in turns. useSkill sets at most one of confusion, burn and freeze and
     * zeroes the other two.
     */
    public short confusedTurns;
    public short burnTurns;
    public short freezeTurns;
    public short attackDownTurns;
    public short attackUpTurns;
    private boolean hasCritSkill;
    /**
     * Set to 2, 3 or 4 by ability codes 38, 43 and 44. A normal attack then strikes that many
     * times instead of once. When several of these codes are present, the last one in abilityCodes
     * wins.
     */
    private int skillTier;
    private boolean hasRevive;
    // set while a dodge ("\u95ea") is shown; cleared when damage is taken
    private boolean damageShown;
    /**
     * Sprite position during the approach in attackTarget. Each step starts from here, so
     * successive targets are reached one after another.
     */
    private short lastX;
    private short lastY;
    Fighter target = null;
    public int level = 1;
    public int exp = 0;
    public short[] abilityCodes = new short[0];
    public short iconIndex = -1;
    public short posX = 20;
    public short posY = 20;
    /**
     * Counted only by takeDamage, and not when the 0x40 battle flag spares a Monster.
     */
    int hitsTaken = 0;
    int animFrame1 = 0;
    int animFrame2 = 0;
    int animFrame3 = 0;
    int animFrame4 = 0;
    /**
     * Holds the four frame values as they were at construction time. Later writes to animFrame1 to
     * animFrame4 do not change it.
     */
    int[] animFrames;
    public boolean alive;
    /**
     * Five-slot ring of floating numbers. floatTextIndex is the next slot to write, and
     * floatTextTail is the oldest slot draw still visits. Each row of floatTextOffsets is x
     * offset, height above posY, x velocity and vertical velocity. floatTextTimers holds the
     * frames left for each slot, and floatTextFlags marks criticals.
     */
    public boolean[] floatTextFlags;
    private int[] damageHistory;
    public int[] floatTextTimers;
    public int[][] floatTextOffsets;
    /**
     * useSkill stores the per-tick burn amount here when it applies a burn.
     */
    public int floatTextHead;
    public int floatTextTail;
    public int floatTextIndex;
    public String name;
    public String title;
    public short typeId;
    public String description;
    public int currentLevel;
    public String battleCry;
    /**
     * Template values read by load and copied by the copy constructor. copyBaseStats turns them
     * into the base battle stats.
     */
    public short rangeFront;
    public short rangeBack;
    public short sizeWidth;
    public short sizeHeight;
    public int baseHp;
    public int baseMp;
    public int baseAtk;
    public int baseDef;
    public int baseRage;
    public int hpCap;
    public int mpCap;
    public int rageCap;
    public short hpPercentStat;
    public short armorStat;
    public short magicStat;
    public short luckStat;
    public short speedStat;
    public short evadeStat;
    public short critStat;
    public short dodgeStat;
    public short actionMode;
    public short burnResStat;
    public short freezeResStat;
    public short confuseResStat;

    /**
     * Sets up the empty ring of floating numbers with all timers at zero, so draw shows nothing.
     * Combat stats stay zero until initStats.
     */
    public Fighter() {
        animFrames = new int[] { this.animFrame1, this.animFrame2, this.animFrame3, this.animFrame4 };
        this.alive = true;
        this.floatTextFlags = new boolean[5];
        this.damageHistory = new int[5];
        this.floatTextTimers = new int[5];
        this.floatTextOffsets = new int[5][4];
        this.floatTextHead = 0;
        this.floatTextTail = 0;
        this.floatTextIndex = 0;
    }
    
    /**
     * Copies the identity, template and position fields but no combat state. bodySprite and
     * shadowSprite stay null and must be assigned before draw, takeTurn or playEffect.
     */
    public Fighter(final Fighter fighter) {
        this.animFrames = new int[] { this.animFrame1, this.animFrame2, this.animFrame3, this.animFrame4 };
        this.alive = true;
        this.floatTextFlags = new boolean[5];
        this.damageHistory = new int[5];
        this.floatTextTimers = new int[5];
        this.floatTextOffsets = new int[5][4];
        this.floatTextHead = 0;
        this.floatTextTail = 0;
        this.floatTextIndex = 0;
        this.name = fighter.name;
        this.title = fighter.title;
        this.typeId = fighter.typeId;
        this.description = fighter.description;
        this.iconIndex = fighter.iconIndex;
        this.abilityCodes = TextUtil.copyShortArray(fighter.abilityCodes);
        if (fighter.mainSprite != null) {
            this.mainSprite = fighter.mainSprite.copy();
        }
        this.currentLevel = fighter.currentLevel;
        this.exp = fighter.exp;
        this.battleCry = fighter.battleCry;
        this.rangeFront = fighter.rangeFront;
        this.rangeBack = fighter.rangeBack;
        this.sizeWidth = fighter.sizeWidth;
        this.sizeHeight = fighter.sizeHeight;
        this.posX = fighter.posX;
        this.posY = fighter.posY;
        this.baseHp = fighter.baseHp;
        this.baseMp = fighter.baseMp;
        this.baseAtk = fighter.baseAtk;
        this.baseDef = fighter.baseDef;
        this.baseRage = fighter.baseRage;
        this.hpCap = fighter.hpCap;
        this.mpCap = fighter.mpCap;
        this.rageCap = fighter.rageCap;
        this.hpPercentStat = fighter.hpPercentStat;
        this.armorStat = fighter.armorStat;
        this.magicStat = fighter.magicStat;
        this.luckStat = fighter.luckStat;
        this.speedStat = fighter.speedStat;
        this.evadeStat = fighter.evadeStat;
        this.critStat = fighter.critStat;
        this.dodgeStat = fighter.dodgeStat;
        this.actionMode = fighter.actionMode;
        this.burnResStat = fighter.burnResStat;
        this.freezeResStat = fighter.freezeResStat;
        this.confuseResStat = fighter.confuseResStat;
    }
    
    /**
     * Applies a signed hp change, where negative is damage. When the 0x40 battle flag is set and
     * this is a Monster, hp and hitsTaken stay the same, but the number is still shown. At hp 100,
     * n -120 gives 0 hp, kills the fighter and still shows -120. At hp 90 of 100, n +30 shows only
     * +10.
     */
    private void takeDamage(int n) {
        if ((BattleManager.flags & 0x40) == 0x0 || !(this instanceof Monster)) {
            ++this.hitsTaken;
            this.hp += n;
            // Game.maxDamage keeps the largest damage dealt so far.
            if (-n >= -999999999 && Game.maxDamage <= -n) {
                Game.maxDamage = -n;
            }
        }
        this.damageHistory[this.floatTextIndex] = n;
        if (this.hp <= 0) {
            this.hp = 0;
            this.alive = false;
        }
        else if (this.hp > this.maxHp) {
            this.damageHistory[this.floatTextIndex] -= this.hp - this.maxHp;
            this.hp = this.maxHp;
        }
        this.damageShown = false;
        this.floatTextTimers[this.floatTextIndex] = 15;
        this.resetFloatText();
        // Advances the ring slot, wrapping 4 back to 0.
        ++this.floatTextIndex;
        this.floatTextIndex %= 5;
    }
    
    /**
     * Slides mainSprite towards the fighter until their edges touch, over three frames. With this
     * at x 40 and width 20, and the target at x 200 and width 40, reach is 160 - 20 - 10 = 130 and
     * the step is 65. The offsets are then 0, 65 and 130. Call it only after lastX and lastY have
     * been set.
     */
    private void attackTarget(final Fighter fighter) {
        if (fighter == null) {
            return;
        }
        final int dx = fighter.posX - this.lastX;
        final int dy = fighter.posY - this.lastY;
        final int reachX = (Math.abs(dx) - fighter.sizeWidth / 2 - this.sizeWidth / 2) * ((dx > 0) ? 1 : -1);
        final int stepX = reachX >> 1;
        final int stepY = dy >> 1;
        // move the sprite towards the target in three steps
        for (int i = 0; i < 3; ++i) {
            this.mainSprite.posX = this.lastX + TextUtil.clamp(stepX * i, 0, reachX);
            this.mainSprite.posY = this.lastY + TextUtil.clamp(stepY * i, 0, dy) + 1;
            MenuRenderer.advanceFrames(1);
        }
        // Storing the end point means the next call in an area attack starts from where the sprite
        // stopped.
        this.lastX = (short)this.mainSprite.posX;
        this.lastY = (short)this.mainSprite.posY;
    }
    
    /**
     * Presentation settings taken from the skill. flagK hides every sprite in battle except this
     * one, flagL hides otherSide except the target, and flagM snaps the sprites to a fixed spot
     * through setSpritePosition.
     */
    private void applySkillEffects(final UnitStats unitStats, final Battle battle, final Battle otherSide, final Fighter fighter) {
        MenuRenderer.setPanelVisible(unitStats.flagJ);
        if (unitStats.flagK) {
            for (int i = 0; i < battle.units.length; ++i) {
                battle.units[i].mainSprite.setEnabled(false);
            }
            this.mainSprite.setEnabled(true);
        }
        if (unitStats.flagL) {
            for (int j = 0; j < otherSide.units.length; ++j) {
                otherSide.units[j].mainSprite.setEnabled(false);
            }
            if (unitStats.flagM) {
                fighter.setSpritePosition();
            }
            fighter.mainSprite.setEnabled(true);
        }
        if (unitStats.flagM) {
            this.setSpritePosition();
        }
    }
    
    /**
     * Plays the current attack animation on every target and returns sprites whose animation has
     * ended to state 0. It stops when this sprite has finished and no target's bodySprite is still
     * playing, or after four frames at most. It then waits five more frames.
     */
    private void runAttackRound(final Fighter[] array) {
        int done = 0;
        int frames = 0;
        while (done == 0) {
            if (frames > 3) {
                break;
            }
            MenuRenderer.advanceFrames(1);
            if (this.mainSprite.animFinished) {
                this.setState(0);
                done = 1;
            }
            for (int i = 0; i < array.length; ++i) {
                if (array[i].mainSprite.animFinished) {
                    array[i].setState(0);
                }
                // A target whose effect is still running cancels a done flag set earlier in the
                // same frame.
                if (array[i].bodySprite.active && !array[i].bodySprite.animFinished) {
                    done = 0;
                }
            }
            ++frames;
        }
        MenuRenderer.advanceFrames(5);
    }
    
    /**
     * Returns true when the turn is used up. Items consumed on targets return their flagA instead,
     * so one without flagA lets takeTurn ask for another action. An item with flagH is an escape:
     * it is refused while battle flag 0x4 is set, and otherwise applyAction marks the group
     * finished.
     */
    private boolean chooseItemOrSkill(final Battle battle, final Battle otherSide, final boolean autoMode, final boolean presetItem) {
        boolean spent = false;
        UnitStats selectedUnit;
        if (presetItem) {
            MenuRenderer.setTitle("\u9009\u62e9\u7528\u836f\u5bf9\u8c61");
            final UnitStats[] itemsMatching = Game.party.getItemsMatching(new int[] { 0, 4, 5 });
            // No menu is shown here: the item is found by comparing its width with
            // Game.party.expStock. No match spends nothing.
            int n = 0;
            while (true) {
                if (n >= itemsMatching.length) {
                    selectedUnit = null;
                    break;
                }
                if (itemsMatching[n].width == Game.party.expStock) {
                    selectedUnit = itemsMatching[n];
                    break;
                }
                ++n;
            }
        }
        else {
            MenuRenderer.setTitle("\u9009\u62e9\u7269\u54c1");
            selectedUnit = this.chooseTarget(autoMode);
        }
        if (selectedUnit != null) {
            MenuRenderer.setTitle("\u4f7f\u7528\u7269\u54c1" + selectedUnit.name);
            if (selectedUnit.flagH) {
                if ((BattleManager.flags & 0x4) != 0x0) {
                    MenuRenderer.showMessage(Game.screen, "\u4e0d\u5141\u8bb8\u9003\u8dd1", -1, 3);
                }
                else {
                    this.applyAction(battle, selectedUnit);
                    // The item is removed only after it has been applied. A refused escape or an
                    // empty target list consumes nothing.
                    Game.party.removeItem(selectedUnit.width, 1);
                    this.setState(4);
                    this.playEffect(9);
                    MenuRenderer.advanceFrames(this.bodySprite.totalDuration() / 2);
                    this.setState(0);
                    MenuRenderer.advanceFrames(2);
                    spent = true;
                }
            }
            else {
                final Fighter[] chooseTargetsForUnit = chooseTargetsForUnit(battle, otherSide, autoMode, selectedUnit);
                if (chooseTargetsForUnit != null && chooseTargetsForUnit.length != 0) {
                    Game.party.removeItem(selectedUnit.width, 1);
                    this.setState(4);
                    for (int i = 0; i < chooseTargetsForUnit.length; ++i) {
                        // Items with a percent or flat hp part prime the target's text slot before
                        // applyAction writes into it.
                        if (selectedUnit.range > 0 || selectedUnit.defensePower > 0) {
                            chooseTargetsForUnit[i].floatTextTimers[chooseTargetsForUnit[i].floatTextIndex] = 15;
                            chooseTargetsForUnit[i].resetFloatText();
                        }
                        chooseTargetsForUnit[i].applyAction(battle, selectedUnit);
                        chooseTargetsForUnit[i].playEffect(12);
                    }
                    this.runAttackRound(chooseTargetsForUnit);
                    return selectedUnit.flagA;
                }
            }
        }
        return spent;
    }
    
    /**
     * Returns null or an empty array when nothing was picked, and callers treat both as no action.
     * unitStats.defense gives the maximum number of targets for scopes 1 and 4.
     */
    private static Fighter[] chooseTargetsForUnit(Battle battle, final Battle otherSide, boolean autoMode, final UnitStats unitStats) {
        int maxCount = 1;
        // level picks the target scope. 0 is one unit of battle, 1 is up to defense units of
        // battle, and 2 is every unit of battle at random. 3, 4 and 5 are the same three choices
        // from otherSide.
        switch (unitStats.level) {
            case 0: {
                break;
            }
            case 1: {
                maxCount = unitStats.defense;
                break;
            }
            case 2: {
                maxCount = battle.units.length;
                autoMode = true;
                break;
            }
            case 3: {
                battle = otherSide;
                break;
            }
            case 4: {
                maxCount = unitStats.defense;
                battle = otherSide;
                break;
            }
            case 5: {
                maxCount = otherSide.units.length;
                battle = otherSide;
                autoMode = true;
                break;
            }
            default: {
                battle = null;
                break;
            }
        }
        // actionMask is 0 for units with flagB and 2 otherwise. In canAct, bit 0x2 rejects a dead fighter.
        int actionMask = 0;
        if (!unitStats.flagB) {
            actionMask = 2;
        }
        Fighter[] pickRandomUnits;
        if (autoMode) {
            pickRandomUnits = battle.pickRandomUnits(actionMask, null, maxCount);
        }
        else {
            pickRandomUnits = battle.selectUnits(actionMask, null, maxCount);
        }
        return pickRandomUnits;
    }
    
    /**
     * Adds n to mp and keeps the result between 0 and maxMp, so negative costs cannot push mp
     * below zero.
     */
    private void addMp(final int n) {
        this.mp += n;
        this.mp = TextUtil.clamp(this.mp, 0, this.maxMp);
    }
    
    /**
     * Returns true once the skill has been used. It returns false when no skill or no target was
     * chosen, which lets takeTurn offer another action. Costs use the same formulas as canPayCost:
     * each is a percentage of the current value plus a flat amount. For example, mp 80 with frameF
     * -25 and posY -10 gives -20 - 10 = -30, leaving 50.
     */
    private boolean useSkill(final Battle battle, final Battle otherSide, final boolean autoMode) {
        MenuRenderer.setTitle("\u9009\u62e9\u6280\u80fd");
        final UnitStats chooseSkill = this.chooseSkill(autoMode);
        if (chooseSkill == null) {
            return false;
        }
        final Fighter[] chooseTargetsForUnit = chooseTargetsForUnit(battle, otherSide, autoMode, chooseSkill);
        if (chooseTargetsForUnit == null) {
            return false;
        }
        if (chooseTargetsForUnit.length <= 0) {
            return false;
        }
        // hp changes only for skills that have an hp part, because addHp also takes up a ring slot
        // for floating text.
        if (chooseSkill.frameE != 0 || chooseSkill.posX != 0) {
            this.addHp(chooseSkill.frameE * this.hp / 100 + chooseSkill.posX);
        }
        this.addMp(chooseSkill.frameF * this.mp / 100 + chooseSkill.posY);
        this.addRage(chooseSkill.frameG * this.rage / 100 + chooseSkill.posZ);
        MenuRenderer.setTitle("\u4f7f\u7528\u6280\u80fd" + chooseSkill.name);
        for (int i = 0; i < chooseTargetsForUnit.length; ++i) {
            chooseTargetsForUnit[i].acted = false;
        }
        final byte kind = chooseSkill.kind;
        this.setState(7);
        this.playEffect(chooseSkill.attack);
        MenuRenderer.advanceFrames(this.mainSprite.totalDuration() / 2);
        if (chooseSkill.codeE == 2) {
            this.applySkillEffects(chooseSkill, battle, otherSide, chooseTargetsForUnit[0]);
        }
        // For damage skills, the damage is computed now but stored as -hit in the target's current
        // ring slot. The hp loss is applied only after the animation, when takeDamage reads that
        // slot back.
        if (chooseSkill.kind == 0) {
            final boolean critical = TextUtil.randomUpTo(9999) < this.critChance;
            int baseDamage = TextUtil.randomInRange(this.attack, this.defense);
            if (critical) {
                // The division applies only to the attack term. With defense 50, attack 40 and
                // multiTarget, the bonus is 50 + 20 = 70.
                baseDamage += this.defense + (this.multiTarget ? this.attack : 0) / 2;
            }
            // offsetX is a percentage added to the damage: 50 makes it 150 percent.
            int damage = baseDamage * (chooseSkill.offsetX + 100) / 100;
            if (this.hasCritSkill) {
                // The bonus grows with missing hp. For example, maxHp 1000, hp 250 and damage 200 give
                // +150, so 350.
                damage += (this.maxHp - this.hp) * damage / this.maxHp;
            }
            for (int j = 0; j < chooseTargetsForUnit.length; ++j) {
                final Fighter fighter = chooseTargetsForUnit[j];
                fighter.playEffect(chooseSkill.height);
                // Armor percentage first, then the flat reduction, with a floor of 1. Damage 200,
                // armor 25, magicStat 2 and effectiveDefenseBonus 10 give 150 - 20 = 130.
                int hit = (100 - fighter.effectiveArmor) * damage / 100 - fighter.magicStat * fighter.effectiveDefenseBonus;
                if (hit <= 0) {
                    hit = 1;
                }
                fighter.floatTextFlags[fighter.floatTextIndex] = critical;
                fighter.damageHistory[fighter.floatTextIndex] = -hit;
                // at most one status effect: freeze, then burn, then confusion
                if (TextUtil.randomUpTo(99) < chooseSkill.tierD - fighter.effectiveEvade) {
                    fighter.freezeTurns = chooseSkill.tierE;
                    fighter.burnTurns = 0;
                    fighter.confusedTurns = 0;
                    MenuRenderer.setTitle(String.valueOf(fighter.name) + "\u51b0\u51bb" + fighter.freezeTurns + "\u56de\u5408");
                }
                else if (TextUtil.randomUpTo(99) < chooseSkill.tierG - fighter.bonusBurnRes) {
                    fighter.floatTextHead = fighter.magicStat * fighter.baseDefenseBonus * fighter.level;
                    fighter.burnTurns = chooseSkill.tierH;
                    fighter.confusedTurns = 0;
                    fighter.freezeTurns = 0;
                    MenuRenderer.setTitle(String.valueOf(fighter.name) + "\u707c\u70e7" + fighter.burnTurns + "\u56de\u5408");
                }
                else if (TextUtil.randomUpTo(99) < chooseSkill.tierJ - fighter.bonusSpeed) {
                    fighter.confusedTurns = chooseSkill.tierK;
                    fighter.burnTurns = 0;
                    fighter.freezeTurns = 0;
                    MenuRenderer.setTitle(String.valueOf(fighter.name) + "\u6df7\u4e71" + fighter.confusedTurns + "\u56de\u5408");
                }
            }
        }
        else if (chooseSkill.kind == 1) {
            MenuRenderer.advanceFrames(this.bodySprite.totalDuration() / 2);
            for (int k = 0; k < chooseTargetsForUnit.length; ++k) {
                chooseTargetsForUnit[k].applyActionEffect(chooseSkill);
                chooseTargetsForUnit[k].playEffect(chooseSkill.height);
            }
        }
        // Timing is taken from the first target's effect. The code waits offsetY frames, starts
        // the screen effects, then waits for the rest of that duration.
        final int totalDuration = chooseTargetsForUnit[0].bodySprite.totalDuration();
        MenuRenderer.advanceFrames(chooseSkill.offsetY);
        if (chooseSkill.codeE == 1) {
            this.applySkillEffects(chooseSkill, battle, otherSide, chooseTargetsForUnit[0]);
        }
        if (chooseSkill.codeF == 1) {
            MenuRenderer.startScreenEffect(true, false);
        }
        else if (chooseSkill.codeF == 2) {
            MenuRenderer.startScreenEffect(false, true);
        }
        else if (chooseSkill.codeF == 3) {
            MenuRenderer.startScreenEffect(true, true);
        }
        if (chooseSkill.codeG == 1) {
            MenuRenderer.setPulse(totalDuration - chooseSkill.offsetY, 16711680);
        }
        else if (chooseSkill.codeG == 2) {
            MenuRenderer.setPulse(totalDuration - chooseSkill.offsetY, 16777215);
        }
        MenuRenderer.advanceFrames(totalDuration - chooseSkill.offsetY);
        if (chooseSkill.kind == 0) {
            for (int l = 0; l < chooseTargetsForUnit.length; ++l) {
                // onAttacked receives this method's battle argument, whichever side the targets
                // came from.
                chooseTargetsForUnit[l].takeDamage(chooseTargetsForUnit[l].damageHistory[chooseTargetsForUnit[l].floatTextIndex]);
                chooseTargetsForUnit[l].onAttacked(battle, this);
            }
        }
        MenuRenderer.setPanelVisible(false);
        BattleManager.instance.recordDeaths();
        return true;
    }
    
    /**
     * Adds n to rage and keeps the result between 0 and maxRage.
     */
    private void addRage(final int n) {
        this.rage += n;
        this.rage = TextUtil.clamp(this.rage, 0, this.maxRage);
    }
    
    /**
     * Called from startBattle and applyActionEffect. While a buff is active, each call uses up one
     * turn and adds the hp and mp bonus again. A buff of codeL 3 therefore has 2 turns left right
     * after it is applied. Without a buff, only attack, defense and the defense bonus return to
     * base.
     */
    private void refreshStats() {
        if (this.tempBuffTurns > 0) {
            --this.tempBuffTurns;
            this.attack = this.baseAttack + this.tempAttackBase;
            this.defense = this.baseDefense + this.tempAttackBonus;
            this.effectiveDefenseBonus = this.baseDefenseBonus + this.tempDefenseBonus;
            this.addHp(this.tempHpBonus);
            this.addMp(this.tempMpBonus);
        }
        else {
            this.attack = this.baseAttack;
            this.defense = this.baseDefense;
            this.effectiveDefenseBonus = this.baseDefenseBonus;
        }
    }
    
    /**
     * Starts the slot at floatTextIndex at the top of the sprite, with an x velocity of -3 plus a
     * draw from randomInRange(0, 6) and an upward speed from randomInRange(1, 2).
     */
    private void resetFloatText() {
        this.floatTextOffsets[this.floatTextIndex][0] = 0;
        this.floatTextOffsets[this.floatTextIndex][1] = this.sizeHeight;
        this.floatTextOffsets[this.floatTextIndex][2] = TextUtil.randomInRange(0, 6) - 3;
        this.floatTextOffsets[this.floatTextIndex][3] = TextUtil.randomInRange(1, 2);
    }
    
    /**
     * Places both sprites at x 60 or x 180 and y 192, depending on which side of x 120 the fighter
     * stands.
     */
    private void setSpritePosition() {
        if (this.posX < 120) {
            this.bodySprite.posX = (this.mainSprite.posX = 60);
            this.bodySprite.posY = (this.mainSprite.posY = 192);
        }
        else {
            this.bodySprite.posX = (this.mainSprite.posX = 180);
            this.bodySprite.posY = (this.mainSprite.posY = 192);
        }
    }
    
    /**
     * Returns 0 when the player cancels, 2 as soon as BattleManager.result is 2, and 1 otherwise.
     * A dead or frozen fighter skips the action loop but still goes through the end-of-turn
     * countdowns.
     */
    public final int takeTurn(Battle battle, Battle otherSide, boolean autoMode) {
        if (this.alive && this.freezeTurns <= 0) {
            if (this.confusedTurns > 0) {
                autoMode = true;
            }
            else {
                // Swapping the groups puts the normal attack's targets in battle. A confused
                // fighter keeps the original order, so its random targets come from the other
                // group.
                final Battle swap = otherSide;
                otherSide = battle;
                battle = swap;
            }
            this.bodySprite.setActive(false);
            // Timed modifiers change the current values. Only applyBuffs and refreshStats restore
            // them to base. With baseAttack 100 and attackDownPct 20, attack drops by 20 for this
            // turn.
            if (this.attackDownTurns > 0) {
                --this.attackDownTurns;
                this.attack -= this.baseAttack * Game.attackDownPct / 100;
                this.defense -= this.baseDefense * Game.attackDownPct / 100;
            }
            if (this.attackUpTurns > 0) {
                --this.attackUpTurns;
                this.attack += this.baseAttack * Game.attackUpPct / 100;
                this.defense += this.baseDefense * Game.attackUpPct / 100;
            }
            if (this.defenseUpTurns > 0) {
                --this.defenseUpTurns;
                this.effectiveDefenseBonus += this.baseDefenseBonus * Game.defenseBuffPct / 100;
            }
            boolean b2 = false;
            // Repeats chooseAction until an action sets b2. After it, the groups are swapped back,
            // so the end-of-turn code sees the order the caller passed in.
            while (true) {
                if (b2) {
                    this.acted = false;
                    final Battle swap = otherSide;
                    otherSide = battle;
                    battle = swap;
                    break;
                }
                switch (this.chooseAction(autoMode)) {
                    case -1: {
                        MenuRenderer.setTitle("\u53d6\u6d88\u51fa\u624b");
                        return 0;
                    }
                    case 0: {
                        MenuRenderer.setTitle("\u666e\u901a\u653b\u51fb");
                        MenuRenderer.setTitle("\u9009\u62e9\u88ab\u6253\u7684\u5bf9\u8c61");
                        Fighter[] array;
                        if (autoMode) {
                            array = battle.pickRandomUnits(2, this, 1);
                        }
                        else {
                            array = battle.selectUnits(2, this, this.areaAttack ? 2 : 1);
                        }
                        // A null selection asks for another action. An empty one uses up the turn
                        // without attacking.
                        if (array == null) {
                            b2 = false;
                            break;
                        }
                        if (array.length <= 0) {
                            b2 = true;
                            break;
                        }
                        MenuRenderer.setTitle(String.valueOf(this.name) + "\u5f00\u59cb\u653b\u51fb");
                        final boolean flipX = this.mainSprite.flipX;
                        // a confused fighter turns around when its target is farther from the centre than itself
                        if (this.confusedTurns > 0 && Math.abs(this.posX - 120) < Math.abs(array[0].posX - 120)) {
                            this.mainSprite.flipX = !this.mainSprite.flipX;
                        }
                        this.setState(8);
                        this.lastX = this.posX;
                        this.lastY = this.posY;
                        if (this.areaAttack) {
                            for (int i = 0; i < array.length; ++i) {
                                this.attackTarget(array[i]);
                            }
                        }
                        else {
                            this.attackTarget(array[0]);
                        }
                        // skillTier 2, 3 or 4 gives that many strikes. Any other value gives one.
                        final int hits = (this.skillTier == 4) ? 4 : ((this.skillTier == 3) ? 3 : ((this.skillTier == 2) ? 2 : 1));
                        for (int j = 0; j < hits; ++j) {
                            final boolean critical = TextUtil.randomUpTo(9999) < this.critChance;
                            final int baseDamage = TextUtil.randomInRange(this.attack, this.defense);
                            int critBonus = 0;
                            if (critical) {
                                // With defense 40 and multiTarget, the critical bonus is 80,
                                // halved to 40 in the next line. This differs from the skill
                                // formula, which halves only the attack part.
                                critBonus = this.defense + (this.multiTarget ? this.defense : 0);
                            }
                            int damage = critBonus / 2 + baseDamage;
                            if (this.hasCritSkill) {
                                damage += (this.maxHp - this.hp) * damage / this.maxHp;
                            }
                            this.setState(critical ? 10 : 9);
                            this.runAttackRound(array);
                            // A manual critical adds an extra pause of a quarter of the animation.
                            if (!autoMode & critical) {
                                MenuRenderer.advanceFrames(this.mainSprite.totalDuration() / 4);
                            }
                            for (int k = 0; k < array.length; ++k) {
                                array[k].acted = false;
                                final Fighter fighter = array[k];
                                // Targets that are already dead are skipped. damageShown is set
                                // first, and only a hit clears it again through takeDamage, so a
                                // dodge keeps the dodge text showing.
                                if (fighter.alive) {
                                    fighter.damageShown = true;
                                    fighter.floatTextTimers[fighter.floatTextIndex] = 15;
                                    fighter.resetFloatText();
                                    // A third of the level gap is added to the attacker's speed.
                                    // baseSpeedValue 5 at level 10 against level 4 gives 7.
                                    this.effectiveSpeed = (short)(this.baseSpeedValue + (this.currentLevel - fighter.currentLevel) / 3);
                                    if ((BattleManager.flags & 0x40) != 0x0 && this instanceof Monster) {
                                        this.effectiveSpeed = 9999;
                                    }
                                    // A frozen target never dodges. While battle flag 0x40 is set,
                                    // every strike from a Monster is dodged.
                                    if ((this.effectiveSpeed >= 9999 || TextUtil.randomUpTo(9999) < fighter.dodgeChance) && fighter.freezeTurns <= 0) {
                                        fighter.setState(3);
                                        MenuRenderer.setTitle(String.valueOf(fighter.name) + "\u8eb2\u8fc7\u653b\u51fb");
                                    }
                                    else {
                                        int hit = (100 - fighter.effectiveArmor) * damage / 100 - fighter.magicStat * fighter.effectiveDefenseBonus;
                                        if (hit <= 0) {
                                            hit = 1;
                                        }
                                        fighter.floatTextFlags[fighter.floatTextIndex] = critical;
                                        fighter.takeDamage(-hit);
                                        // Every landed hit gives Game.rageGain to both the
                                        // attacker and the target.
                                        this.addRage(Game.rageGain);
                                        fighter.addRage(Game.rageGain);
                                        fighter.setState(2);
                                    }
                                }
                            }
                            // The screen pulses on a critical unless the first target dodged.
                            if (critical && !array[0].damageShown) {
                                MenuRenderer.setPulse(3, 16711680);
                            }
                        }
                        MenuRenderer.setTitle(null);
                        final String battleCry = this.battleCry;
                        for (int l = 0; l < array.length; ++l) {
                            // Every target gets onAttacked, including those that dodged or were
                            // already dead.
                            array[l].onAttacked(otherSide, this);
                        }
                        this.mainSprite.flipX = flipX;
                        MenuRenderer.advanceFrames(2);
                        b2 = true;
                        break;
                    }
                    case 1: {
                        MenuRenderer.setTitle("\u4f7f\u7528\u7269\u54c1");
                        // Items and skills receive the groups in the caller's original order,
                        // which undoes the swap.
                        b2 = this.chooseItemOrSkill(otherSide, battle, autoMode, false);
                        break;
                    }
                    case 2: {
                        MenuRenderer.setTitle("\u91ca\u653e\u6280\u80fd");
                        b2 = this.useSkill(otherSide, battle, autoMode);
                        break;
                    }
                    case 3: {
                        // Help text does not use up the turn.
                        MenuRenderer.encodeText(TextUtil.getHelpText(Game.textIds[0][1]));
                        b2 = false;
                        break;
                    }
                    case 4: {
                        MenuRenderer.setTitle(null);
                        // Succeeds only when battle flag 0x40 is clear and runPaymentDialog
                        // returns true.
                        b2 = ((BattleManager.flags & 0x40) == 0x0 && MenuRenderer.runPaymentDialog(Game.screen, 13));
                        break;
                    }
                    case 5: {
                        MenuRenderer.setTitle("\u672a\u51fa\u624b");
                        b2 = true;
                        break;
                    }
                    case 6: {
                        MenuRenderer.setTitle("\u4f7f\u7528\u7269\u54c1");
                        // expStock is used as the item id that chooseItemOrSkill looks up, here
                        // taken from encounterStage and below from goldStock.
                        Game.party.expStock = Game.party.encounterStage;
                        b2 = this.chooseItemOrSkill(otherSide, battle, autoMode, true);
                        break;
                    }
                    case 7: {
                        MenuRenderer.setTitle("\u4f7f\u7528\u7269\u54c1");
                        Game.party.expStock = Game.party.goldStock;
                        b2 = this.chooseItemOrSkill(otherSide, battle, autoMode, true);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                BattleManager.instance.checkBattleEnd();
                this.acted = false;
                if (BattleManager.result == 2) {
                    return 2;
                }
                continue;
            }
        }
        // end of turn: flee check, status countdowns and burn damage
        if (battle.finished) {
            this.skippedTurn = true;
            return 1;
        }
        if (this.confusedTurns > 0) {
            --this.confusedTurns;
        }
        // Burn counts down first and deals damage only while turns remain. So burnTurns 3 gives
        // two ticks of magicStat * baseDefenseBonus * level. No tick happens while otherSide has no
        // active units.
        if (this.burnTurns > 0 && otherSide.countActive() > 0) {
            --this.burnTurns;
            if (this.burnTurns > 0) {
                this.bodySprite.activate(2, true, false, true, this.posX, this.posY);
                this.addHp(-this.magicStat * this.baseDefenseBonus * this.level);
                MenuRenderer.advanceFrames(8);
                this.bodySprite.setActive(false);
                // Burn ticks pass a null attacker, so onAttacked implementations must accept null.
                this.onAttacked(otherSide, null);
                MenuRenderer.advanceFrames(5);
            }
            BattleManager.instance.checkBattleEnd();
            if (BattleManager.result == 2) {
                return 2;
            }
            if (BattleManager.result == 2) {
                return 2;
            }
        }
        if (this.freezeTurns > 0) {
            --this.freezeTurns;
        }
        --this.actionCount;
        if (this.actionCount <= 0) {
            this.skippedTurn = true;
        }
        else {
            this.skippedTurn = false;
        }
        // takeTurn sets this flag once the turn has fully run, and startBattle clears it.
        this.turnStarted = true;
        return 1;
    }
    
    /**
     * Returns the action code that takeTurn handles, from -1 (cancel) to 7. Any other value asks
     * again.
     */
    public abstract int chooseAction(final boolean autoMode);
    
    /**
     * Copies every base value into its effective counterpart. hp, mp and rage are left unchanged.
     */
    public void applyBuffs() {
        this.attack = this.baseAttack;
        this.defense = this.baseDefense;
        this.effectiveDefenseBonus = this.baseDefenseBonus;
        this.dodgeChance = this.baseDodgeChance;
        this.critChance = this.baseCritChance;
        this.effectiveSpeed = this.baseSpeedValue;
        this.effectiveArmor = this.baseArmor;
        this.effectiveMagicResist = this.baseMagicResist;
        this.effectiveLuck = this.baseLuck;
        this.effectiveEvade = this.baseEvade;
        this.bonusCrit = this.baseCrit;
        this.bonusDodge = this.baseDodge;
        this.bonusBurnRes = this.baseBurnRes;
        this.bonusFreezeRes = this.baseFreezeRes;
        this.bonusConfusionRes = this.baseConfusionRes;
        this.bonusSpeed = this.baseSpeed;
    }
    
    /**
     * Draws mainSprite, the shadow shown while acted is set, and bodySprite's effect. It then
     * moves the floating numbers and advances the animations by one frame, with mainSprite held
     * still while the fighter is frozen.
     */
    public final void draw(final Graphics graphics) {
        if (this.mainSprite.active && this.mainSprite.enabled) {
            this.mainSprite.draw(graphics, 0, 0);
        }
        if (this.acted) {
            this.shadowSprite.active = true;
            this.shadowSprite.enabled = true;
            this.shadowSprite.loop = true;
            this.shadowSprite.draw(graphics, 0, 0);
            this.shadowSprite.updateAnimation();
        }
        else {
            this.shadowSprite.active = false;
            this.shadowSprite.enabled = false;
        }
        if (this.bodySprite.active) {
            this.bodySprite.draw(graphics, 0, 0);
            this.bodySprite.updateAnimation();
        }
        // the floating texts form a ring buffer of five entries
        final int n = (this.floatTextTail > this.floatTextIndex) ? (this.floatTextIndex + 5) : this.floatTextIndex;
        for (int i = this.floatTextTail; i < n; ++i) {
            final int n2 = i % 5;
            if (this.floatTextTimers[n2] > 0) {
                // While damageShown is set, every live slot shows the dodge text in place, and its
                // timer does not count down.
                if (this.damageShown) {
                    MenuRenderer.drawNumberRow(1, 0, MenuRenderer.encodeText("\u95ea"), this.posX + this.floatTextOffsets[n2][0], this.posY - this.floatTextOffsets[n2][1], 2);
                }
                else if (this.damageHistory[n2] != 0) {
                    if (this.floatTextFlags[n2]) {
                        // A critical gets a prefix character. Values of zero or below show '-' and
                        // positive values show '+', followed by the absolute value.
                        MenuRenderer.drawNumberRow(1, 0, MenuRenderer.encodeText("\u66b4" + ((this.damageHistory[n2] <= 0) ? '-' : '+') + String.valueOf(Math.abs(this.damageHistory[n2]))), this.posX + this.floatTextOffsets[n2][0], this.posY - this.floatTextOffsets[n2][1], 2);
                    }
                    else {
                        MenuRenderer.drawNumberRow(1, 0, MenuRenderer.encodeText(new StringBuilder(String.valueOf((this.damageHistory[n2] <= 0) ? '-' : '+')).append(String.valueOf(Math.abs(this.damageHistory[n2]))).toString()), this.posX + this.floatTextOffsets[n2][0], this.posY - this.floatTextOffsets[n2][1], 2);
                    }
                    // Each frame moves x by the x velocity, lowers the vertical velocity by 3 and
                    // adds it to the height. Height 10 with speed 2 becomes speed -1 and height 9.
                    this.floatTextOffsets[n2][0] += this.floatTextOffsets[n2][2];
                    this.floatTextOffsets[n2][3] -= 3;
                    this.floatTextOffsets[n2][1] += this.floatTextOffsets[n2][3];
                    // bounce off the ground with damping
                    if (this.floatTextOffsets[n2][1] < 0) {
                        this.floatTextOffsets[n2][1] = Math.abs(this.floatTextOffsets[n2][1]);
                        // A height of -4 becomes 4. The vertical speed is reduced to five sixths,
                        // made positive, and the x velocity drops to three quarters.
                        this.floatTextOffsets[n2][3] = Math.abs(this.floatTextOffsets[n2][3] * 5 / 6);
                        this.floatTextOffsets[n2][2] = this.floatTextOffsets[n2][2] * 3 / 4;
                    }
                    --this.floatTextTimers[n2];
                }
            }
        }
        // Once four slots are pending, for example tail 0 with index 4, the oldest slot is dropped
        // from the walk.
        if (n == this.floatTextTail + 5 - 1) {
            ++this.floatTextTail;
            this.floatTextTail %= 5;
        }
        if (this.freezeTurns <= 0) {
            this.mainSprite.updateAnimation();
        }
    }
    
    /**
     * attacker is the striking fighter, or null for burn damage.
     */
    public abstract void onAttacked(final Battle battle, final Fighter attacker);
    
    /**
     * Kind 0 restores a percentage of each maximum plus a flat amount. maxHp 500 with range 20 and
     * defensePower 30 gives +130. flagB also revives and clears status effects. Kind 4 cures the
     * statuses selected by flags E to G, and flagH ends the battle for the group.
     */
    public final void applyAction(final Battle battle, final UnitStats unitStats) {
        switch (unitStats.kind) {
            case 0: {
                this.addHp(this.maxHp * unitStats.range / 100 + unitStats.defensePower);
                this.addMp(this.maxMp * unitStats.speed / 100 + unitStats.attackPower);
                this.addRage(this.maxRage * unitStats.cost / 100 + unitStats.moveRange);
                if (unitStats.flagB) {
                    this.alive = true;
                    this.tempBuffTurns = -1;
                    this.confusedTurns = 0;
                    this.freezeTurns = 0;
                    this.burnTurns = 0;
                    // A revive item without flagA lets every unit of the group act again.
                    if (!unitStats.flagA && battle.units != null) {
                        for (int i = 0; i < battle.units.length; ++i) {
                            battle.units[i].skippedTurn = false;
                        }
                    }
                }
                break;
            }
            case 4: {
                if (unitStats.flagE) {
                    this.freezeTurns = 0;
                }
                if (unitStats.flagF) {
                    this.burnTurns = 0;
                }
                if (unitStats.flagG) {
                    this.confusedTurns = 0;
                }
                if (unitStats.flagH) {
                    battle.finished = true;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * flagB revives and clears statuses. A positive codeL starts a buff lasting that many turns.
     * codeM scales both attack and defense, codeN scales the defense bonus, and codeI with sizeA
     * and codeJ with sizeB give hp and mp each refresh. refreshStats runs at once.
     */
    public final void applyActionEffect(final UnitStats unitStats) {
        if (unitStats.flagB) {
            this.alive = true;
            this.tempBuffTurns = -1;
            this.confusedTurns = 0;
            this.freezeTurns = 0;
            this.burnTurns = 0;
        }
        if (unitStats.codeL > 0) {
            this.tempBuffTurns = unitStats.codeL;
            this.tempDefenseBonus = this.baseDefenseBonus * unitStats.codeN / 100;
            this.tempAttackBonus = this.baseDefense * unitStats.codeM / 100;
            this.tempAttackBase = this.baseAttack * unitStats.codeM / 100;
            this.tempHpBonus = this.maxHp * unitStats.codeI / 100 + unitStats.sizeA;
            this.tempMpBonus = this.maxMp * unitStats.codeJ / 100 + unitStats.sizeB;
            this.refreshStats();
        }
    }
    
    /**
     * Reads one record in a fixed order of fields. The unnamed readShort calls skip fields. If the
     * stream ends or fails, reading stops quietly and the remaining fields keep their earlier
     * values.
     */
    public void load(final DataInputStream dataInputStream) {
        try {
            this.name = dataInputStream.readUTF();
            this.title = dataInputStream.readUTF();
            this.typeId = dataInputStream.readShort();
            dataInputStream.readShort();
            this.baseHp = dataInputStream.readInt();
            this.baseMp = dataInputStream.readInt();
            this.baseAtk = dataInputStream.readInt();
            this.baseDef = dataInputStream.readInt();
            this.baseRage = dataInputStream.readInt();
            this.hpCap = dataInputStream.readInt();
            dataInputStream.readShort();
            this.hpPercentStat = dataInputStream.readShort();
            this.armorStat = dataInputStream.readShort();
            this.magicStat = dataInputStream.readShort();
            dataInputStream.readShort();
            dataInputStream.readShort();
            this.evadeStat = dataInputStream.readShort();
            this.luckStat = dataInputStream.readShort();
            this.speedStat = dataInputStream.readShort();
            this.actionMode = dataInputStream.readShort();
            this.critStat = dataInputStream.readShort();
            this.dodgeStat = dataInputStream.readShort();
            this.confuseResStat = dataInputStream.readShort();
            this.burnResStat = dataInputStream.readShort();
            this.freezeResStat = dataInputStream.readShort();
            // The level read here sets both initialLevel and currentLevel.
            this.currentLevel = (this.initialLevel = dataInputStream.readShort());
            this.exp = dataInputStream.readUnsignedShort();
            this.description = dataInputStream.readUTF();
            this.iconIndex = dataInputStream.readShort();
            this.battleCry = dataInputStream.readUTF();
            this.rangeFront = dataInputStream.readShort();
            this.rangeBack = dataInputStream.readShort();
            this.sizeWidth = dataInputStream.readShort();
            this.sizeHeight = dataInputStream.readShort();
            // A count is followed by that many ability codes.
            this.abilityCodes = new short[dataInputStream.readShort()];
            for (int i = 0; i < this.abilityCodes.length; ++i) {
                this.abilityCodes[i] = dataInputStream.readShort();
            }
        }
        catch (IOException ex) {}
    }
    
    public abstract UnitStats chooseSkill(final boolean autoMode);
    
    /**
     * Fields are paired by position, not by name. baseHp to baseRage feed attack, defense, defense
     * bonus, dodge and crit. The short stats shift the same way, for example luckStat into
     * baseMagicResist and actionMode into baseBurnRes. load and this method should be changed
     * together.
     */
    public void copyBaseStats() {
        this.maxHp = this.hpCap;
        this.maxMp = this.mpCap;
        this.maxRage = this.rageCap;
        this.baseAttack = this.baseHp;
        this.baseDefense = this.baseMp;
        this.baseDefenseBonus = this.baseAtk;
        this.baseDodgeChance = this.baseDef;
        this.baseCritChance = this.baseRage;
        this.baseSpeedValue = this.hpPercentStat;
        this.baseArmor = this.armorStat;
        this.baseMagicResist = this.luckStat;
        this.baseLuck = this.speedStat;
        this.baseEvade = this.evadeStat;
        this.baseCrit = this.critStat;
        this.baseDodge = this.dodgeStat;
        this.baseBurnRes = this.actionMode;
        this.baseFreezeRes = this.burnResStat;
        this.baseConfusionRes = this.freezeResStat;
        this.baseSpeed = this.confuseResStat;
    }
    
    /**
     * Only n 2, the skill case, is checked, and every other n passes. The formulas match the costs
     * in useSkill, so a skill passes while each resource stays at zero or above. mp 20 with posY
     * -25 fails.
     */
    public boolean canPayCost(final int n, final UnitStats unitStats) {
        if (n == 2) {
            if (this.hp + unitStats.posX + unitStats.frameE * this.hp / 100 < 0) {
                this.lastFailReason = "\u751f\u547d\u4e0d\u8db3";
                return false;
            }
            if (this.mp + unitStats.posY + unitStats.frameF * this.mp / 100 < 0) {
                this.lastFailReason = "\u9b54\u6cd5\u4e0d\u8db3";
                return false;
            }
            if (this.rage + unitStats.posZ + unitStats.frameG * this.rage / 100 < 0) {
                this.lastFailReason = "\u6012\u6c14\u4e0d\u8db3";
                // When Game.fullVersion is false, the rage message is a longer string made of
                // several '|'-separated parts.
                if (!Game.fullVersion) {
                    this.lastFailReason = "\u6012\u6c14\u4e0d\u8db3|\u63a8\u8350\u5f00\u901a\u4e09\u500d\u6012\u6c14|\u6240\u5411\u62ab\u9761\u5a01\u731b\u65e0\u654c";
                }
                return false;
            }
        }
        return true;
    }
    
    public abstract UnitStats chooseTarget(final boolean autoMode);
    
    /**
     * Fully restores hp and mp, removes statuses and buffs, and resets the effective stats. rage
     * is left unchanged.
     */
    public void reset() {
        this.alive = true;
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.tempBuffTurns = -1;
        this.confusedTurns = 0;
        this.freezeTurns = 0;
        this.burnTurns = 0;
        this.applyBuffs();
    }
    
    public abstract void setState(final int stateId);
    
    /**
     * copyBaseStats must run first, so that applyBuffs copies the newly derived base values.
     */
    public final void initStats() {
        this.copyBaseStats();
        this.applyBuffs();
    }
    
    /**
     * Dead fighters are left untouched. Passive flags are cleared and rebuilt from abilityCodes on
     * every call. The final refreshStats uses up one turn of any active buff.
     */
    public final void startBattle() {
        if (!this.alive) {
            return;
        }
        this.skippedTurn = false;
        this.acted = false;
        this.turnStarted = false;
        this.setState(0);
        for (int i = 0; i < this.floatTextFlags.length; ++i) {
            this.floatTextFlags[i] = false;
        }
        this.actionCount = 0;
        this.hasCounter = false;
        this.areaAttack = false;
        this.multiTarget = false;
        this.hasCritSkill = false;
        this.skillTier = 0;
        this.hasRevive = false;
        // derive passive abilities from the ability codes
        for (int j = 0; j < this.abilityCodes.length; ++j) {
            if (this.abilityCodes[j] == 42) {
                this.actionCount = 2;
            }
            if (this.abilityCodes[j] == 37) {
                this.areaAttack = true;
            }
            if (this.abilityCodes[j] == 41) {
                this.hasCounter = true;
            }
            if (this.abilityCodes[j] == 40) {
                this.multiTarget = true;
            }
            if (this.abilityCodes[j] == 39) {
                this.hasCritSkill = true;
            }
            if (this.abilityCodes[j] == 38) {
                this.skillTier = 2;
            }
            if (this.abilityCodes[j] == 43) {
                this.skillTier = 3;
            }
            if (this.abilityCodes[j] == 44) {
                this.skillTier = 4;
            }
            if (this.abilityCodes[j] == 1) {
                this.hasRevive = true;
            }
        }
        this.floatTextIndex = 0;
        this.floatTextTail = 0;
        this.refreshStats();
    }
    
    /**
     * Shows at most one status effect, in the order freeze, confusion, burn. Confusion is drawn
     * two thirds of the way up the sprite.
     */
    public final void drawStatusIcon() {
        if (!this.alive) {
            return;
        }
        if (this.freezeTurns > 0) {
            this.bodySprite.activate(4, true, false, true, this.posX, this.posY);
        }
        else if (this.confusedTurns > 0) {
            this.bodySprite.activate(3, true, false, true, this.posX, this.posY - this.sizeHeight * 2 / 3);
        }
        else if (this.burnTurns > 0) {
            this.bodySprite.activate(2, true, false, true, this.posX, this.posY);
        }
        else {
            this.bodySprite.setActive(false);
        }
    }
    
    /**
     * Bit 0x2 requires the fighter to be alive, 0x4 not confused, 0x8 not burning and 0x10 not
     * frozen. Mask 2 accepts any living fighter, and mask 0 accepts dead ones too, which revive
     * items use.
     */
    public final boolean canAct(final int n) {
        return (this.alive || (n & 0x2) == 0x0) && (this.confusedTurns <= 0 || (n & 0x4) == 0x0) && (this.burnTurns <= 0 || (n & 0x8) == 0x0) && (this.freezeTurns <= 0 || (n & 0x10) == 0x0);
    }
    
    /**
     * Works like takeDamage, except that it always changes hp, ignoring the 0x40 flag, and does
     * not count hitsTaken.
     */
    public final void addHp(final int n) {
        this.hp += n;
        if (-n >= -999999999 && Game.maxDamage <= -n) {
            Game.maxDamage = -n;
        }
        final int flags = BattleManager.flags;
        this.damageHistory[this.floatTextIndex] = n;
        if (this.hp <= 0) {
            this.hp = 0;
            this.alive = false;
        }
        else if (this.hp > this.maxHp) {
            this.damageHistory[this.floatTextIndex] -= this.hp - this.maxHp;
            this.hp = this.maxHp;
        }
        this.damageShown = false;
        this.floatTextTimers[this.floatTextIndex] = 15;
        this.resetFloatText();
        ++this.floatTextIndex;
        this.floatTextIndex %= 5;
    }
    
    /**
     * Plays an effect on bodySprite at mainSprite's current position, so it follows the fighter
     * after an approach. Effect 3 is raised two thirds of the way up the sprite and effect 11 one
     * third.
     */
    public final void playEffect(final int n) {
        switch (n) {
            case 3: {
                this.bodySprite.activate(n, true, true, false, this.mainSprite.posX, this.mainSprite.posY - this.sizeHeight * 2 / 3);
                break;
            }
            case 11: {
                this.bodySprite.activate(n, true, true, false, this.mainSprite.posX, this.mainSprite.posY - this.sizeHeight * 1 / 3);
                break;
            }
            default: {
                this.bodySprite.activate(n, true, true, false, this.mainSprite.posX, this.mainSprite.posY);
                break;
            }
        }
    }
}
