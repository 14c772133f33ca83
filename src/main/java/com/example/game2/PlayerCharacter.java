/*
 * PlayerCharacter is a party member Fighter that levels up from Game.levelExpTable, learns skills
 * into abilityCodes and wears equipment in equippedIds slots. copyBaseStats layers the bonus
 * fields, equipped items, passive (kind 2) skills and equipment-set bonuses on top of the Fighter
 * values. gainExp and equipItem take refreshStats snapshots before and after initStats and report
 * the differences. writeSaveData and readSaveData share one field order, and the data-file layout
 * is read by load.
 */
package com.example.game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PlayerCharacter extends Fighter {

    public short defenseBonus;

    /**
     * Persisted as the last field of the save data.
     */
    boolean autoLearnEnabled;

    /** In the battle party (Party.joinParty); members beyond four stay out. */
    public boolean active;

    /** Stat points given by scripts (Scene ops 61, 78). */
    public int bonusPoints;

    /** Cleared by script op 70. */
    public boolean joinable = true;

    /**
     * Count of equipped slots whose id appears in the matching row of Game.equipGroups (rows 0 to
     * 4). equipItem rebuilds these counts and copyBaseStats turns them into set bonuses.
     */
    public byte swordSetCount;

    public byte shieldSetCount;

    public byte armorSetCount;

    public byte helmSetCount;

    public byte bootSetCount;

    /**
     * copyBaseStats adds bonusAttack to maxHp, bonusDefense to maxMp, bonusMagic to maxRage,
     * bonusSpeed2 to baseAttack and bonusLuck to baseDefense. All five are saved as shorts.
     */
    public int bonusAttack;

    public int bonusDefense;

    public int bonusMagic;

    public int bonusSpeed2;

    public int bonusLuck;

    /** Stat increments applied per level gained. */
    public short hpGrowth;
    /**
     * Each step feeds a field with a different name: hpGrowth→hpCap, mpGrowth→mpCap,
     * attackGrowth→rageCap, defenseGrowth→baseHp, agilityGrowth→baseMp, luckGrowth→baseAtk,
     * magicGrowth→baseDef and spiritGrowth→baseRage.
     */
    public short mpGrowth;
    public short attackGrowth;
    public short defenseGrowth;
    public short agilityGrowth;
    public short luckGrowth;
    public short magicGrowth;
    public short spiritGrowth;

    /**
     * Stored through a byte cast in load, so a data value of 300 becomes 44.
     */
    private short speedBase;

    public final int baseMultiplier = 1;

    /**
     * copyBaseStats adds bonusCritical to baseDefenseBonus, bonusEvasion to baseDodgeChance and
     * bonusHealth to baseCritChance.
     */
    public int bonusCritical;

    public int bonusEvasion;

    public int bonusHealth;

    public int pendingExp = 0;

    /**
     * Recomputed by canPayCost in mode 1 for kind 3 items as the number of learned kind-2 records.
     */
    public short usableItemCount = 0;

    /**
     * Indexed by equipment slot. Entry i is set when slot i holds an item from that group.
     */
    public boolean[] swordSetFlags = new boolean[16];
    public boolean[] shieldSetFlags = new boolean[16];
    public boolean[] armorSetFlags = new boolean[16];
    public boolean[] helmSetFlags = new boolean[16];
    public boolean[] bootSetFlags = new boolean[16];

    /**
     * -1 marks an empty slot. load creates 16 empty slots, and readSaveData replaces the array
     * with the saved length.
     */
    public short[] equippedIds = null;

    @Override
    public final int chooseAction(boolean autoMode) {
        int result = 0;
        // For manual control, the menu cursor, page count and offset are reset before runMainMenu,
        // and its result is returned. Auto mode returns 0.
        if (!autoMode) {
            MenuRenderer.commandIndex = 0;
            MenuRenderer.pageCount = 0;
            MenuRenderer.pageOffset = 0;
            result = MenuRenderer.runMainMenu();
        }
        return result;
    }

    /**
     * Adds amount to exp and raises currentLevel while exp reaches
     * levelExpTable[currentLevel]. It does nothing for a dead character or one already at the last
     * table index.
     */
    public final void gainExp(int amount) {
        if (!alive || currentLevel >= Game.levelExpTable.length - 1) {
            return;
        }
        exp += amount;
        // sb gathers the skill messages for the level-up text, and statsBefore is the snapshot
        // later subtracted for the stats panel.
        StringBuffer sb = new StringBuffer();
        int[] statsBefore = refreshStats();
        int oldLevel = currentLevel;
        // Each pass subtracts the current level's threshold and keeps the remainder, so one large
        // gain can raise several levels. Example: with thresholds 100 then 150, exp 90 plus
        // 200 gives 290, which becomes 190 at the next level and 40 at the one after.
        while (exp >= Game.levelExpTable[currentLevel]) {
            // At maxLevel without expCapLifted, the payment dialog runs. The loop retries only if
            // currentLevel has moved past maxLevel by then; otherwise leveling stops and exp is
            // kept.
            if (currentLevel >= Game.maxLevel && !Game.expCapLifted) {
                MenuRenderer.runPaymentDialog(Game.screen, 4);
                if (currentLevel >= Game.maxLevel) {
                    break;
                }
                continue;
            }
            exp -= Game.levelExpTable[currentLevel];
            currentLevel++;
            if (currentLevel < Game.levelExpTable.length - 1) {
                hpCap += hpGrowth;
                mpCap += mpGrowth;
                rageCap += attackGrowth;
                baseHp += defenseGrowth;
                baseMp += agilityGrowth;
                baseAtk += luckGrowth;
                baseDef += magicGrowth;
                baseRage += spiritGrowth;
                // Stats are rebuilt and reset after every single level, so each later pass starts
                // from the grown values.
                initStats();
                reset();
                // A -1 in skillTable means nothing is learned at this level. Otherwise the message
                // learnSkill leaves in lastFailReason is collected, '|'-separated, for the level-up
                // text.
                short skillId = Game.skillTable[typeId][currentLevel];
                if (skillId == -1) continue;
                learnSkill(skillId);
                sb.append(lastFailReason);
                sb.append('|');
                continue;
            }
            // Reaching the last table index clamps exp to the final threshold and stops,
            // without applying growth for that level.
            exp = Game.levelExpTable[Game.levelExpTable.length - 1];
            break;
        }
        // Feedback runs only if at least one level was gained. Example: if maxHp (index 4) goes
        // from 300 to 340, the panel receives 40 at index 4.
        if (currentLevel > oldLevel) {
            TextUtil.playMusic(2, false);
            MenuRenderer.showTitledMessage(Game.screen, new StringBuilder(String.valueOf(name)).append("升级了").toString(),
                    new StringBuilder(String.valueOf(oldLevel)).append("级->").append(currentLevel).append("级|").append(sb.toString()).toString());
            MenuRenderer.advanceFrames(1);
            int[] statsAfter = refreshStats();
            for (int i = 0; i < statsAfter.length; i++) {
                statsAfter[i] = statsAfter[i] - statsBefore[i];
            }
            MenuRenderer.runStatsPanel(Game.screen, statsAfter, this);
        }
        // This frame advance runs whether or not a level was gained.
        MenuRenderer.advanceFrames(1);
    }

    public final void useItem(Party party, UnitStats item) {
        // Kind 3 teaches skill skillId instead of the normal use. Both branches end with initStats.
        if (item.kind == 3) {
            learnSkill(item.skillId);
        } else {
            // flagC items raise caps and bases by the fixed Game gains, except rageCap, which
            // grows by this character's attackGrowth.
            if (item.flagC) {
                hpCap += Game.hpGain;
                mpCap += Game.mpGain;
                rageCap += attackGrowth;
                baseHp += Game.baseHpGain;
                baseMp += Game.baseMpGain;
                baseAtk += Game.baseAtkGain;
                baseDef += Game.baseDefGain;
                baseRage += Game.baseRageGain;
            }
            super.applyAction(party, item);
        }
        initStats();
    }

    @Override
    public final void onAttacked(Battle battle, Fighter attacker) {
        // No reward logic here: a fallen member only switches to state 6.
        if (hp <= 0) {
            setState(6);
        }
    }

    @Override
    public final void load(DataInputStream dis) {
        // Fields follow the base record in a fixed order. The short after mpGrowth is skipped,
        // then come a count-prefixed list that is skipped, a count-prefixed class-id list kept
        // only locally, and a UTF string that is consumed. An IOException is swallowed, leaving
        // later fields unchanged.
        super.load(dis);
        try {
            mpCap = dis.readShort();
            rageCap = dis.readShort();
            speedBase = (byte) dis.readShort();
            defenseBonus = dis.readShort();
            mpGrowth = dis.readShort();
            dis.readShort();
            defenseGrowth = dis.readShort();
            agilityGrowth = dis.readShort();
            luckGrowth = dis.readShort();
            magicGrowth = dis.readShort();
            spiritGrowth = dis.readShort();
            hpGrowth = dis.readShort();
            int skipCount = dis.readShort();
            for (int i = 0; i < skipCount; i++) {
                dis.readShort();
            }
            equippedIds = new short[16];
            for (int i = 0; i < equippedIds.length; i++) {
                equippedIds[i] = -1;
            }
            short[] tempArray = new short[equippedIds.length];
            for (int i = 0; i < tempArray.length; i++) {
                tempArray[i] = 0;
            }
            int jobCount = dis.readShort();
            int[] classIds = new int[jobCount];
            for (int i = 0; i < classIds.length; i++) {
                classIds[i] = dis.readShort();
            }
            dis.readUTF();
        } catch (IOException e) {
        }
    }

    public final void writeSaveData(DataOutputStream dos) {
        try {
            // Order must match readSaveData exactly. Array lengths and the level go out as single
            // bytes that are read back signed, so they round-trip only up to 127, and stats
            // written as shorts must fit a signed short.
            dos.writeByte(equippedIds.length);
            for (int i = 0; i < equippedIds.length; i++) {
                dos.writeShort(equippedIds[i]);
            }
            dos.writeByte(abilityCodes.length);
            for (int i = 0; i < abilityCodes.length; i++) {
                dos.writeShort(abilityCodes[i]);
            }
            dos.writeByte(currentLevel);
            dos.writeInt(exp);
            dos.writeShort(bonusSpeed2);
            dos.writeShort(bonusLuck);
            dos.writeShort(bonusCritical);
            dos.writeShort(bonusHealth);
            dos.writeShort(bonusEvasion);
            dos.writeShort(bonusAttack);
            dos.writeShort(bonusDefense);
            dos.writeShort(bonusMagic);
            dos.writeShort(hpCap);
            dos.writeShort(mpCap);
            dos.writeShort(rageCap);
            dos.writeShort(baseHp);
            dos.writeShort(baseMp);
            dos.writeShort(baseAtk);
            dos.writeShort(baseDef);
            dos.writeShort(baseRage);
            dos.writeShort(hp);
            dos.writeShort(mp);
            dos.writeShort(rage);
            dos.writeBoolean(autoLearnEnabled);
        } catch (IOException e) {
        }
    }

    public final int[] equipItem(int slot, UnitStats equipment) {
        // Returns the per-index stat differences, or null when canPayCost(0, …) refuses. The
        // previous item goes back to the party first, so a refused equip leaves the slot empty.
        // The stored id is equipment.width.
        int j;
        int[] statsBefore = refreshStats();
        short previousEquipId = equippedIds[slot];
        if (previousEquipId >= 0) {
            Game.party.addEquip(previousEquipId, 1);
        }
        if (equipment == null) {
            equippedIds[slot] = -1;
        } else if (!canPayCost(0, equipment)) {
            equippedIds[slot] = -1;
            return null;
        } else {
            equippedIds[slot] = equipment.width;
            Game.party.removeEquip(equipment.width, 1);
        }
        // Set counts and flags are rebuilt from scratch over every slot, so unequipping also
        // lowers them.
        swordSetCount = 0;
        shieldSetCount = 0;
        armorSetCount = 0;
        helmSetCount = 0;
        bootSetCount = 0;
        for (int i = 0; i < 16; i++) {
            swordSetFlags[i] = false;
            shieldSetFlags[i] = false;
            armorSetFlags[i] = false;
            helmSetFlags[i] = false;
            bootSetFlags[i] = false;
        }
        for (int i = 0; i < equippedIds.length; i++) {
            // Each slot id is compared with every entry of every group, and only groups 0 to 4 are
            // counted. Each match raises the count and shows shadowSuitText at the new count.
            // Example: two sword-group items show entries 1 then 2 and leave swordSetCount at 2.
            for (int setId = 0; setId < Game.equipGroups.length; setId++) {
                int j2 = 0;
                while (true) {
                    j = j2;
                    if (j >= Game.equipGroups[setId].length) {
                        break;
                    }
                    if (setId == 0) {
                        if (equippedIds[i] == Game.equipGroups[setId][j]) {
                            swordSetCount = (byte) (swordSetCount + 1);
                            MenuRenderer.showMessage(Game.screen, MenuRenderer.shadowSuitText[swordSetCount], 10, 0);
                            swordSetFlags[i] = true;
                        }
                    } else if (setId == 1) {
                        if (equippedIds[i] == Game.equipGroups[setId][j]) {
                            shieldSetCount = (byte) (shieldSetCount + 1);
                            MenuRenderer.showMessage(Game.screen, MenuRenderer.shadowSuitText[shieldSetCount], 10, 0);
                            shieldSetFlags[i] = true;
                        }
                    } else if (setId == 2) {
                        if (equippedIds[i] == Game.equipGroups[setId][j]) {
                            armorSetCount = (byte) (armorSetCount + 1);
                            MenuRenderer.showMessage(Game.screen, MenuRenderer.shadowSuitText[armorSetCount], 10, 0);
                            armorSetFlags[i] = true;
                        }
                    } else if (setId == 3) {
                        if (equippedIds[i] == Game.equipGroups[setId][j]) {
                            helmSetCount = (byte) (helmSetCount + 1);
                            MenuRenderer.showMessage(Game.screen, MenuRenderer.shadowSuitText[helmSetCount], 10, 0);
                            helmSetFlags[i] = true;
                        }
                    } else if (setId == 4 && equippedIds[i] == Game.equipGroups[setId][j]) {
                        bootSetCount = (byte) (bootSetCount + 1);
                        MenuRenderer.showMessage(Game.screen, MenuRenderer.shadowSuitText[bootSetCount], 10, 0);
                        bootSetFlags[i] = true;
                    }
                    j2 = j + 1;
                }
            }
        }
        initStats();
        int[] statsAfter = refreshStats();
        for (int i = 0; i < statsBefore.length; i++) {
            statsAfter[i] = statsAfter[i] - statsBefore[i];
        }
        return statsAfter;
    }

    /** Snapshot of the displayed stats, used to compute differences after changes. */
    private int[] refreshStats() {
        // Nine entries in fixed order. baseDefense fills indices 0 and 6, index 3 is the negated
        // product of magicStat and baseDefenseBonus, and index 7 uses integer division, so
        // baseCritChance 1250 shows as 12.
        return new int[]{
                baseDefense, baseAttack, baseDefenseBonus, -(magicStat * baseDefenseBonus),
                maxHp, maxMp, baseDefense, baseCritChance / 100, baseDodgeChance
        };
    }

    /**
     * Keeps, in abilityCodes order, the type-2 records whose kind appears in kinds, skipping
     * removed (negative) codes. With no match the result is an empty array.
     */
    public final UnitStats[] listItemsMatching(int[] kinds) {
        Vector vector = new Vector();
        for (int slot = 0; slot < abilityCodes.length; slot++) {
            if (abilityCodes[slot] >= 0) {
                UnitStats item = GameData.loadRecord(2, abilityCodes[slot]);
                if (TextUtil.indexOf(item.kind, kinds) >= 0) {
                    vector.addElement(item);
                }
            }
        }
        UnitStats[] result = new UnitStats[vector.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (UnitStats) vector.elementAt(i);
        }
        return result;
    }

    /**
     * Applies five of the eight growth steps that gainExp uses, leaving rageCap, baseDef and
     * baseRage unchanged.
     */
    public final void applyLevelGrowth() {
        hpCap += hpGrowth;
        mpCap += mpGrowth;
        baseHp += defenseGrowth;
        baseMp += agilityGrowth;
        baseAtk += luckGrowth;
    }

    @Override
    public final UnitStats chooseSkill(boolean autoMode) {
        // The learned list is loaded in both modes, but auto mode always returns type-2 record 0.
        UnitStats[] learnedItems = GameData.loadFilteredEntries(abilityCodes);
        return (UnitStats) (autoMode
                ? GameData.loadRecord(2, 0)
                : MenuRenderer.selectItem(learnedItems, this, 2));
    }

    @Override
    public final UnitStats chooseTarget(boolean autoMode) {
        // Candidates are party items of kinds 0, 4 and 5. Auto mode picks one at random when any
        // exist; otherwise, or in manual mode, the player chooses through selectItem.
        UnitStats[] validTargets = Game.party.getItemsMatching(new int[]{0, 4, 5});
        return (UnitStats) (autoMode && validTargets.length > 0
                ? validTargets[TextUtil.randomInRange(0, validTargets.length - 1)]
                : MenuRenderer.selectItem(validTargets, this, 1));
    }

    @Override
    public final void reset() {
        super.reset();
        pendingExp = 0;
    }

    @Override
    public final void setState(int stateId) {
        int shownState = stateId;
        // A dead character always shows state 6. State 0 at the fighter position switches to
        // animation 5 when hp is below a third of maxHp, for example under 100 of 300. All other
        // states keep the sprite's own position.
        if (!alive) {
            shownState = 6;
        }
        switch (shownState) {
            case 0:
                mainSprite.activate(shownState, false, false, true, posX, posY);
                if (hp < maxHp / 3) {
                    mainSprite.activate(5, false, false, true, posX, posY);
                    return;
                }
                return;
            case 9:
            case 10:
                mainSprite.activate(shownState, false, false, true, mainSprite.posX, mainSprite.posY);
                return;
            default:
                mainSprite.activate(shownState, false, false, true, mainSprite.posX, mainSprite.posY);
                return;
        }
    }

    public final void learnSkill(int spellId) {
        // Sets lastFailReason in all three outcomes. A known spell changes nothing. A spell whose
        // frameD equals a learned code replaces it in place, for example {4, 7} plus spell 9 with
        // frameD 7 gives {4, 9}. Otherwise the array grows by one, the message is shown, and width
        // 15 sets Game.bonusFlag.
        UnitStats spell = GameData.loadRecord(2, spellId);
        if (TextUtil.containsShort((short) spellId, abilityCodes)) {
            lastFailReason = "已经领悟" + spell.name;
            return;
        }
        int i = 0;
        while (true) {
            int i2 = i;
            if (i2 < abilityCodes.length) {
                if (abilityCodes[i2] >= 0 && abilityCodes[i2] == spell.frameD) {
                    lastFailReason = spell.name + "等级提升";
                    abilityCodes[i2] = (short) spellId;
                    return;
                }
                i = i2 + 1;
            } else {
                lastFailReason = "习得" + spell.name;
                MenuRenderer.showMessage(Game.screen, lastFailReason, 10, 2);
                if (spell.width == 15) {
                    Game.bonusFlag = true;
                }
                short[] newAbilityCodes = new short[(abilityCodes.length + 1)];
                TextUtil.copyArray(abilityCodes, newAbilityCodes, abilityCodes.length);
                newAbilityCodes[abilityCodes.length] = (short) spellId;
                abilityCodes = newAbilityCodes;
                return;
            }
        }
    }

    public final void removeSkill(int skillIndex) {
        GameData.loadRecord(2, skillIndex);
        // The slot is marked -1 rather than removed, so other indices stay put and the loops that
        // skip negative codes ignore it.
        abilityCodes[skillIndex] = -1;
    }

    public final UnitStats getEquipped(int slot) {
        if (equippedIds[slot] == -1) {
            return null;
        }
        // Equipment records are type 0, while skills are type 2.
        return GameData.loadRecord(0, equippedIds[slot]);
    }

    public final void applyGrowth(int level) {
        // Scales all eight growth steps by level. Example: hpGrowth 12 with level 3 adds 36 to
        // hpCap.
        hpCap += hpGrowth * level;
        mpCap += mpGrowth * level;
        rageCap += attackGrowth * level;
        baseHp += defenseGrowth * level;
        baseMp += agilityGrowth * level;
        baseAtk += luckGrowth * level;
        baseDef += magicGrowth * level;
        baseRage += spiritGrowth * level;
    }

    public final void readSaveData(DataInputStream dis) {
        try {
            equippedIds = new short[dis.readByte()];
            for (int i = 0; i < equippedIds.length; i++) {
                equippedIds[i] = dis.readShort();
            }
            abilityCodes = new short[dis.readByte()];
            for (int i = 0; i < abilityCodes.length; i++) {
                abilityCodes[i] = dis.readShort();
            }
            currentLevel = dis.readByte();
            // The level difference from initialLevel is applied as growth before the saved caps
            // and bases are read.
            applyGrowth(currentLevel - initialLevel);
            exp = dis.readInt();
            bonusSpeed2 = dis.readShort();
            bonusLuck = dis.readShort();
            bonusCritical = dis.readShort();
            bonusHealth = dis.readShort();
            bonusEvasion = dis.readShort();
            bonusAttack = dis.readShort();
            bonusDefense = dis.readShort();
            bonusMagic = dis.readShort();
            hpCap = dis.readShort();
            mpCap = dis.readShort();
            rageCap = dis.readShort();
            baseHp = dis.readShort();
            baseMp = dis.readShort();
            baseAtk = dis.readShort();
            baseDef = dis.readShort();
            baseRage = dis.readShort();
            // initStats and reset run before hp, mp and rage are read, so the saved current values
            // are the ones that remain. A saved hp of 0 marks the character dead.
            initStats();
            reset();
            hp = dis.readShort();
            mp = dis.readShort();
            rage = dis.readShort();
            if (hp == 0) {
                alive = false;
            }
            autoLearnEnabled = dis.readBoolean();
        } catch (IOException e) {
        }
    }

    @Override
    public final boolean canPayCost(int mode, UnitStats item) {
        // Refuses a null item or anything the Fighter check refuses. In mode 1, kind 3 items also
        // need spell.frameK at most currentLevel, and kind 5 items are always refused.
        if (item == null || !super.canPayCost(mode, item)) {
            return false;
        }
        switch (mode) {
            case 1:
                if (item.kind == 3) {
                    UnitStats spell = GameData.loadRecord(2, item.skillId);
                    usableItemCount = 0;
                    for (int i = 0; i < abilityCodes.length; i++) {
                        if (abilityCodes[i] >= 0 && GameData.loadRecord(2, abilityCodes[i]).kind == 2) {
                            usableItemCount = (short) (usableItemCount + 1);
                        }
                    }
                    if (spell.frameK > currentLevel) {
                        lastFailReason = "使用级别不够";
                        return false;
                    }
                } else {
                    if (item.kind == 5) {
                        lastFailReason = "任务道具不可使用";
                        return false;
                    }
                }
                break;
        }
        // A dead character can use only items with flagB, and currentLevel must be at least
        // item.gold.
        if (alive || item.flagB) {
            int levelTooLow = 0;
            if (currentLevel < item.gold) {
                levelTooLow = 1;
            }
            if (levelTooLow != 0) {
                lastFailReason = "使用级别不够";
                return false;
            }
            return true;
        }
        lastFailReason = "角色已经死亡";
        return false;
    }

    @Override
    public final void copyBaseStats() {
        super.copyBaseStats();
        maxHp += bonusAttack;
        maxMp += bonusDefense;
        maxRage += bonusMagic;
        baseAttack += bonusSpeed2;
        baseDefense += bonusLuck;
        baseDefenseBonus += bonusCritical;
        baseDodgeChance += bonusEvasion;
        baseCritChance += bonusHealth;
        // Example: armorStat 50, magicStat 3 and currentLevel 25 give 50 + 75 / 10 = 57 with integer
        // division.
        baseArmor = (short) (armorStat + ((magicStat * currentLevel) / 10));
        // Only non-empty slots and kind-2 learned skills add item bonuses.
        for (int i = 0; i < equippedIds.length; i++) {
            if (equippedIds[i] >= 0) {
                applyItemBonus(GameData.loadRecord(0, equippedIds[i]));
            }
        }
        for (int i = 0; i < abilityCodes.length; i++) {
            if (abilityCodes[i] >= 0) {
                UnitStats spell = GameData.loadRecord(2, abilityCodes[i]);
                if (spell.kind == 2) {
                    applyItemBonus(spell);
                }
            }
        }
        // Set bonuses need exact counts and stack across sets. swordSetCount 3 adds 300 each to
        // baseAttack, baseDefense and maxHp, while counts not listed, such as 1, add nothing.
        if (swordSetCount == 2) {
            baseAttack += 200;
            baseDefense += 200;
        } else if (swordSetCount == 3) {
            baseAttack += 300;
            baseDefense += 300;
            maxHp += 300;
        } else if (swordSetCount == 4) {
            baseAttack += 400;
            baseDefense += 400;
            maxHp += 400;
            baseDodgeChance += 400;
            baseCritChance += 400;
        }
        if (shieldSetCount == 2) {
            baseAttack += 600;
            baseDefense += 600;
        } else if (shieldSetCount == 3) {
            baseAttack += 900;
            baseDefense += 900;
            baseCritChance += 900;
        }
        if (armorSetCount == 2) {
            baseAttack += 200;
            baseDefense += 200;
        } else if (armorSetCount == 3) {
            baseAttack += 300;
            baseDefense += 300;
            maxHp += 600;
        } else if (armorSetCount == 4) {
            baseAttack += 400;
            baseDefense += 400;
            maxHp += 800;
            baseDodgeChance += 400;
            baseCritChance += 400;
            maxMp += 400;
        } else if (armorSetCount == 5) {
            baseAttack += 1250;
            baseDefense += 1250;
            maxHp += 1500;
            baseDodgeChance += 1000;
            baseCritChance += 1000;
            maxMp += 750;
            baseDefenseBonus += 50;
            baseSpeedValue += 5;
        }
        if (helmSetCount == 2) {
            maxHp += 800;
        } else if (helmSetCount == 3) {
            maxHp += 1200;
            baseDefenseBonus += 60;
        }
        if (bootSetCount == 2) {
            maxMp += 400;
        }
    }

    private void applyItemBonus(UnitStats item) {
        // Each stat gets a flat amount, and hp and mp also get a percentage of their cap with
        // integer division. Example: timerA 50, codeI 10 and hpCap 800 add 50 + 80 = 130 to maxHp.
        maxHp += item.timerA + ((item.codeI * hpCap) / 100);
        maxMp += item.timerB + ((item.codeJ * mpCap) / 100);
        maxRage += item.timerC;
        baseAttack += item.timerD;
        baseDefense += item.timerE;
        baseDefenseBonus += item.timerF;
        baseDodgeChance += item.timerG;
        baseCritChance += item.timerH;
        baseSpeedValue += item.tierB + item.lengthA;
    }
}
