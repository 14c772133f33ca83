/*
 * Holds one unit's attribute record as plain public fields with no behaviour, so readers and
 * writers use direct field access. Until assigned, each field keeps Java's default of zero, false
 * or null. The byte fields take only -128 to 127 and the short fields -32768 to 32767, so larger
 * numbers stored into them wrap.
 */
package com.example.game2;

// 单位属性数据
public final class UnitStats {

    public byte kind;
    public String name;
    public String description;
    public short width;
    /**
     * height is a byte while width is a short, so height cannot exceed 127 although width can
     * reach 32767.
     */
    public byte height;
    public byte attack;
    public byte defense;
    public byte speed;
    public byte range;
    public byte cost;
    public short maxHp;
    public short maxMp;
    public short attackPower;
    public short defensePower;
    public short moveRange;
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public byte level;
    public byte exp;
    public byte gold;
    public byte rank;
    public byte element;
    public short cooldown;
    public short xpGain;
    public short dropRate;
    public boolean flagD;
    public byte hitRate;
    public byte dodgeRate;
    public short skillId;
    public byte subtype;
    public boolean flagE;
    public boolean flagF;
    public boolean flagG;
    public boolean flagH;
    public boolean flagI;
    public String notes;
    public byte tierA;
    public byte tierB;
    public byte tierC;
    public byte tierD;
    public byte tierE;
    public byte tierF;
    public byte tierG;
    public byte tierH;
    public byte tierI;
    public byte tierJ;
    public byte tierK;
    public short timerA;
    public short timerB;
    public short timerC;
    public short timerD;
    public short timerE;
    public short timerF;
    public short timerG;
    public short timerH;
    /**
     * Null until assigned; nothing in this class ties its length to any of the single frame
     * fields.
     */
    public byte[] frames;
    public byte frameA;
    public byte frameB;
    public byte frameC;
    public byte frameD;
    public byte frameE;
    public byte frameF;
    public byte frameG;
    public byte frameH;
    public byte frameI;
    public byte frameJ;
    public byte frameK;
    public short posX;
    public short posY;
    public short posZ;
    public short offsetX;
    public short offsetY;
    public boolean flagJ;
    public boolean flagK;
    public boolean flagL;
    public boolean flagM;
    public boolean flagN;
    public String title;
    public String subtitle;
    public byte codeA;
    public byte codeB;
    public byte codeC;
    public byte codeD;
    public byte codeE;
    public byte codeF;
    public byte codeG;
    public byte codeH;
    public byte codeI;
    public byte codeJ;
    public byte codeK;
    public byte codeL;
    public byte codeM;
    public byte codeN;
    public short sizeA;
    public short sizeB;
    public short sizeC;
    public byte countA;
    public byte countB;
    public short lengthA;
    /**
     * Like indices below, this array is null until assigned, and nothing here keeps lengthA or
     * lengthB equal to either array's length.
     */
    public short[] offsets;
    public short[] indices;
    public short lengthB;
    public byte padding;

}
