/*
 * Holds three record tables read from a binary stream and turns single rows into UnitStats.
 * readTable parses each row into eight parallel per-type arrays in the shared loaded* fields, then
 * publishes them as table A, B or C for ids 0, 1 and 2. loadRecord points the cur* fields at one
 * row of a table and calls buildRecord, which copies fixed positions of those arrays into a
 * UnitStats according to the table and the row's kind byte. For table 0 the description is also
 * rebuilt as a stat summary. Each call overwrites the shared cur* fields, so a record must be
 * built before the next row is selected.
 */
package com.example.game2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameData {
   /**
    * The row chosen by the last loadRecord call, one field per value type; buildRecord reads only
    * these.
    */
   public static short[] curShorts = null;
   public static int[] curInts = null;
   public static boolean[] curFlags = null;
   public static short[][] curShortRows = null;
   public static byte[] curBytes = null;
   public static String[] curStrings = null;
   public static byte[][] curByteRows = null;
   public static byte[] curExtraBytes = null;
   /**
    * tableBCount holds the row count of table 1, not a count for the current row.
    */
   public static int tableBCount = 0;
   /**
    * Table 1 storage, with one array per row indexed by row number, filled by readTable with table
    * id 1.
    */
   public static short[][] tableBShorts = null;
   public static int[][] tableBInts = null;
   public static boolean[][] tableBFlags = null;
   public static short[][][] tableBShortCubes = null;
   public static byte[][] tableBBytes = null;
   public static String[][] tableBStrings = null;
   public static byte[][][] tableBByteCubes = null;
   public static byte[][] tableBExtraBytes = null;
   public static byte[][] extraByteRows = null;
   /**
    * Row count of table 0 as read by readTable; tableCCount does the same for table 2.
    */
   public static int tableACount = 0;
   /**
    * Table 0 storage, in the same per-row layout as table 1.
    */
   public static short[][] tableAShorts = null;
   public static int[][] tableAInts = null;
   public static boolean[][] tableAFlags = null;
   public static short[][][] tableAShortCubes = null;
   public static byte[][] tableABytes = null;
   public static String[][] tableAStrings = null;
   public static byte[][][] tableAByteCubes = null;
   public static byte[][] tableAExtraBytes = null;
   public static int tableCCount = 0;
   /**
    * Table 2 storage, read by loadFilteredEntries.
    */
   public static short[][] tableCShorts = null;
   public static int[][] tableCInts = null;
   public static boolean[][] tableCFlags = null;
   public static short[][][] tableCShortCubes = null;
   public static byte[][] tableCBytes = null;
   public static String[][] tableCStrings = null;
   public static byte[][][] tableCByteCubes = null;
   public static byte[][] tableCExtraBytes = null;
   public static String[][] extraStrings = null;
   public static byte[] extraBytes = null;
   /**
    * Scratch arrays that readTable fills before assigning them to one table. After a read they
    * refer to that table's arrays.
    */
   public static short[][] loadedShorts = null;
   public static int[][] loadedInts = null;
   public static boolean[][] loadedFlags = null;
   public static short[][][] loadedShortCubes = null;
   public static byte[][] loadedBytes = null;
   public static String[][] loadedStrings = null;
   public static byte[][][] loadedByteCubes = null;
   public static byte[][] loadedExtraBytes = null;
   /**
    * Set to 1 for each row, which reserves slot 0 of each byte row for the kind byte.
    */
   private static int rowBase = 0;
   /**
    * Byte offset of each team's record in the team file, indexed by team id; EnemyTeam skips this
    * many bytes before reading.
    */
   public static final int[] enemyTeamOffsets = new int[]{2, 12, 20, 28, 36, 48, 58, 70, 82, 94, 104, 116, 128, 140, 154, 164, 170, 182, 194, 204, 216, 226, 240, 252, 266, 278, 292, 302, 314, 326, 338, 344, 356, 370, 384, 394, 406, 420, 430, 442, 454, 464, 476, 484, 492, 500, 514, 524, 534, 546, 558, 570, 582, 592, 604, 614, 628, 640, 652, 658, 672, 684, 696, 710, 722, 732, 744, 754, 766, 776, 788, 802, 810, 824, 834, 846, 858, 868, 882, 894, 900, 908, 914, 920, 926, 932, 938, 946, 956, 968, 978};

   /**
    * Selects row index of the given table into the cur* fields, then builds a UnitStats using that
    * row's first byte as its kind. A table outside 0 to 2 leaves the previous row selected.
    */
   public static UnitStats loadRecord(int table, int index) {
      switch (table) {
         case 0:
            curShorts = tableAShorts[index];
            curInts = tableAInts[index];
            curFlags = tableAFlags[index];
            curShortRows = tableAShortCubes[index];
            curBytes = tableABytes[index];
            curStrings = tableAStrings[index];
            curByteRows = tableAByteCubes[index];
            curExtraBytes = tableAExtraBytes[index];
            break;
         case 1:
            curShorts = tableBShorts[index];
            curInts = tableBInts[index];
            curFlags = tableBFlags[index];
            curShortRows = tableBShortCubes[index];
            curBytes = tableBBytes[index];
            curStrings = tableBStrings[index];
            curByteRows = tableBByteCubes[index];
            curExtraBytes = tableBExtraBytes[index];
            break;
         case 2:
            curShorts = tableCShorts[index];
            curInts = tableCInts[index];
            curFlags = tableCFlags[index];
            curShortRows = tableCShortCubes[index];
            curBytes = tableCBytes[index];
            curStrings = tableCStrings[index];
            curByteRows = tableCByteCubes[index];
            curExtraBytes = tableCExtraBytes[index];
      }

      UnitStats record;
      if (table == 0) {
         record = buildRecord(table, curBytes[0]);
         // summary line of the record's non-zero stats
         StringBuffer buffer = new StringBuffer();
         // An existing description is kept as a prefix followed by a bar.
         if (record.description != null && record.description.length() != 0) {
            buffer.append(record.description);
            buffer.append('|');
         }

         // Each stat group has a one-character label and ends in a comma. Gold 5, name Foo, timerD
         // 10 and timerE 20 with all else zero give "5级Foo,攻10-20,".
         buffer.append(record.gold);
         buffer.append("级");
         buffer.append(record.name);
         buffer.append(',');
         if (record.timerE != 0 || record.timerD != 0) {
            buffer.append('攻');
            buffer.append(record.timerD);
            buffer.append('-');
            buffer.append(record.timerE);
            buffer.append(',');
         }

         // Shown when timerF or frameJ is non-zero, but only timerF is printed.
         if (record.timerF != 0 || record.frameJ != 0) {
            buffer.append('防');
            buffer.append(record.timerF);
            buffer.append(',');
         }

         // timerG and timerH are divided by 100 and skipped when the quotient is 0, so 250 shows
         // as 2 and 99 is left out.
         if (record.timerG / 100 != 0) {
            buffer.append('\u95ea');
            buffer.append(record.timerG / 100);
            buffer.append(',');
         }

         if (record.timerH / 100 != 0) {
            buffer.append('暴');
            buffer.append(record.timerH / 100);
            buffer.append(',');
         }

         if (record.timerA != 0) {
            buffer.append('命');
            buffer.append(record.timerA);
            buffer.append(',');
         }

         if (record.timerB != 0) {
            buffer.append('气');
            buffer.append(record.timerB);
            buffer.append(',');
         }

         if (record.tierC != 0) {
            buffer.append('抗');
            buffer.append(record.tierC);
            buffer.append(',');
         }

         String text = new String(buffer);
         // One trailing comma is removed, so "5级Foo,攻10-20," becomes "5级Foo,攻10-20".
         record.description = text.charAt(text.length() - 1) == ','
            ? text.substring(0, text.length() - 1)
            : text;
      } else {
         record = buildRecord(table, curBytes[0]);
      }

      return record;
   }

   /**
    * Reads a row count, then that many rows, into the loaded* arrays. They are assigned to the
    * chosen table only after every row is read. An IOException returns early, leaving the count
    * updated but the table arrays unchanged.
    */
   public static void readTable(DataInputStream in, int table) {
      try {
         int count = in.readShort();
         switch (table) {
            case 0:
               tableACount = count;
               break;
            case 1:
               tableBCount = count;
               break;
            case 2:
               tableCCount = count;
         }

         loadedBytes = new byte[count][];
         loadedShorts = new short[count][];
         loadedInts = new int[count][];
         loadedFlags = new boolean[count][];
         loadedShortCubes = new short[count][][];
         loadedExtraBytes = new byte[count][];
         loadedStrings = new String[count][];
         loadedByteCubes = new byte[count][][];

         // Stream order within a row: extra-string count, the extra strings, two strings, extra
         // bytes, short rows, first short, flags, remaining shorts, first byte, byte rows,
         // remaining bytes, ints. Each count is one signed byte.
         for (int row = 0; row < count; row++) {
            rowBase = 1;
            // Slots 0 and 1 are kept for the two strings read after the extras. A count byte of 2
            // gives a length-4 array with the extras at 2 and 3.
            loadedStrings[row] = new String[in.readByte() + 2];

            for (int i = 2; i < loadedStrings[row].length; i++) {
               loadedStrings[row][i] = in.readUTF();
            }

            String firstString = in.readUTF();
            String secondString = in.readUTF();
            loadedExtraBytes[row] = new byte[in.readByte()];

            for (int i = 0; i < loadedExtraBytes[row].length; i++) {
               loadedExtraBytes[row][i] = in.readByte();
            }

            loadedShortCubes[row] = new short[in.readByte()][];

            for (int i = 0; i < loadedShortCubes[row].length; i++) {
               loadedShortCubes[row][i] = new short[in.readByte()];

               for (int j = 0; j < loadedShortCubes[row][i].length; j++) {
                  loadedShortCubes[row][i][j] = in.readShort();
               }
            }

            // The first short comes before the flags in the stream but is stored at index 0 of the
            // shorts row, after the rest fill indices 1 onward.
            short firstShort = in.readShort();
            loadedFlags[row] = new boolean[in.readByte()];

            for (int i = 0; i < loadedFlags[row].length; i++) {
               loadedFlags[row][i] = in.readBoolean();
            }

            loadedShorts[row] = new short[in.readByte() + 1];

            for (int i = 1; i < loadedShorts[row].length; i++) {
               loadedShorts[row][i] = in.readShort();
            }

            loadedShorts[row][0] = firstShort;
            byte firstByte = in.readByte();
            loadedByteCubes[row] = new byte[in.readByte()][];

            for (int i = 0; i < loadedByteCubes[row].length; i++) {
               loadedByteCubes[row][i] = new byte[in.readByte()];

               for (int j = 0; j < loadedByteCubes[row][i].length; j++) {
                  loadedByteCubes[row][i][j] = in.readByte();
               }
            }

            byte byteCount = in.readByte();
            // The first byte, the row's kind, goes to slot 0, and the byteCount bytes fill slots 1
            // to byteCount, so a byteCount of 11 gives a 12-byte row.
            loadedBytes[row] = new byte[rowBase + byteCount];

            for (int i = 1; i <= byteCount; i++) {
               loadedBytes[row][i] = in.readByte();
            }

            loadedBytes[row][0] = firstByte;
            loadedInts[row] = new int[in.readByte()];

            for (int i = 0; i < loadedInts[row].length; i++) {
               loadedInts[row][i] = in.readInt();
            }

            // The two strings read early land at indices 0 and 1, where buildRecord reads them as
            // name and description.
            loadedStrings[row][0] = firstString;
            loadedStrings[row][1] = secondString;
         }

         switch (table) {
            case 0:
               tableAShorts = loadedShorts;
               tableAInts = loadedInts;
               tableAFlags = loadedFlags;
               tableAShortCubes = loadedShortCubes;
               tableABytes = loadedBytes;
               tableAStrings = loadedStrings;
               tableAByteCubes = loadedByteCubes;
               tableAExtraBytes = loadedExtraBytes;
               break;
            case 1:
               tableBShorts = loadedShorts;
               tableBInts = loadedInts;
               tableBFlags = loadedFlags;
               tableBShortCubes = loadedShortCubes;
               tableBBytes = loadedBytes;
               tableBStrings = loadedStrings;
               tableBByteCubes = loadedByteCubes;
               tableBExtraBytes = loadedExtraBytes;
               break;
            case 2:
               tableCShorts = loadedShorts;
               tableCInts = loadedInts;
               tableCFlags = loadedFlags;
               tableCShortCubes = loadedShortCubes;
               tableCBytes = loadedBytes;
               tableCStrings = loadedStrings;
               tableCByteCubes = loadedByteCubes;
               tableCExtraBytes = loadedExtraBytes;
         }
      } catch (IOException e) {
         return;
      }
   }

   /**
    * Builds one UnitStats per index from table 1, in order; afterwards cur* still points at the
    * last index's row.
    */
   public static UnitStats[] loadEntries(short[] indices) {
      UnitStats[] entries = new UnitStats[indices.length];

      for (int i = 0; i < indices.length; i++) {
         entries[i] = loadRecord(1, indices[i]);
      }

      return entries;
   }

   /**
    * Copies fixed slots of the cur* row into a new UnitStats. sheet picks the table layout and
    * index, the row's kind byte, picks the field map; a kind with no case still gets the common
    * fields. Slot 0 of bytes, shorts and strings plus string slot 1 are shared by every layout as
    * kind, width, name and description, so per-layout reads start at 1, or 2 for strings. A row
    * shorter than its layout expects throws ArrayIndexOutOfBoundsException.
    */
   private static UnitStats buildRecord(int sheet, int index) {
      UnitStats record = new UnitStats();
      switch (sheet) {
         case 0:
            // Table 0 maps only kind 0; any other kind gets just the common fields and no frames.
            switch (index) {
               case 0:
                  record.gold = curBytes[1];
                  record.tierB = curBytes[2];
                  record.tierC = curBytes[3];
                  record.tierD = curBytes[4];
                  record.tierE = curBytes[5];
                  record.tierF = curBytes[6];
                  record.tierG = curBytes[7];
                  record.tierH = curBytes[8];
                  record.tierI = curBytes[9];
                  record.tierJ = curBytes[10];
                  record.tierK = curBytes[11];
                  record.timerA = curShorts[1];
                  record.timerB = curShorts[2];
                  record.timerC = curShorts[3];
                  record.maxHp = curShorts[4];
                  record.maxMp = curShorts[5];
                  record.timerD = curShorts[6];
                  record.timerE = curShorts[7];
                  record.timerF = curShorts[8];
                  record.timerG = curShorts[9];
                  record.timerH = curShorts[10];
                  record.frames = curByteRows[0];
                  record.frameA = curExtraBytes[0];
                  record.frameB = curExtraBytes[1];
                  record.frameC = curExtraBytes[2];
            }
            break;
         case 1:
            // Kinds 0, 1, 3, 4 and 5 read maxHp from short slot 1 and maxMp from slot 2. Kind 2
            // sets no maxHp and reads maxMp from slot 1.
            switch (index) {
               case 0:
                  record.defense = curBytes[1];
                  record.speed = curBytes[2];
                  record.range = curBytes[3];
                  record.cost = curBytes[4];
                  record.maxHp = curShorts[1];
                  record.maxMp = curShorts[2];
                  record.attackPower = curShorts[3];
                  record.defensePower = curShorts[4];
                  record.moveRange = curShorts[5];
                  record.flagA = curFlags[0];
                  record.flagB = curFlags[1];
                  record.flagC = curFlags[2];
                  record.level = curExtraBytes[0];
                  record.exp = curExtraBytes[1];
                  break;
               case 1:
                  record.gold = curBytes[1];
                  record.maxHp = curShorts[1];
                  record.maxMp = curShorts[2];
                  record.rank = curExtraBytes[0];
                  record.element = curExtraBytes[1];
                  break;
               case 2:
                  record.maxMp = curShorts[1];
                  record.cooldown = curShorts[2];
                  record.xpGain = curShorts[3];
                  record.dropRate = curShorts[4];
                  record.flagD = curFlags[0];
                  record.hitRate = curExtraBytes[0];
                  record.dodgeRate = curExtraBytes[1];
                  break;
               case 3:
                  record.gold = curBytes[1];
                  record.maxHp = curShorts[1];
                  record.maxMp = curShorts[2];
                  record.skillId = curShorts[3];
                  record.level = curExtraBytes[0];
                  record.subtype = curExtraBytes[1];
                  break;
               case 4:
                  record.defense = curBytes[1];
                  record.maxHp = curShorts[1];
                  record.maxMp = curShorts[2];
                  record.flagE = curFlags[0];
                  record.flagF = curFlags[1];
                  record.flagG = curFlags[2];
                  record.flagH = curFlags[3];
                  record.flagA = curFlags[4];
                  record.level = curExtraBytes[0];
                  break;
               case 5:
                  record.maxHp = curShorts[1];
                  record.maxMp = curShorts[2];
                  record.flagI = curFlags[0];
                  // The only table 1 layout that reads a third string.
                  record.notes = curStrings[2];
                  record.tierA = curExtraBytes[0];
            }
            break;
         case 2:
            // Kinds 0 to 2 each read title and subtitle from string slots 2 and 3.
            switch (index) {
               case 0:
                  record.frameD = curBytes[1];
                  record.frameE = curBytes[2];
                  record.frameF = curBytes[3];
                  record.frameG = curBytes[4];
                  record.frameH = curBytes[5];
                  record.defense = curBytes[6];
                  record.frameI = curBytes[7];
                  record.frameJ = curBytes[8];
                  record.tierC = curBytes[9];
                  record.tierD = curBytes[10];
                  record.tierE = curBytes[11];
                  record.tierF = curBytes[12];
                  record.tierG = curBytes[13];
                  record.tierH = curBytes[14];
                  record.tierI = curBytes[15];
                  record.tierJ = curBytes[16];
                  record.tierK = curBytes[17];
                  record.frameK = curBytes[18];
                  record.posX = curShorts[1];
                  record.posY = curShorts[2];
                  record.posZ = curShorts[3];
                  record.offsetX = curShorts[4];
                  record.offsetY = curShorts[5];
                  record.flagJ = curFlags[0];
                  record.flagK = curFlags[1];
                  record.flagL = curFlags[2];
                  record.flagM = curFlags[3];
                  record.flagN = curFlags[4];
                  record.title = curStrings[2];
                  record.subtitle = curStrings[3];
                  record.level = curExtraBytes[0];
                  record.codeA = curExtraBytes[1];
                  record.codeB = curExtraBytes[2];
                  record.codeC = curExtraBytes[3];
                  record.codeD = curExtraBytes[4];
                  record.codeE = curExtraBytes[5];
                  record.codeF = curExtraBytes[6];
                  record.codeG = curExtraBytes[7];
                  record.codeH = curExtraBytes[8];
                  break;
               case 1:
                  record.frameD = curBytes[1];
                  record.codeI = curBytes[2];
                  record.codeJ = curBytes[3];
                  record.frameE = curBytes[4];
                  record.frameF = curBytes[5];
                  record.frameG = curBytes[6];
                  record.defense = curBytes[7];
                  record.codeK = curBytes[8];
                  record.codeL = curBytes[9];
                  record.codeM = curBytes[10];
                  record.codeN = curBytes[11];
                  record.frameK = curBytes[12];
                  record.sizeA = curShorts[1];
                  record.sizeB = curShorts[2];
                  record.posX = curShorts[3];
                  record.posY = curShorts[4];
                  record.posZ = curShorts[5];
                  record.sizeC = curShorts[6];
                  record.offsetY = curShorts[7];
                  record.flagB = curFlags[0];
                  record.flagJ = curFlags[1];
                  record.flagK = curFlags[2];
                  record.flagL = curFlags[3];
                  record.flagM = curFlags[4];
                  record.flagN = curFlags[5];
                  record.title = curStrings[2];
                  record.subtitle = curStrings[3];
                  record.level = curExtraBytes[0];
                  record.codeD = curExtraBytes[1];
                  record.codeE = curExtraBytes[2];
                  record.codeF = curExtraBytes[3];
                  record.codeG = curExtraBytes[4];
                  record.codeH = curExtraBytes[5];
                  break;
               case 2:
                  record.frameD = curBytes[1];
                  record.countA = curBytes[2];
                  record.countB = curBytes[3];
                  record.codeM = curBytes[4];
                  record.codeN = curBytes[5];
                  record.frameK = curBytes[6];
                  record.timerD = curShorts[1];
                  record.timerE = curShorts[2];
                  record.timerF = curShorts[3];
                  record.timerG = curShorts[4];
                  record.timerH = curShorts[5];
                  record.lengthA = curShorts[6];
                  record.timerA = curShorts[7];
                  record.timerB = curShorts[8];
                  record.timerC = curShorts[9];
                  // Kind 2 takes its first two short rows, so its rows need at least two.
                  record.offsets = curShortRows[0];
                  record.indices = curShortRows[1];
                  record.title = curStrings[2];
                  record.subtitle = curStrings[3];
                  record.codeB = curExtraBytes[0];
                  record.codeD = curExtraBytes[1];
            }

            // Every table 2 row, including kinds with no case, takes height and attack from its
            // last two bytes.
            record.height = curBytes[curBytes.length - 2];
            record.attack = curBytes[curBytes.length - 1];
      }

      record.kind = curBytes[0];
      record.name = curStrings[0];
      record.description = curStrings[1];
      record.width = curShorts[0];
      return record;
   }

   /**
    * Loads table 2 rows for the non-negative indices and keeps those whose kind is 0 or 1, in
    * input order, in an exactly sized array. Indices {3, -1, 7}, where row 7 has kind 2, give one
    * entry.
    */
   public static UnitStats[] loadFilteredEntries(short[] indices) {
      int i = 0;
      Vector entries = new Vector(indices.length);

      for (int j = 0; j < indices.length; j++) {
         // Negative indices are skipped without a lookup.
         if (indices[j] >= 0) {
            UnitStats entry;
            boolean accepted = (entry = loadRecord(2, indices[j])).kind == 0
               | entry.kind == 1;
            if (accepted) {
               entries.addElement(entry);
            }
         }
      }

      UnitStats[] result = new UnitStats[entries.size()];

      while (i < result.length) {
         result[i] = (UnitStats)entries.elementAt(i);
         i++;
      }

      return result;
   }
}
