/*
 * Runs one side of a battle. placeUnits lays out the units and resets the per-battle counters.
 * runTurn then picks actors for three ids in turn and lets each act against an opposing Battle
 * until one side is empty or the fight stops. The selection helpers choose groups from the same
 * units array. load reads header numbers from a stream, and release drops every sprite and unit,
 * leaving units null.
 */
package com.example.game2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 战斗基类 —— 管理战斗中单位的放置、加载、执行
 */
public abstract class Battle {

    // ======= 公共字段 =======
    public Fighter[] units;              // 参战单位数组
    /**
     * Set by load, reset to units.length by updateUnits; a value of zero ends the action loop in
     * runTurn.
     */
    public short count;                  // 单位数量
    /**
     * After a successful load this holds exactly count shorts.
     */
    public short[] values;               // 从数据流读取的数值
    public short version;                // 数据流中的首个数值
    public boolean finished;             // 战斗结束标志
    /**
     * Incremented on every runTurn call, even when finished is already set; placeUnits resets it
     * to zero.
     */
    public int elapsed = 0;              // 已进行回合数
    public int waitTicks = 0;            // 累计等待时间
    public int step = 1;                 // 回合等待步长
    /**
     * Integer mean set by placeUnits, so levels 3, 4 and 6 give 13 / 3 = 4.
     */
    public int averageLevel = 0;         // 各单位 currentLevel 的平均值

    // ======= 阵型排列表 =======
    // 1~5个单位的排列方式 (每项为各单位对应的位置索引)
    private static final byte[][] formations = new byte[][]{
            {1},           // 1个单位
            {0, 2},        // 2个单位
            {0, 1, 2},     // 3个单位
            {0, 2, 3, 4},  // 4个单位
            {0, 1, 2, 3, 4} // 5个单位
    };

    private static int reservedIndex = 0;
    private static int reservedBase = 0;
    private static boolean reservedFlag = false;
    private static final int RESERVED_BASE = reservedBase;

    /**
     * 子类实现: 按给定编号选择行动单位
     */
    public abstract Fighter pickUnit(int headId);

    /**
     * 执行一个完整回合
     * @param opponent 对方战斗
     * @param fromPlayer true=从本方单位中按条件查找行动者, false=由 pickUnit 选择
     */
    public final void runTurn(Battle opponent, boolean fromPlayer) {
        waitTicks += step;
        // The post-decrement test passes for 3, 2, 1 and 0. The menu therefore redraws four times
        // with 80 ms sleeps, about 320 ms in all, and menuSlideStep ends at -2.
        for (MenuRenderer.menuSlideStep = 3; MenuRenderer.menuSlideStep-- >= 0; ) {
            MenuRenderer.drawMenuItems(Game.screen);
            GameView.instance.render();
            Game.sleep(80L);
        }
        waitTicks = 0;
        ++elapsed;
        if (finished) {
            return;
        }

        // Every unit is prepared with startBattle before any actor is chosen.
        for (int i = 0; i < units.length; ++i) {
            units[i].startBattle();
        }

        // Ids are tried in this order; index advances only when no actor is found for the current
        // id, so one id can yield several actors in a row.
        int[] headIds = {22, 18, 2};
        int index = 0;
        boolean done = false;
        // The loop stops on a result of 2, when this side finishes without BattleManager flag 4,
        // when all three ids are used up, or when this side's count or the opponent's alive count
        // is zero.
        while (!done && index < 3) {
            Fighter actor;
            if (fromPlayer) {
                int headId = headIds[index];
                actor = null;
                for (int j = 0; j < units.length; ++j) {
                    // A unit is eligible unless both skippedTurn and turnStarted are set, and it
                    // must pass canAct for the id; the first eligible unit in array order acts.
                    if ((!units[j].skippedTurn || !units[j].turnStarted) && units[j].canAct(headId)) {
                        actor = units[j];
                        break;
                    }
                }
            } else {
                actor = this.pickUnit(headIds[index]);
            }

            if (actor != null) {
                actor.acted = false;
                // 行动期间将单位向前移动 4 像素
                if (actor.posX < 120) {
                    actor.mainSprite.posX += 4;
                } else {
                    actor.mainSprite.posX -= 4;
                }
                int result = actor.takeTurn(this, opponent, fromPlayer);

                if (actor.posX < 120) {
                    actor.mainSprite.posX -= 4;
                } else {
                    actor.mainSprite.posX += 4;
                }
                if (this.finished && (BattleManager.flags & 4) == 0) {
                    done = true;
                }
                if (2 == result) {
                    done = true;
                }
            } else {
                if (index < 3) {
                    ++index;
                }
                // Once the player side has no actor for an id, every later id is filled by
                // pickUnit.
                fromPlayer = false;
            }

            if (this.count != 0 && opponent.countActive() != 0) {
                continue;
            }
            done = true;
        }

        // Reached on every exit from the loop, but not after the early return taken when finished
        // is set.
        BattleManager.instance.checkBattleEnd();
    }

    /**
     * 从流加载战斗数据
     */
    public void load(DataInputStream in) {
        try {
            // Stream layout is a big-endian short version, a short count, then count shorts; the
            // shorts 1, 2, 10, 20 give version 1, count 2 and values {10, 20}.
            version = in.readShort();
            count = in.readShort();
            values = new short[count];
            for (int i = 0; i < count; i++) {
                values[i] = in.readShort();
            }
        } catch (IOException e) {
        }
    }

    /**
     * 战斗开始时放置单位到指定位置
     */
    public void placeUnits(int[][] positions) {
        finished = false;
        waitTicks = 0;
        elapsed = 0;

        // units must hold 1 to 5 entries or this lookup throws; each arrangement entry is a row of
        // positions, so positions needs two rows for one unit and five rows for four or five
        // units.
        byte[] arrangement = formations[units.length - 1];
        for (int i = 0; i < units.length; i++) {
            int posIdx = arrangement[i];
            units[i].setState(0);
            units[i].mainSprite.posX = positions[posIdx][0];
            units[i].mainSprite.posY = positions[posIdx][1];
            units[i].posX = (short) units[i].mainSprite.posX;
            units[i].posY = (short) units[i].mainSprite.posY;
            units[i].shadowSprite.posX = units[i].posX;
            // The shadow sits sizeHeight above the foot position, while the body shares it.
            units[i].shadowSprite.posY = units[i].posY - units[i].sizeHeight;
            units[i].bodySprite.posX = units[i].posX;
            units[i].bodySprite.posY = units[i].posY;

            if (units[i].hasTarget) {
                units[i].mainSprite.flipX = true;
            }
            // Units placed right of x 120 have their body drawn mirrored.
            if (units[i].posX > 120) {
                units[i].bodySprite.flipX = true;
            }
        }

        // 计算平均怒气
        int totalLevel = 0;
        for (int i = 0; i < units.length; i++) {
            totalLevel += units[i].currentLevel;
        }
        averageLevel = totalLevel / units.length;
    }

    /**
     * 收集可行动单位并交由 MenuRenderer 选择
     * @param actionMask 行动条件掩码
     * @param exclude 排除的单位
     * @param maxCount 最大选择数量
     * @return 选择的单位数组
     */
    public final Fighter[] selectUnits(int actionMask, Fighter exclude, int maxCount) {
        // 收集所有符合条件的单位
        Vector candidates = new Vector(5);
        for (int i = 0; i < units.length; i++) {
            // Candidates keep the order of the units array.
            if (units[i].canAct(actionMask) && units[i] != exclude) {
                candidates.addElement(units[i]);
            }
        }

        Fighter[] candidateArr = new Fighter[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) {
            candidateArr[i] = (Fighter) candidates.elementAt(i);
        }

        // When no unit qualifies, an empty array is still handed to the menu.
        return MenuRenderer.pickUnits(candidateArr, maxCount, true);
    }

    /**
     * 从符合条件的单位中随机选取连续的一段
     * @param actionMask 行动条件掩码
     * @param exclude 排除的单位
     * @param maxCount 最大选择数量
     * @return 随机选中的单位数组
     */
    public final Fighter[] pickRandomUnits(int actionMask, Fighter exclude, int maxCount) {
        Vector candidates = new Vector();
        for (int i = 0; i < units.length; i++) {
            if (units[i] != exclude && units[i].canAct(actionMask)) {
                candidates.addElement(units[i]);
            }
        }

        // The result is a contiguous run of candidates: with 5 candidates and maxCount 2 the start
        // comes from randomInRange(0, 3), and a start of 1 yields candidates 1 and 2; with no
        // candidates both bounds are 0 and the array is empty.
        int actualCount = Math.min(maxCount, candidates.size());
        int startIdx = TextUtil.randomInRange(0, candidates.size() - actualCount);
        Fighter[] selected = new Fighter[actualCount];
        for (int i = 0; i < actualCount; i++) {
            selected[i] = (Fighter) candidates.elementAt(startIdx + i);
        }
        return selected;
    }

    /**
     * 释放所有单位资源
     */
    public final void release() {
        // Afterwards units is null, so placeUnits, countActive and the other loops over units
        // cannot run until units is assigned again.
        for (int i = 0; i < units.length; i++) {
            units[i].mainSprite.release();
            units[i].bodySprite.release();
            units[i].shadowSprite.release();
            units[i].mainSprite = null;
            units[i].bodySprite = null;
            units[i].shadowSprite = null;
            units[i] = null;
        }
        units = null;
    }

    /**
     * 统计存活单位数
     */
    public final short countActive() {
        short alive = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].alive) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * 更新所有单位状态
     */
    public final void updateUnits() {
        // With no battle units the party members are reset instead; otherwise count is restored to
        // the full unit number.
        if (units == null) {
            // 更新队伍中的所有成员
            for (int i = 0; i < Game.party.memberCount; i++) {
                Game.party.members[i].reset();
            }
        } else {
            // 更新战斗中的所有单位
            for (int i = 0; i < units.length; i++) {
                units[i].reset();
            }
            count = (short) units.length;
        }
    }

    /**
     * 击倒所有存活单位
     */
    public final void retreatUnits() {
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                if (units[i].alive) {
                    // Subtracting 999999999 drains the unit's hp, and each unit that was alive is
                    // then passed through onAttacked with Game.party.
                    units[i].addHp(-999999999); // 致命伤害
                    Battle battle = BattleManager.instance.enemyTeam;
                    units[i].onAttacked(Game.party, null);
                }
            }
        }
    }
}
