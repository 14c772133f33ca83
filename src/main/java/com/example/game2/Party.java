/*
 * Holds the party roster, gold and two parallel id/count inventories (items and equipment), and
 * turns battle results into rewards. During a battle, placeUnits clears the reward accumulators.
 * Each defeated enemy is then fed to applyEnemyReward, which rolls drops and adds gold and pending
 * experience. grantBattleRewards shows the totals, applies the experience and moves the drops into
 * the inventory through addItem and addEquip. Party members sit in the first memberCount slots of
 * members with other characters after them, and saveParty and loadParty share one field order.
 */
package com.example.game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Party extends Battle {
	/**
	 * Slots 0 to memberCount-1 are the party; later slots hold characters outside it, which
	 * joinParty and removeMember move across that boundary.
	 */
	public PlayerCharacter[] members; //队伍成员
  public int memberCount;//玩家队伍实际人数
  public int money; // 金钱
  /**
   * itemIds and itemCounts are parallel: the count at index j belongs to the id at index j, and
   * every add or remove rebuilds both to the same length.
   */
  public short[] itemIds; //物品
  public short[] itemCounts;//物品数量
  /**
   * equipIds and equipCounts follow the same parallel-array rule as the item arrays.
   */
  public short[] equipIds;//装备列表
  public short[] equipCounts;//装备数量
    public short encounterStage;
	public short goldStock;
	public short expStock;
	/**
	 * Accumulated by applyEnemyReward over one battle and paid out by grantBattleRewards;
	 * placeUnits resets it to 0.
	 */
	public short battleGold; // 战斗获得的金钱
	/**
	 * Both drop lists hold one id per dropped unit, duplicates included; placeUnits sets them to
	 * null and the reward methods turn null into an empty array.
	 */
	public short[] droppedItems; // 战斗获得的物品
	public short[] droppedEquips;	// 战斗获得的装备
	public Party() {
		money = 0;
	}
	/**
	 * 获取出战成员，exp 为真时只取能获得经验的成员
	 */
    private PlayerCharacter[] getActiveMembers(boolean exp) {
        // Walks the first memberCount slots of Game.party.members and keeps active ones, plus,
        // when exp is true, only those also alive; slot order is kept.
        Vector members = new Vector(4);
        for (int i = 0; i < memberCount; i++) if (Game.party.members[i].active && (!exp || Game.party.members[i].alive)) members.addElement(Game.party.members[i]);
        PlayerCharacter[] result = new PlayerCharacter[members.size()];
        for (int i = 0; i < result.length; i++) result[i] = (PlayerCharacter) members.elementAt(i);
        // Side effect: the inherited count is set to the number returned, so refreshFighters
        // leaves count matching units.
        this.count = (short) result.length;
        return result;
    }

    /**
	 * 获取某种装备或者物品库存数量（isItem 为假时返回距上限 9999 的剩余数量）
	 */
	public final int getItemCount(int i, int type, boolean isItem) {
		// Type 1 searches items and type 0 equipment; any other type, or an id not held, leaves
		// cnt at 0, so with isItem false the result is 9999. Example: an id held 9990 times gives
		// 9 of room.
		int cnt = 0;
		switch (type) {
		case 1:// Item
			for (int j = 0; j < itemIds.length; j++){
				if (i == itemIds[j]) {
					cnt = itemCounts[j]; break;
				}
			}		break;
		case 0:// Equip
			for (int j = 0; j < equipIds.length; j++) {
				if (i == equipIds[j]) {
					cnt = equipCounts[j];break;
				}
			}
		}
		int maxCnt = 9999;
		return isItem ? cnt : maxCnt - cnt;
	}
	@Override
	public final Fighter pickUnit(int bitFlag) {
		// Candidates are units that have not skipped their turn and pass canAct for bitFlag, kept
		// in units order.
		Vector cand = new Vector(4);
		for (int i = 0; i < units.length; i++) {
			if (!units[i].skippedTurn && units[i].canAct(bitFlag)) {
				cand.addElement(units[i]);
			}
		}
		Fighter[] pickList = new Fighter[cand.size()];
		for (int i = 0; i < cand.size(); i++)  pickList[i] = (Fighter) cand.elementAt(i);
		// With no candidates no menu is shown; null also comes back when the picker returns null
		// or an empty array, otherwise the first chosen unit.
		if (cand.size() > 0) {
			MenuRenderer.setTitle("选择出手人物");
			pickList = MenuRenderer.pickUnits(pickList, 1, false);
			if (pickList != null) return (pickList.length > 0 ? pickList[0] : null);
		}
		return null;
	}
	/**
	 * 设置队伍战斗胜利后奖励
	 */
	public final void grantBattleRewards() {
		// Null drop lists, left by placeUnits when no enemy reward was applied, become empty so
		// the counting below has arrays to read.
		if (droppedEquips == null) droppedEquips = new short[0];
    if (droppedItems == null) droppedItems = new short[0];
    PlayerCharacter[] earners = getActiveMembers(true);
    StringBuffer sbExp = new StringBuffer();
    for (int i = 0; i < earners.length; i++) {
      // pendingExp holds the experience gathered by applyEnemyReward during this battle.
      sbExp.append(earners[i].name).append("获得:").append(earners[i].pendingExp).append('|');
    }
		// The experience summary is shown only while Game.heroes[0] is below level 99, but the
		// experience below is granted either way.
		if(Game.heroes[0].level < 99)MenuRenderer.showPagedDialog(Game.screen, "战斗获得经验", sbExp.toString());
		MenuRenderer.advanceFrames(1);
		// pendingExp is cleared after being granted, so a second call in the same battle grants
		// nothing more.
		for (int i = 0; i < earners.length; i++) {
      earners[i].gainExp(earners[i].pendingExp);
      earners[i].pendingExp = 0;
		}
		StringBuffer s = new StringBuffer();
		// A negative total is replaced by 1 so gold is still paid; the level penalty or the short
		// cast in applyEnemyReward can produce one. Exactly 0 adds nothing and no gold line.
		if(battleGold < 0) battleGold = 1;
		if (this.battleGold > 0) {
      money += battleGold;
      s.append("获得金:").append(battleGold).append('|');
		}

		// count[j] ends as the number of entries in sorted equal to tmp[j]; each distinct id then
		// gets one dialog line and one addEquip call for that whole quantity.
		short[] sorted = TextUtil.sortedUnique(droppedEquips, false);
		short[] tmp = TextUtil.sortedUnique(droppedEquips, true);
		short[] count = new short[tmp.length];
		for (int i = 0; i < sorted.length; i++) {
			for (int j = 0; j < tmp.length; j++) {
				if (sorted[i] == tmp[j]) count[j]++;
			}
		}
    for (int i = 0; i < tmp.length; i++) {
			// Equipment names come from column 0 of GameData.tableAStrings, indexed by the
			// equipment id.
			s.append("获得:").append(GameData.tableAStrings[tmp[i]][0]).append('X').append(count[i]).append('|');
			addEquip(tmp[i], count[i]);
		}

		// Items repeat the same counting, named from GameData.tableBStrings and stored through
		// addItem.
		sorted = TextUtil.sortedUnique(droppedItems, false);
		tmp = TextUtil.sortedUnique(droppedItems, true);
		count = new short[tmp.length];
		for (int i = 0; i < sorted.length; i++) {
			for (int j = 0; j < tmp.length; j++) {
				if (sorted[i] == tmp[j]) count[j]++;
			}
		}
    for (int i = 0; i < tmp.length; i++) {
			s.append("获得:").append(GameData.tableBStrings[tmp[i]][0]).append('X').append(count[i]).append('|');
			addItem(tmp[i], count[i]);
		}

		// The reward dialog is skipped when there was neither gold nor any drop.
		if (s.length() > 0) MenuRenderer.showPagedDialog(Game.screen, "战斗奖励", s.toString());
	}

	/**
	 * 增加物品
	 */
	public final void addItem(int i, int count) {
		// Ids above 28 are stored as 28, and counts of zero or less are ignored.
		if (i > 28) i = 28;
		if (count > 0) {
			int j = 0;
			for (j = 0; j < itemIds.length; j++) {
				if (i == itemIds[j]) {
					// An existing entry grows in place and is clamped to 0..9999.
					itemCounts[j] = (short) (itemCounts[j] + count);
          itemCounts[j] = (short) TextUtil.clamp(itemCounts[j], 0, 9999);
					break;
				}
			}
			// Reaching the end of the loop means the id is new: both arrays are rebuilt one longer
			// with the entry appended, so earlier entries keep their order.
			if (j == itemIds.length) {
				short[] newIds = new short[itemIds.length + 1];
				short[] newCounts = new short[newIds.length];
				TextUtil.copyArray(itemCounts, newCounts, itemCounts.length);
				newCounts[newIds.length - 1] = (short) count;
        newCounts[newIds.length - 1] = (short) TextUtil.clamp(newCounts[newIds.length - 1], 0, 9999);
				TextUtil.copyArray(itemIds, newIds, itemIds.length);
				newIds[newIds.length - 1] = (short) i;
				itemIds = newIds;
				itemCounts = newCounts;
			}
		}
	}
	public final void applyEnemyReward(Monster enemy, PlayerCharacter playerActor) {
		if (droppedItems == null) droppedItems = new short[0];
		// tmp is sized for the case where every roll succeeds; n counts successes and droppedItems
		// is then cut to the old length plus n. An entry of enemy.buffSkills drops when
		// TextUtil.randomUpTo(99) returns less than the debuffSkills value at the same index.
		short[] tmp = new short[droppedItems.length + enemy.buffSkills.length];
		TextUtil.copyArray(droppedItems, tmp, droppedItems.length);
		int n = 0;
		for (int i = 0; i < enemy.buffSkills.length; i++) {
			if (TextUtil.randomUpTo(99) < enemy.debuffSkills[i]) {
				tmp[droppedItems.length + n] = (short) enemy.buffSkills[i];
				n = (short) (n + 1);
			}
		}
		droppedItems = new short[droppedItems.length + n];
		TextUtil.copyArray(tmp, droppedItems, droppedItems.length);
    if (droppedEquips == null) droppedEquips = new short[0];
		// Equipment drops work the same way, taking ids from enemy.itemDrops with the stealItems
		// value at the same index as the threshold.
		tmp = new short[droppedEquips.length + enemy.itemDrops.length];
		TextUtil.copyArray(droppedEquips, tmp, droppedEquips.length);
		n = 0;
		for (int i = 0; i < enemy.itemDrops.length; i++) {
			if (TextUtil.randomUpTo(99) < enemy.stealItems[i]) {
				tmp[droppedEquips.length + n] = (short) enemy.itemDrops[i];
				n = (short) (n + 1);
			}
		}
		droppedEquips = new short[droppedEquips.length + n];
		TextUtil.copyArray(tmp, droppedEquips, droppedEquips.length);
		int granted = enemy.rewardExp;
    // Each level that averageLevel exceeds the enemy level removes levelPenaltyPercent of the
    // reward. For example, 100 with a gap of 3 at 10 gives 100 - 30 = 70. Large gaps make it
    // negative.
    if (averageLevel > enemy.level) granted -= enemy.rewardExp * (averageLevel - enemy.level) * Game.levelPenaltyPercent / 100;

    // Gold is the penalised rewardExp times Game.goldRate, added into the short battleGold, so a
    // large sum wraps.
    this.battleGold = (short) (this.battleGold + granted * Game.goldRate);
    PlayerCharacter[] earners = getActiveMembers(true);
    // Experience uses enemy.exp times Game.expRate with no level penalty. Example: exp 50 and
    // expRate 2 give 100; with actorSharePercent 20 the acting character first gets 20, and the
    // remaining 80 over four earners gives 20 each, with integer division dropping any remainder.
    granted = enemy.exp * Game.expRate;
    if (playerActor != null) {
      int share = Game.actorSharePercent * granted / 100;
      playerActor.pendingExp += share;
      granted -= share;
    }
    granted /= earners.length;
    for (int k = 0; k < earners.length; k++) {
      earners[k].pendingExp += granted;
    }
	}
	
	@Override
	public final void load(DataInputStream dis) {
		// After the inherited fields, one short and four length-prefixed short arrays are passed
		// over, each by reading a count and skipping count*2 bytes. The inventory then comes from
		// the Game initial arrays and the party is set to one member.
		super.load(dis);
    try {
      dis.readShort();
      dis.skip(dis.readShort() * 2);
      dis.skip(dis.readShort() * 2);
      itemIds = Game.initialItemIds;
      itemCounts = Game.initialItemCounts;
      dis.skip(dis.readShort() * 2);
      dis.skip(dis.readShort() * 2);
      equipIds = Game.initialEquipIds;
      equipCounts = Game.initialEquipCounts;
      this.memberCount = 1;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
	public final void saveParty(DataOutputStream dos) {
		try {
			// Layout: the item count, then id/count pairs; the equipment count, then pairs; money
			// as an int; memberCount as a byte; one typeId byte per members slot (all slots, not
			// only the party); then each member's own save data. loadParty reads this same order,
			// and an IOException is dropped.
			dos.writeShort(itemIds.length);
			for (int i = 0; i < itemIds.length; i++) {
				dos.writeShort(itemIds[i]);
				dos.writeShort(itemCounts[i]);
			}
			dos.writeShort(equipIds.length);
			for (int i = 0; i < equipIds.length; i++) {
				dos.writeShort(equipIds[i]);
				dos.writeShort(equipCounts[i]);
			}
			dos.writeInt(money);
			dos.writeByte(memberCount);
			for (int i = 0; i < members.length; i++) {
        dos.writeByte(members[i].typeId);
			}
			for (int i = 0; i < members.length; i++) {
        members[i].writeSaveData(dos);
			}
		}
		catch (IOException e) {}
	}
	public final void removeMember(short charID) {
    int ind;
    // Only party slots are searched by typeId; an id not in the party changes nothing.
    for (ind = 0; ind < memberCount; ind++) {
      if (members[ind].typeId == charID) break;
    }
    if (ind >= memberCount) ind = -1;
		if (ind >= 0) {
      PlayerCharacter fighter = members[ind];
			// Later characters shift down one slot and the removed one lands just after the new
			// party range. Example: four slots A B C D with memberCount 3, removing B gives A C D
			// B with memberCount 2; with memberCount 4, removing A gives B C D A.
			for (int i = ind; i < memberCount; i++) {
        if (i != members.length - 1) {
          members[i] = members[i + 1];
        }
			}
        members[Math.min(memberCount, members.length - 1)] = fighter;
			memberCount = memberCount - 1;
		}
	}

	/**
	 * 重置本场战斗累计的奖励
	 */
	@Override
	public final void placeUnits(int[][] layout) {
    super.placeUnits(layout);
		battleGold = 0;
		droppedItems = null;
		droppedEquips = null;
	}
	public final UnitStats[] getEquipsById(int[] array) {
		Vector itemDefs = new Vector();
    // Loads the record of every held equipment id (type 0), writes its stock into lengthB and
    // keeps those whose frameC appears in array, in equipIds order.
    for (int i = 0; i < equipIds.length; i++) {
			UnitStats itemDef = GameData.loadRecord(0, equipIds[i]);
			itemDef.lengthB = equipCounts[i];
      for (int j = 0; j < array.length; j++) {
				if (array[j] == itemDef.frameC) {
					itemDefs.addElement(itemDef);
					break;
				}
			}
		}
    UnitStats[] result;
    result = new UnitStats[itemDefs.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (UnitStats) itemDefs.elementAt(i);
		}
		return result;
	}

	public final void refreshFighters() {
		// Battle units become the active members whether alive or not.
		units = getActiveMembers(false);
	}
	public final void joinParty(int charID) {
        // A character already in the party is left as is.
        for (int i = 0; i < memberCount; i++) if (members[i].typeId == charID) return;
		if (charID != members[memberCount].typeId) {
			int index;
			// Searches the slots after the party for charID; if none matches, charID itself is
			// used as the slot index. The character found is swapped into slot memberCount, which
			// must be below members.length.
			for (index = memberCount; index < members.length && charID != members[index].typeId; index++) ;
			if (index >= members.length) index = charID;
			PlayerCharacter fighter = members[memberCount];
      members[memberCount] = members[index];
      members[index] = fighter;
		}
		memberCount++;
		// The newcomer is marked active only while fewer than four characters in the enlarged
		// party range are active, judged by the flags as they stand before this line.
		if (getActiveMembers(false).length < 4) Game.heroes[charID].active = true;
		else Game.heroes[charID].active = false;
	}
	public final void removeItem(int itemId, int quantity) {
		for (int i = 0; i < itemIds.length; i++) {
			if (itemId == itemIds[i]) {
				// quantity is the amount removed. At zero or below, the entry is shifted out and
				// both arrays shrink by one. An unknown id changes nothing.
				itemCounts[i] = (short) (itemCounts[i] - quantity);

				int j = i;
				if (itemCounts[i] <= 0) {
					for (i = j; i < itemIds.length - 1; i++) {
            itemIds[i] = itemIds[i+1];
            itemCounts[i] = itemCounts[i+1];
					}
					short[] newIds = new short[itemIds.length - 1];
					short[] newCounts = new short[newIds.length];
					TextUtil.copyArray(itemCounts, newCounts, newCounts.length);
					TextUtil.copyArray(itemIds, newIds, newIds.length);
					itemCounts = newCounts;
					itemIds = newIds;
				}
				return;
			}
		}
	}

  public final void loadParty(DataInputStream dis) {
    try {
      // Reads the layout written by saveParty. The roster is rebuilt as four slots, each taken
      // from Game.heroes by its stored typeId and then filled by readSaveData. A failed read is
      // dropped, leaving fields partly loaded.
      itemIds = new short[dis.readShort()];
      itemCounts = new short[itemIds.length];
      for (int i = 0; i < itemIds.length; i++) {
        itemIds[i] = dis.readShort();
        itemCounts[i] = dis.readShort();
      }
      equipIds = new short[dis.readShort()];
      equipCounts = new short[equipIds.length];
      for (int i = 0; i < equipIds.length; i++) {
        equipIds[i] = dis.readShort();
        equipCounts[i] = dis.readShort();
      }
      money = dis.readInt();
      memberCount = dis.readByte();
      short[] active = new short[4];
      for (int i = 0; i < active.length; i++) {
        active[i] = dis.readByte();
      }
      members = new PlayerCharacter[4];
      for (int i = 0; i < members.length; i++) {
        members[i] = Game.heroes[active[i]];
        members[i].readSaveData(dis);
      }
    } catch (IOException e) {
    }
  }
	//得到id代表的的装备信息
	public final UnitStats[] getEquipsMatching(int[] array) {
		Vector itemDefs = new Vector();
        // Same filter as getEquipsById: held equipment whose frameC is in array, with lengthB set
        // to its stock.
        for (int i = 0; i < equipIds.length; i++) {
			UnitStats itemDef = GameData.loadRecord(0, equipIds[i]);
			itemDef.lengthB = equipCounts[i];
            for (int j = 0; j < array.length; j++) {
				if (array[j] == itemDef.frameC) {
					itemDefs.addElement(itemDef);
					break;
				}
			}
		}

        UnitStats[] result = new UnitStats[itemDefs.size()];
        for (int i = 0; i < result.length; i++) {
			result[i] = (UnitStats) itemDefs.elementAt(i);
		}
		return result;
	}
	/**
	 * 增加装备
	 */
	public final void addEquip(int equipId, int quantity) {
		// Unlike addItem, ids are not capped; a negative id or a quantity of zero or less is
		// ignored, existing counts grow with the 0..9999 clamp, and new ids are appended.
		if (quantity > 0 && equipId >= 0) {
			int j = 0;
            for (j = 0; j < equipIds.length; j++) {
				if (equipId == equipIds[j]) {
					equipCounts[j] = (short) (equipCounts[j] + quantity);
                    equipCounts[j] = (short) TextUtil.clamp(equipCounts[j], 0, 9999);
					break;
				}
			}
            if (j == equipIds.length) {
                short[] newIds = new short[equipIds.length + 1];
				short[] newCounts = new short[newIds.length];
                TextUtil.copyArray(equipCounts, newCounts, equipCounts.length);
				newCounts[newIds.length - 1] = (short) quantity;
                newCounts[newIds.length - 1] = (short) TextUtil.clamp(newCounts[newIds.length - 1], 0, 9999);
                TextUtil.copyArray(equipIds, newIds, equipIds.length);
				newIds[newIds.length - 1] = (short) equipId;
                equipIds = newIds;
				equipCounts = newCounts;
			}
		}
	}
	public final UnitStats[] getUsableItems(int[] kinds) {
		Vector itemDefs = new Vector();
		// Keeps held items (record type 1) whose kind is in kinds and whose rank is 0, each with
		// lengthB set to its stock.
		for (int i = 0; i < itemIds.length; i++) {
			UnitStats itemDef = GameData.loadRecord(1, itemIds[i]);
			itemDef.lengthB = itemCounts[i];
			if (TextUtil.indexOf(itemDef.kind, kinds) >= 0 && itemDef.rank == 0) itemDefs.addElement(itemDef);
		}
		UnitStats[] result = new UnitStats[itemDefs.size()];
		for (int i = 0; i < result.length; i++) result[i] = (UnitStats) itemDefs.elementAt(i);
		return result;
	}
	public final void removeEquip(int equipId, int quantity) {
		for (int i = 0; i < equipIds.length; i++) {
			if (equipId == equipIds[i]) {
				// Mirrors removeItem: the count drops by quantity, and at zero or below the entry
				// is shifted out and both arrays shrink by one; an unknown id changes nothing.
				equipCounts[i] = (short) (equipCounts[i] - quantity);
				int j = i;
				if (equipCounts[i] <= 0) {
					for (i = j; i < equipIds.length - 1; i++) {
						equipIds[i] = equipIds[i + 1];
						equipCounts[i] = equipCounts[i + 1];
					}
					short[] newIds = new short[equipIds.length - 1];
					short[] newCounts = new short[newIds.length];
					TextUtil.copyArray(equipCounts, newCounts, newCounts.length);
					TextUtil.copyArray(equipIds, newIds, newIds.length);
					equipCounts = newCounts;
					equipIds = newIds;
				}
				return;
			}
		}
	}
	public final UnitStats[] getItemsMatching(int[] kinds) {
		Vector itemDefs = new Vector();
		// Like getUsableItems but without the rank check.
		for (int i = 0; i < itemIds.length; i++) {
			UnitStats itemDef = GameData.loadRecord(1, itemIds[i]);
			itemDef.lengthB = itemCounts[i];
			if (TextUtil.indexOf(itemDef.kind, kinds) >= 0) itemDefs.addElement(itemDef);
		}
		UnitStats[] result = new UnitStats[itemDefs.size()];
		for (int i = 0; i < result.length; i++) result[i] = (UnitStats) itemDefs.elementAt(i);
		return result;
	}

	/**
	 * type 0 means equipment and 1 means items, looked up by id. The result is 0 when the
	 * id is absent or the type is unknown.
	 */
	public final int getStock(int type, int id) {
    int stock = 0;
		if (type == 0) {
			for (int i = 0; i < equipIds.length; i++) {
				if (equipIds[i] == id) {
          stock = equipCounts[i];
					break;
				}
			}
		} else if (type == 1) {
			for (int i = 0; i < itemIds.length; i++) {
				if (itemIds[i] == id) {
          stock = itemCounts[i];
					break;
				}
			}
		}
    return stock;
	}
}
