/*
 * Holds one level's layered map. load reads the header and layers from "/b0"; prepare loads layer
 * images and sets up a wrap-around tile buffer; paint draws layers straight to the screen;
 * paintBuffered reuses the buffer and redraws only newly exposed tiles; tick moves animated layers
 * and advances the frame counter that drives blinking. The layer type picks the drawing path: 0
 * draws itself and can move, 1 is an image that can repeat, 2 is a tile grid, and 3 holds
 * attributes and has no image. The buffer image and its graphics are static, so every stage shares
 * them. Calls run load, then prepare, then painting and ticking, then release or unload.
 */
package com.example.game2;

import app.gfx.GameImage;
import app.gfx.Graphics;
import java.io.DataInputStream;

//Terrain
public final class Stage {
    /**
     * Shared by every stage; prepare creates it only when it is null, so its size comes from
     * whichever stage creates it first after a release or unload.
     */
    private static GameImage tileImage = null;//瓦片
    private static Graphics tileGraphics = null;
    public byte mode;//模式
    public int backgroundColor;
    public int tileWidth;//瓦片宽度
    public int tileHeight;//瓦片高度
    public int mapColumns;//地图列数
    public int mapRows;//地图行数
    public int frameCount;//帧计数器
    public int scrollX;//x横向卷轴
    public int scrollY;//y纵向卷轴
    public Entity[] layers;//地图层
    public Entity attributeLayer;//属性层
    private int bufferWidth;//缓冲区宽度
    private int bufferHeight;//缓冲区高度
    /**
     * The tile column and row range already drawn into the buffer, compared on each frame to find
     * newly visible tiles.
     */
    private int cachedLeft;//缓存左
    private int cachedTop;//缓存顶部
    private int cachedRight;//缓存右
    private int cachedBottom;//缓存底部
    public int viewWidth;//可视区宽度
    public int viewHeight;//可视区高度
    /**
     * When true, the next paintBuffered redraws the whole visible range into the buffer.
     */
    public boolean dirty;//脏
    public int layerCount;//层计数
    public boolean bufferEnabled;//缓冲区是否可用

    private Stage(int viewWidth, int viewHeight) {
        this.frameCount = 0;
        this.dirty = true;
        this.bufferEnabled = false;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Each level's byte length is listed first, so earlier levels are skipped in one step; level 2
     * with lengths 300 and 450 skips 750 bytes. Any failure is logged and the partly filled stage
     * is still returned, possibly with no layers.
     */
    public static Stage load(int levelIndex, int viewWidth, int viewHeight) {
        Stage stage = new Stage(viewWidth, viewHeight);
        try {
            MenuRenderer.showLoadingProgress(71);
            DataInputStream stream = new DataInputStream(GameView.instance.getResourceAsStream("/b0"));
            MenuRenderer.showLoadingProgress(72);
            byte count = stream.readByte();
            MenuRenderer.showLoadingProgress(73);

            int[] lengths = new int[count];
            for (int i = 0; i < count; ++i) {
                lengths[i] = stream.readShort();
            }

            if (levelIndex > 0) {
                int skipBytes = 0;
                for (int i = 0; i < levelIndex; ++i) {
                    skipBytes += lengths[i];
                }

                stream.skipBytes(skipBytes);
            }

            stage.mode = stream.readByte();
            stage.backgroundColor = stream.readInt();
            // These are read as signed bytes, so tile sizes and map dimensions above 127 come out
            // negative.
            stage.tileWidth = stream.readByte();
            stage.tileHeight = stream.readByte();
            stage.mapColumns = stream.readByte();
            stage.mapRows = stream.readByte();
            stage.layerCount = stream.readShort();
            stage.layers = new Entity[stage.layerCount];

            for (int i = 0; i < stage.layerCount; ++i) {
                stage.layers[i] = new Entity(stage);
                stage.layers[i].read(stream);
                if (stage.layers[i].type == 3) {
                    // If several layers have type 3, the last one becomes attributeLayer.
                    stage.attributeLayer = stage.layers[i];
                }
            }

            stream.close();
            MenuRenderer.showLoadingProgress(73);
        } catch (Exception ex) {
            Game.logError("loadBackground", ex);
        }

        return stage;
    }

    //缓存绘制
    private void paintTiles(int fromLayer, int toLayer, int fromColumn, int fromRow, int toColumn, int toRow) {
        int startX = this.tileWidth * fromColumn % this.bufferWidth;
        for (int i = fromLayer; i <= toLayer; ++i) {
            if (this.layers[i].type == 2) {    //是否为地图层
                for (int row = fromRow; row <= toRow; ++row) {    //遍历每一行
                    // Tiles outside the map are skipped and do not advance the drawing position.
                    if (row < this.mapRows) {    //未超出地图区域

                        int startY = this.tileHeight * row % this.bufferHeight;
                        if (startY >= this.bufferHeight) {
                            startY -= this.bufferHeight;
                        }

                        int startXOffset = startX;    //绘制x位移
                        for (int col = fromColumn; col <= toColumn; ++col) {
                            if (col < this.mapColumns) {

                                short cell = this.layers[i].cells[this.mapColumns * row + col];
                                // -1 marks an empty cell.
                                if (cell != -1) {
                                    // Bits 14 and 13 are passed as the two mirror flags, and the
                                    // low 12 bits give the tile index.
                                    int transform = GameView.getDirectionBits((cell & 16384) != 0, (cell & 8192) != 0);
                                    int tileId = cell & 4095;
                                    // The tile set is read row by row: with tileWidth 16 and a
                                    // 128-wide image there are 8 tiles per row, so tile 19 comes
                                    // from srcX 48, srcY 32.
                                    int layerCols = this.layers[i].image.getWidth() / this.tileWidth;
                                    int srcX = tileId % layerCols * this.tileWidth;
                                    int srcY = tileId / layerCols * this.tileHeight;
                                    // Each tile is clipped to its own cell, so drawing the whole
                                    // tile image shows only that tile.
                                    tileGraphics.setClip(startXOffset, startY, this.tileWidth, this.tileHeight);
                                    tileGraphics.clipRect(startXOffset, startY, this.tileWidth, this.tileHeight);
                                    if (transform == 0) {
                                        tileGraphics.drawImage(this.layers[i].image, startXOffset - srcX, startY - srcY, 20);
                                    } else {
                                        tileGraphics.drawImageTransformed(this.layers[i].image, srcX, srcY, this.tileWidth, this.tileHeight, transform, startXOffset, startY, 0);
                                    }
                                }

                                startXOffset += this.tileWidth;
                                if (startXOffset >= this.bufferWidth) {
                                    startXOffset -= this.bufferWidth;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that buffer point
     * (srcX, srcY) lands at (dstX, dstY).
     */
    private static void drawBlock(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, width, height);
        graphics.clipRect(dstX, dstY, width, height);
        graphics.drawImage(tileImage, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * load must have run first; the buffer setup only happens if bufferEnabled was set beforehand.
     */
    public final void prepare() {
        if (this.bufferEnabled) {
            this.dirty = true;
            // The buffer is one tile larger than the view rounded up to whole tiles, which leaves
            // room for a partly visible extra column or row; a 250-wide view with 16-pixel tiles
            // gives (250+31)/16 = 17 tiles, or 272 pixels.
            this.bufferWidth = (this.viewWidth + (this.tileWidth << 1) - 1) / this.tileWidth * this.tileWidth;
            this.bufferHeight = (this.viewHeight + (this.tileHeight << 1) - 1) / this.tileHeight * this.tileHeight;
            if (tileImage == null) {
                tileImage = GameImage.create(this.bufferWidth, this.bufferHeight);
                if (tileGraphics == null) {
                    tileGraphics = tileImage.getGraphics();
                }
            }
        }

        for (int i = 0; i < this.layerCount; ++i) {
            Entity layer = this.layers[i];
            // Attribute layers have no image to load.
            if (layer.type != 3) {
                layer.image = Game.loadImage(layer.name);
            }
        }
    }

    /**
     * Draws layers from the lower index to the higher one inclusive, whichever is passed first. A
     * range starting past the last layer draws nothing, and an end past it is clamped.
     */
    public final void paint(Graphics graphics, int firstLayer, int lastLayer) {
        if (firstLayer >= lastLayer) {
            int swap = firstLayer;
            firstLayer = lastLayer;
            lastLayer = swap;
        }

        if (firstLayer < this.layerCount) {
            if (lastLayer >= this.layerCount) {
                lastLayer = this.layerCount - 1;
            }

            for (int i = firstLayer; i <= lastLayer; ++i) {
                Entity layer = this.layers[i];
                int scrollX = this.scrollX;
                int scrollY = this.scrollY;
                // When hiddenFrames and shownFrames are both positive, the layer blinks. For example, with
                // 10 and 20 it is drawn in 20 of every 30 frames.
                if (layer.hiddenFrames <= 0 || layer.shownFrames <= 0 || layer.level.frameCount % (layer.hiddenFrames + layer.shownFrames) < layer.shownFrames) {
                    if (layer.type == 0) {
                        layer.draw(graphics, scrollX, scrollY);
                    } else if (layer.type == 1) {
                        // For a repeating layer, bits 0 and 1 of cells[0] turn on horizontal and
                        // vertical repetition, and cells[1] is a percentage that sets the wrap
                        // period of the scroll offset. With neither bit set, the layer draws like
                        // a type 0 layer.
                        int hFlag = (layer.cells[0] & 1) != 0 ? 1 : 0;
                        int vFlag = (layer.cells[0] & 2) != 0 ? 1 : 0;
                        short step = (short) (layer.cells[1] & '\uFFFF');
                        int imageW = layer.image.getWidth();
                        int imageH = layer.image.getHeight();
                        if (hFlag == 0 && vFlag == 0) {
                            layer.draw(graphics, scrollX, scrollY);
                        } else if (hFlag != 0) {
                            // The period imageW*step/100 must not be zero, or the remainder throws
                            // ArithmeticException. With scrollX 130, posX 0, imageW 100 and step
                            // 50, the period is 50, so x starts at -30 and further copies follow
                            // every 100 pixels.
                            int x = -((scrollX - layer.posX) % (imageW * step / 100));
                            int y = -((scrollY - layer.posY) % (step * imageH / 100));
                            int top = y;
                            // Copies are laid left to right across the view. When vertical
                            // repetition is on, each copy gets its own column downward, and y
                            // returns to top for the next column.
                            while (x < layer.level.viewWidth) {
                                graphics.drawImage(layer.image, x, y, 0);
                                if (vFlag != 0) {
                                    y += imageH;
                                    while (y < layer.level.viewHeight) {
                                        graphics.drawImage(layer.image, x, y, 0);
                                        y += imageH;
                                    }
                                }

                                x += imageW;
                                y = top;
                            }
                        } else {
                            // Vertical repetition alone draws a single column of copies at x.
                            int x = -((scrollX - layer.posX) % (imageW * step / 100));
                            int y = -((scrollY - layer.posY) % (imageH * step / 100));
                            while (y < layer.level.viewHeight) {
                                graphics.drawImage(layer.image, x, y, 0);
                                y += imageH;
                            }
                        }
                    } else if (layer.type == 2) {
                        // The caller's clip is saved because each tile sets its own clip; it is
                        // restored after the grid is drawn.
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipW = graphics.getClipWidth();
                        int clipH = graphics.getClipHeight();
                        int startX = scrollX % layer.level.tileWidth != 0 ? layer.level.tileWidth : 0;
                        // A partial tile at the top starts above the view, so scrollY 20 with
                        // 16-pixel tiles begins on row 1 at y -4.
                        int startY = scrollY % layer.level.tileHeight != 0 ? -(scrollY % layer.level.tileHeight) : 0;
                        int row = scrollY / layer.level.tileHeight;
                        while (row <= (layer.level.viewHeight + scrollY) / layer.level.tileHeight) {
                            if (row < layer.level.mapRows) {
                                int posX = scrollX % layer.level.tileWidth != 0 ? -(scrollX % layer.level.tileWidth) : 0;
                                int col = scrollX / layer.level.tileWidth;
                                // Columns and rows run up to and including the tile that holds the
                                // view's far edge, so a partly visible last tile is drawn.
                                while (col <= (layer.level.viewWidth + scrollX) / layer.level.tileWidth) {
                                    if (col < layer.level.mapColumns) {
                                        short cell = layer.cells[layer.level.mapColumns * row + col];
                                        if (cell != -1) {
                                            int transform = GameView.getDirectionBits((cell & 16384) != 0, (cell & 8192) != 0);
                                            int tileId = cell & 4095;
                                            int layerCols = layer.image.getWidth() / layer.level.tileWidth;
                                            int srcX = tileId % layerCols * layer.level.tileWidth;
                                            int srcY = tileId / layerCols * layer.level.tileHeight;
                                            graphics.setClip(posX, startY, layer.level.tileWidth, layer.level.tileHeight);
                                            graphics.clipRect(posX, startY, layer.level.tileWidth, layer.level.tileHeight);
                                            if (transform == 0) {
                                                graphics.drawImage(layer.image, posX - srcX, startY - srcY, 20);
                                            } else {
                                                graphics.drawImageTransformed(layer.image, srcX, srcY, layer.level.tileWidth, layer.level.tileHeight, transform, posX, startY, 0);
                                            }
                                        }

                                        posX += layer.level.tileWidth;
                                    }

                                    ++col;
                                }

                                startY += layer.level.tileHeight;
                            }

                            ++row;
                        }

                        graphics.setClip(clipX, clipY, clipW, clipH);
                        graphics.clipRect(clipX, clipY, clipW, clipH);
                    }
                }
            }
        }
    }

    /**
     * Uses the same layer ordering and clamping as paint, but draws only when bufferEnabled is
     * set; prepare must already have created the buffer.
     */
    public final void paintBuffered(Graphics graphics, int firstLayer, int lastLayer) {
        int clampStart;
        int clampEnd;
        if (lastLayer < firstLayer) {
            clampStart = lastLayer;
            clampEnd = firstLayer;
        } else {
            clampStart = firstLayer;
            clampEnd = lastLayer;
        }

        if (clampStart < this.layerCount) {
            if (this.bufferEnabled) {
                if (clampEnd >= this.layerCount) {
                    clampEnd = this.layerCount - 1;
                }

                int scrollX = this.scrollX;
                int scrollY = this.scrollY;
                int startCol = scrollX / this.tileWidth;
                int startRow = scrollY / this.tileHeight;
                int endCol = (this.viewWidth + scrollX) / this.tileWidth;
                int endRow = (this.viewHeight + scrollY) / this.tileHeight;
                if (this.dirty) {
                    this.dirty = false;
                    this.paintTiles(clampStart, clampEnd, startCol, startRow, endCol, endRow);
                    this.cachedLeft = startCol;
                    this.cachedTop = startRow;
                    this.cachedRight = endCol;
                    this.cachedBottom = endRow;
                } else {
                    // 只重绘新露出的列
                    if (this.cachedLeft != startCol || this.cachedRight != endCol) {
                        int fromCol;
                        int toCol;
                        // Scrolling or growing to the right paints columns cachedRight+1 to
                        // endCol; otherwise it paints startCol to cachedLeft-1. With cached
                        // columns 0 to 15 and new columns 1 to 16, only column 16 is painted.
                        if (this.cachedLeft < startCol || this.cachedRight < endCol) {
                            fromCol = this.cachedRight + 1;
                            toCol = endCol;
                        } else {
                            fromCol = startCol;
                            toCol = this.cachedLeft - 1;
                        }

                        // Column strips use the new row range and the row strips below use the new
                        // column range, so a diagonal scroll also fills the new corner.
                        this.paintTiles(clampStart, clampEnd, fromCol, startRow, toCol, endRow);
                        this.cachedLeft = startCol;
                        this.cachedRight = endCol;
                    }

                    // 只重绘新露出的行
                    if (this.cachedTop != startRow || this.cachedBottom != endRow) {
                        int fromRow;
                        int toRow;
                        if (this.cachedTop < startRow || this.cachedBottom < endRow) {
                            fromRow = this.cachedBottom + 1;
                            toRow = endRow;
                        } else {
                            fromRow = startRow;
                            toRow = this.cachedTop - 1;
                        }

                        this.paintTiles(clampStart, clampEnd, startCol, fromRow, endCol, toRow);
                        this.cachedTop = startRow;
                        this.cachedBottom = endRow;
                    }
                }

                int bufferRight;
                // The view's corners are mapped into the buffer; when a far edge wraps to below
                // the near one, the view spans the buffer's edge on that axis.
                int bufferX = scrollX % this.bufferWidth;
                int bufferY = scrollY % this.bufferHeight;
                bufferRight = (this.viewWidth + scrollX) % this.bufferWidth;
                int bufferBottom = (this.viewHeight + scrollY) % this.bufferHeight;
                graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                graphics.clipRect(0, 0, this.viewWidth, this.viewHeight);
                // 环形缓冲区可能跨越边界，需分块绘制
                if (bufferRight > bufferX) {
                    if (bufferBottom > bufferY) {
                        drawBlock(graphics, bufferX, bufferY, this.viewWidth, this.viewHeight, 0, 0);
                    } else {
                        drawBlock(graphics, bufferX, bufferY, this.viewWidth, this.viewHeight - bufferBottom, 0, 0);
                        drawBlock(graphics, bufferX, 0, this.viewWidth, bufferBottom, 0, this.viewHeight - bufferBottom);
                    }
                } else if (bufferBottom > bufferY) {
                    // With bufferWidth 256, viewWidth 240, scrollX 100 and no vertical wrap,
                    // bufferX is 100 and bufferRight is 84. Buffer x 100 to 255 fills screen x 0
                    // to 155, and buffer x 0 to 83 fills screen x 156 to 239.
                    drawBlock(graphics, bufferX, bufferY, this.viewWidth - bufferRight, this.viewHeight, 0, 0);
                    drawBlock(graphics, 0, bufferY, bufferRight, this.viewHeight, this.viewWidth - bufferRight, 0);
                } else {
                    drawBlock(graphics, bufferX, bufferY, this.viewWidth - bufferRight, this.viewHeight - bufferBottom, 0, 0);
                    drawBlock(graphics, bufferX, 0, this.viewWidth - bufferRight, bufferBottom, 0, this.viewHeight - bufferBottom);
                    drawBlock(graphics, 0, bufferY, bufferRight, this.viewHeight - bufferBottom, this.viewWidth - bufferRight, 0);
                    drawBlock(graphics, 0, 0, bufferRight, bufferBottom, this.viewWidth - bufferRight, this.viewHeight - bufferBottom);
                }
                graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            }
        }
    }

    /**
     * Releases layer images and drops the shared buffer for every stage, but keeps layer data so
     * that prepare can restore the stage.
     */
    public final void release() {
        tileGraphics = null;
        tileImage = null;
        for (int i = 0; i < this.layerCount; ++i) {
            Entity layer = this.layers[i];
            Game.releaseImage(layer.name);
            layer.image = null;
        }
    }

    /**
     * Also discards all layer data. layerCount is kept while layers becomes null, so the stage
     * must not be prepared, painted or ticked afterwards.
     */
    public final void unload() {
        for (int i = 0; i < this.layerCount; ++i) {
            Entity layer = this.layers[i];
            Game.releaseImage(layer.name);
            layer.name = null;
            layer.image = null;
            layer.cells = null;
            layer.attributes = null;
            this.layers[i] = null;
        }

        this.layers = null;
        this.attributeLayer = null;
        tileGraphics = null;
        tileImage = null;
    }

    /**
     * Advances movement for type 0 layers only, then counts the frame used by paint's blinking
     * test.
     */
    public final void tick() {
        for (int i = 0; i < this.layerCount; ++i) {
            Entity layer = this.layers[i];
            if (layer.type == 0) {
                // Mode 1 moves the layer in a straight line. motionPhase counts steps toward
                // cells[4], and each step moves cells[2], cells[3] pixels.
                if (layer.cells[1] == 1) {
                    // With cells[2] 3, cells[4] 10 and initialX 50, phase 4 gives posX 62 forward
                    // and 50 + 6*3 = 68 backward. Reaching step 10 with end behaviour 1 resets the
                    // phase to 0 and switches to backward, giving 50 + 10*3 = 80, the far end.
                    layer.motionPhase += 1;
                    if (layer.motionPhase == layer.cells[4]) {
                        // End behaviour: 0 holds on the last step, 1 flips forward so the position
                        // runs back from the far end, and 2 restarts from the first step.
                        if (layer.cells[5] == 0) {
                            layer.motionPhase -= 1;
                        } else if (layer.cells[5] == 1) {
                            layer.motionPhase = 0;
                            layer.forward = !layer.forward;
                        } else if (layer.cells[5] == 2) {
                            layer.motionPhase = 0;
                        }
                    }

                    layer.posX = layer.initialX + (layer.forward ? layer.motionPhase * layer.cells[2] : (layer.cells[4] - layer.motionPhase) * layer.cells[2]);
                    layer.posY = layer.initialY + (layer.forward ? layer.motionPhase * layer.cells[3] : (layer.cells[4] - layer.motionPhase) * layer.cells[3]);
                } else if (layer.cells[1] == 2) {
                    // Circular motion around the initial point with radius cells[2], advancing
                    // cells[4] per tick. A phase of zero or below is read with 360 added, so 0
                    // becomes 360 and -30 becomes 330.
                    int degrees;
                    if (layer.motionPhase > 0) {
                        degrees = layer.motionPhase;
                    } else {
                        degrees = layer.motionPhase + 360;
                    }

                    // Shifting the centre left by 8 bits and the sum right by 8 bits treats sine
                    // times radius as a value scaled by 256; the result is cut to a short.
                    layer.posX = (short) ((layer.initialX << 8) + TextUtil.sine(degrees) * layer.cells[2] >> 8);
                    layer.posY = (short) ((layer.initialY << 8) + TextUtil.cosine(degrees) * layer.cells[2] >> 8);
                    // The phase advances after the position is set, so the new angle appears on
                    // the next tick.
                    layer.motionPhase += layer.cells[4];
                }
            }
        }

        ++this.frameCount;
    }
}
