/*
 * Reads one map entity record from a stream and draws positioned entities against a camera. read
 * takes a type byte, an image name, an extra-data flag and an optional value count, then a payload
 * chosen by type. Types 0 and 1 carry coordinates, two frame counts and 6 or 2 cell values. Type 2
 * decodes a tile layer through TextUtil, and type 3 reads one attribute byte per map cell. The
 * level's mapColumns and mapRows must be set before read; read never assigns image, so it must be
 * set before draw.
 */
package com.example.game2;

import app.gfx.GameImage;
import app.gfx.Graphics;

import java.io.DataInputStream;
import java.io.IOException;

/** 地图实体 */
public final class Entity {

    /** 实体类型：0、1 为带坐标的对象，2 为图块层，3 为属性层 */
    public byte type;
    /** 图片资源名 */
    public String name;
    /** 图片数据 */
    public GameImage image;
    /** 实际X座标 */
    public int posX;
    /** 实际Y轴坐标 */
    public int posY;
    /** 初期X座标 */
    public int initialX;
    /** 初期Y座标 */
    public int initialY;
    public int motionPhase;
    /**
     * Read from the stream for types 0 and 1, directly after the coordinates.
     */
    public int hiddenFrames;
    public int shownFrames;
    /** 块贴图 */
    public short[] cells;
    /** 图块属性 */
    public byte[] attributes;
    /** 压缩的位数据 */
    public byte[] bitmask;

    /** 实体是否需要额外数据 */
    public boolean hasExtra = false;
    /** 往返移动时是否正向 */
    public boolean forward = true;

    /**
     * Supplies the map size that read uses and the view size that draw uses for culling.
     */
    public Stage level;

    public Entity(Stage level) {
        this.level = level;
    }

    /**
     * Culls in world coordinates against the rectangle starting at the camera, then draws at
     * screen coordinates. cells[0] must exist, and read fills cells only for types 0, 1 and 2.
     */
    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        int drawX = posX - cameraX;
        int drawY = posY - cameraY;
        if (GameView.rectsIntersect(posX, posY, posX + image.getWidth(), posY + image.getHeight(),
                cameraX, cameraY, cameraX + level.viewWidth, cameraY + level.viewHeight)) {
            // Bit 0 of cells[0] is the horizontal flag and bit 1 the vertical flag; for example,
            // cells[0] = 2 gives getDirectionBits(false, true) = 1, so the transformed path is
            // taken.
            int transform = GameView.getDirectionBits((cells[0] & 0x1) != 0, (cells[0] & 0x2) != 0);
            if (transform == 0) {
                graphics.drawImage(image,
                        drawX,
                        drawY,
                        0);
            } else {
                graphics.drawImageTransformed(image,
                        0,
                        0,
                        image.getWidth(),
                        image.getHeight(),
                        transform,
                        drawX,
                        drawY,
                        0);
            }
        }
    }

    /**
     * Fields must be read in exactly this order, because each value's position in the stream
     * depends on the ones before it.
     */
    public final void read(DataInputStream dataInputStream) throws IOException {
        this.type = dataInputStream.readByte();
        this.name = dataInputStream.readUTF();
        // The image name prefix sets the shared MenuRenderer.backdrop. The last entity read
        // decides its value, and other names leave it unchanged.
        if (this.name.startsWith("/b_1")) {
            MenuRenderer.backdrop = 1;
        } else if (this.name.startsWith("/b_2")) {
            MenuRenderer.backdrop = 1;
        } else if (this.name.startsWith("/b_3")) {
            MenuRenderer.backdrop = 3;
        } else if (this.name.startsWith("/b_0")) {
            MenuRenderer.backdrop = 2;
        } else if (this.name.startsWith("/b_5")) {
            MenuRenderer.backdrop = 2;
        } else if (this.name.startsWith("/b_4")) {
            MenuRenderer.backdrop = 2;
        }
        this.hasExtra = dataInputStream.readBoolean();
        // The count is present in the stream only when hasExtra is set; otherwise it is 0 and
        // nothing is consumed.
        short valueCount = this.hasExtra ? dataInputStream.readShort() : 0;
        switch (this.type) {
            case 0:
            case 1:
                this.posX = dataInputStream.readShort();
                this.posY = dataInputStream.readShort();
                // The starting position is kept separately so posX and posY can change later
                // without losing it.
                this.initialX = this.posX;
                this.initialY = this.posY;
                this.hiddenFrames = dataInputStream.readShort();
                this.shownFrames = dataInputStream.readShort();
                int cellCount = this.type == 0 ? 6 : 2;
                this.cells = new short[cellCount];
                for (int index = 0; index < cellCount; index++) {
                    this.cells[index] = dataInputStream.readShort();
                }
                return;
            case 2:
                if (!this.hasExtra) {
                    int index = 0;
                    // Byte count is n + ceil(n/8) for n map cells; for a 20 by 15 map, n = 300 and
                    // 300 % 8 = 4, so 300 + 37 + 1 = 338 bytes are read.
                    if ((this.level.mapColumns * this.level.mapRows) % 8 == 0) {
                        this.bitmask = new byte[(this.level.mapColumns * this.level.mapRows) + ((this.level.mapColumns * this.level.mapRows) / 8)];
                    } else {
                        this.bitmask = new byte[(this.level.mapColumns * this.level.mapRows) + ((this.level.mapColumns * this.level.mapRows) / 8) + 1];
                    }
                    this.cells = new short[this.level.mapColumns * this.level.mapRows];
                    while (index < this.bitmask.length) {
                        this.bitmask[index] = dataInputStream.readByte();
                        index++;
                    }
                    // The array allocated above only provides the cell count; it is replaced by
                    // the unpacked result.
                    this.cells = TextUtil.unpackBits(this.bitmask, this.cells.length);
                    return;
                } else if (valueCount != 0) {
                    this.cells = new short[this.level.mapColumns * this.level.mapRows];
                    short[] values = new short[valueCount];
                    if (valueCount % 8 == 0) {
                        // With valueCount = 10, 10 % 8 != 0, so the buffer is 10 + 1 + 1 = 12
                        // bytes; the loop skips the short before byte 8 ((8+1) % 9 == 0) and
                        // before the last byte 11, so exactly 10 shorts are read.
                        this.bitmask = new byte[(((valueCount / 8) + valueCount) + 0)];
                    } else {
                        this.bitmask = new byte[(((valueCount / 8) + valueCount) + 0 + 1)];
                    }
                    int byteIndex = 0;
                    int valueIndex = 0;
                    while (byteIndex < this.bitmask.length) {
                        // 每 9 字节一组：组内前 8 字节前各带一个 short 值（末字节除外）
                        if (byteIndex == 0 || (byteIndex + 1) % 9 != 0 && this.bitmask.length - 1 != byteIndex) {
                            values[valueIndex] = dataInputStream.readShort();
                            valueIndex++;
                        }
                        this.bitmask[byteIndex] = dataInputStream.readByte();
                        byteIndex++;
                    }
                    this.cells = TextUtil.applyRemap(values, this.bitmask, this.cells.length);
                    return;
                } else {
                    // hasExtra with a zero count carries no payload, so every cell is set to -1.
                    this.cells = new short[this.level.mapColumns * this.level.mapRows];
                    for (int index = 0; index < this.cells.length; index++) {
                        this.cells[index] = -1;
                    }
                    return;
                }
            case 3:
                // One attribute byte per map cell, in the same order as the tile layer cells.
                this.attributes = new byte[this.level.mapColumns * this.level.mapRows];
                for (int index = 0; index < this.attributes.length; index++) {
                    this.attributes[index] = dataInputStream.readByte();
                }
                return;
            default:
                return;
        }
    }
}
