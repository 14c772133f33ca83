/*
 * Enemy side of a battle. The constructor stores a team id in version, and loadTeamFile seeks to
 * that team's record through GameData.enemyTeamOffsets, then reads its monster ids.
 */
package com.example.game2;

import java.io.DataInputStream;
import java.io.IOException;

public final class EnemyTeam extends Battle {
   public EnemyTeam(int version) {
      this.version = (short)version;
   }

   @Override
   public final Fighter pickUnit(int index) {
      return null;
   }

   /**
    * values receives the monster ids; units is sized to match but left empty for BattleManager to
    * fill.
    */
   public final void loadTeamFile() {
      DataInputStream in = new DataInputStream(GameView.instance.getResourceAsStream("/EnemyTeam.bin"));

      try {
         in.skipBytes(GameData.enemyTeamOffsets[this.version]);
         this.version = in.readShort();
         this.count = in.readShort();
         this.values = new short[this.count];

         for (int i = 0; i < this.count; i++) {
            this.values[i] = in.readShort();
         }

         this.units = new Monster[this.count];
         in.close();
      } catch (IOException e) {
      }
   }
}
