/*
 * Monster is an enemy Fighter whose record data (reward exp, tier and five length-prefixed short
 * arrays) is read after the base fields in load. chooseAction may store a skill id in
 * chosenSkillId, and chooseSkill later turns that id into a type-2 record, so the two must be
 * called in that order. When hp reaches zero, onAttacked hides the sprite and passes the monster
 * to Game.party for rewards. setState maps battle state ids onto mainSprite animations.
 */
package com.example.game2;

import java.io.DataInputStream;
import java.io.IOException;

public final class Monster extends Fighter {

    public int rewardExp;

    /**
     * Written by chooseAction and read by chooseSkill. Both constructors start it at 0.
     */
    public short chosenSkillId;

    public short[] buffSkills;

    public short[] debuffSkills;

    public short[] itemDrops;

    public short[] stealItems;

    /**
     * Per-slot percent chances. Entry i is tested against abilityCodes[i] in chooseAction, so the
     * two arrays are read index by index.
     */
    public short[] skillChances;

    public short tier;

    public Monster() {
        chosenSkillId = 0;
    }

    /**
     * The copy gets its own arrays through TextUtil.copyShortArray, and it starts with no chosen
     * skill whatever the source had picked.
     */
    public Monster(Monster other) {
        super(other);
        chosenSkillId = 0;
        rewardExp = other.rewardExp;
        tier = other.tier;
        buffSkills = TextUtil.copyShortArray(other.buffSkills);
        debuffSkills = TextUtil.copyShortArray(other.debuffSkills);
        itemDrops = TextUtil.copyShortArray(other.itemDrops);
        stealItems = TextUtil.copyShortArray(other.stealItems);
        skillChances = TextUtil.copyShortArray(other.skillChances);
    }

    @Override
    public final int chooseAction(boolean autoMode) {
        // Returns 2 when a skill is picked or typeId is 9, 10 or 11, and 0 otherwise, including
        // every call with autoMode false. The first slot that passes both the chance roll and
        // canPayCost(2, …) wins. Example: skillChances[0] = 30 fires when randomUpTo(99) returns
        // below 30.
        int result = 0;
        if (autoMode) {
            if (skillChances.length > 0) {
                for (int index = 0; index < skillChances.length; index++) {
                    // When bit 64 of BattleManager.flags is set, the chance test always passes, so
                    // only the cost check decides.
                    if ((TextUtil.randomUpTo(99) < skillChances[index] || (BattleManager.flags & 64) != 0)
                            && canPayCost(2, GameData.loadRecord(2, abilityCodes[index]))) {
                        chosenSkillId = abilityCodes[index];
                        return 2;
                    }
                }
            }
            // These types return 2 without touching chosenSkillId, so chooseSkill reuses whatever
            // id is already stored (0 if none was ever chosen).
            if ((typeId == 9 || typeId == 10 || typeId == 11) != false) {
                result = 2;
            }
        }
        return result;
    }

    @Override
    public final void applyBuffs() {
        super.applyBuffs();
        // After the buffs are applied, current hp, mp and rage are refilled to their new maxima.
        hp = maxHp;
        mp = maxMp;
        rage = maxRage;
    }

    @Override
    public final void onAttacked(Battle battle, Fighter attacker) {
        if (hp <= 0) {
            mainSprite.setEnabled(false);
            playEffect(1);
            // A reward is given only when the battle is the same object as Game.party. The
            // attacker is passed on only when it is a PlayerCharacter, otherwise null.
            if (battle == Game.party) {
                if (attacker instanceof PlayerCharacter) {
                    Game.party.applyEnemyReward(this, (PlayerCharacter) attacker);
                } else {
                    Game.party.applyEnemyReward(this, null);
                }
            }
        }
    }

    @Override
    public final void load(DataInputStream dis) {
        super.load(dis);
        // The same flag bit 64 used in chooseAction scales base hp and mp tenfold once per load.
        if ((BattleManager.flags & 64) != 0) {
            baseMp *= 10;
            baseHp *= 10;
        }
        // Example: currentLevel 5 gives mpCap 5 * 20 + 140 = 240.
        mpCap = (currentLevel * 20) + 140;
        // Unlike mpCap, rageCap is fixed and does not depend on level.
        rageCap = 100;
        try {
            // Read order must match the record layout: rewardExp, tier, then buffs, debuffs,
            // drops, steals and chances, each preceded by its length.
            rewardExp = dis.readShort();
            tier = dis.readShort();
            buffSkills = new short[dis.readShort()];
            for (int i = 0; i < buffSkills.length; i++) {
                buffSkills[i] = dis.readShort();
            }
            debuffSkills = new short[dis.readShort()];
            for (int i = 0; i < debuffSkills.length; i++) {
                debuffSkills[i] = dis.readShort();
            }
            itemDrops = new short[dis.readShort()];
            for (int i = 0; i < itemDrops.length; i++) {
                itemDrops[i] = dis.readShort();
            }
            stealItems = new short[dis.readShort()];
            for (int i = 0; i < stealItems.length; i++) {
                stealItems[i] = dis.readShort();
            }
            skillChances = new short[dis.readShort()];
            for (int i = 0; i < skillChances.length; i++) {
                skillChances[i] = dis.readShort();
            }
            // Three trailing shorts are consumed and discarded to finish the record.
            dis.readShort();
            dis.readShort();
            dis.readShort();
        } catch (IOException e) {
        }
    }

    @Override
    public final UnitStats chooseSkill(boolean autoMode) {
        return GameData.loadRecord(2, chosenSkillId);
    }

    @Override
    public final UnitStats chooseTarget(boolean autoMode) {
        // A monster supplies no target record.
        return null;
    }

    @Override
    public final void setState(int stateId) {
        int shownState = stateId;
        // The loop repeats only for state 5, which is rewritten to 0 and shown as state 0. States
        // 0, 2 and 7 place the sprite at the fighter's posX/posY, and the rest keep the sprite's
        // own position. States 4 and 8 show animation 0, states 9 and 10 show animation 9, and
        // unlisted states pass through unchanged.
        while (true) {
            switch (shownState) {
                case 0:
                    mainSprite.activate(shownState, false, false, true, posX, posY);
                    return;
                case 1:
                case 3:
                case 6:
                default:
                    mainSprite.activate(shownState, false, false, false, mainSprite.posX, mainSprite.posY);
                    return;
                case 2:
                    mainSprite.activate(shownState, true, false, false, posX, posY);
                    return;
                case 4:
                case 8:
                    mainSprite.activate(0, true, false, false, mainSprite.posX, mainSprite.posY);
                    return;
                case 5:
                    shownState = 0;
                    break;
                case 7:
                    mainSprite.activate(3, false, false, true, posX, posY);
                    return;
                case 9:
                case 10:
                    mainSprite.activate(9, false, false, false, mainSprite.posX, mainSprite.posY);
                    return;
            }
        }
    }
}
