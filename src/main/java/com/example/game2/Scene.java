/*
 * Loads one stage from the packed resource /b1 and then runs it: the tile map, the actors, a
 * bytecode script interpreter, cutscenes, screen transitions and weather effects are all held by
 * this class. loadStage reads the stage record through loadStageData and binds the map and sprites
 * through loadResources. play then reloads images, fires triggers 0 and 1, and loops one frame at
 * a time until running turns false, after which it fires trigger 2 and drops every loaded table.
 * Scripts reach the game through runEvents, which saves the current script, checks a condition
 * with evalCondition and feeds opcodes to executeCommand; readWord and readValue supply the
 * operands and advance the shared scriptPos. Drawing goes through updateAndDraw, which moves the
 * camera, rebuilds the y-sorted actor list that drawMap uses, and adds effects and the shutter
 * bars on top.
 */
package com.example.game2;

import app.gfx.GameImage;
import app.gfx.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Scene {
    /**
     * Stage name, the first field of the stage record. It is static, so it keeps the name of the
     * most recently loaded stage. play slides it in as a banner over 51 frames when the stage
     * starts, and opcode 71 restarts that banner.
     */
    public static String title;
    private static int gustDir;
    /**
     * Frames left before drawSnow picks a new gust. drawSnow counts it down, and the rain branch
     * of updateAndDraw reseeds it whenever it has reached 1 or less.
     */
    private static int gustTimer;
    /**
     * Copy of Actor.mode that runEvents takes each time a trigger script's condition passes, just
     * before that script's commands run.
     */
    public static int lastActorMode;
    /**
     * Set by opcode 63 when its sixth boolean operand is 1; the same operand adds 0x40 to the
     * battle options.
     */
    public static boolean specialBattle = false;
    /**
     * Index into strings of a one-frame banner, with -1 meaning none. play draws it once, resets
     * it to -1 and cancels the stage title.
     */
    public static int bannerIndex = -1;
    /**
     * Particle state shared by the rain in updateAndDraw, by drawSnow and by drawRisingLines. Snow
     * uses all 120 slots, rising lines the first 40, and rain the first rainDensity * 2, which
     * fits in the arrays only while rainDensity is at most 60.
     */
    public static int[] particleX = new int[120];
    public static int[] particleY = new int[120];
    public static int[] particleSize = new int[120];
    public static int[] particleSpeed = new int[120];
    public static byte[] particleType = new byte[120];
    /**
     * Seeding flags. On its first call an effect fills the particle arrays and returns; it moves
     * and draws from the next call on. Because these flags are static, the seeded state outlives
     * the Scene that made it.
     */
    private static boolean snowInit = false;
    private static boolean streakInit = false;
    /**
     * Gates particle motion in all three effects: while it is false they redraw at their current
     * positions without moving.
     */
    static boolean flicker = true;
    static int weatherMode = 1;
    static int weatherPhase = 0;
    /**
     * The rain streak count is twice this value, so the default 20 gives 40 streaks.
     */
    static int rainDensity = 20;
    /**
     * Camera top-left corner in map pixels. Draw code subtracts it from map positions to get
     * screen positions, and updateAndDraw moves it toward targetViewX/Y and clamps it to the
     * min/max view bounds.
     */
    public int viewX;
    public int viewY;
    /**
     * Set to 240 by 320 in loadStage after the record is read and before loadResources, which
     * sizes the tile map and the view bounds from them. A failed read leaves both at 0.
     */
    public int screenW;
    public int screenH;
    /**
     * Where the camera is heading. updateAndDraw recomputes it on each call so that focusActor
     * sits at the screen centre, and keeps the last value while there is no focus actor.
     */
    public int targetViewX;
    public int targetViewY;
    /**
     * setFocus moves the old focus into previousFocus, and a cutscene restores that value when it
     * ends.
     */
    public Actor focusActor;
    public Actor previousFocus;
    /**
     * Per cutscene, one short array per track. Word 0 is an actor slot, and its bit 0x8000
     * disables the track. From word 1 on come five-word keyframes: frame, x, y, flags with the
     * animation in the low byte, and a script marker that runs the next aux-script command when it
     * is 0 or more.
     */
    public short[][][] cutsceneTracks;
    /**
     * Tracks of the cutscene that opcode 24 is playing.
     */
    public short[][] sceneTracks;
    /**
     * Aux command list for each cutscene. It is read from index 1 on, one command each time a
     * keyframe with a script marker comes up.
     */
    public short[][] cutsceneScripts;
    /**
     * Key bytes per script in triggerScripts; runEvents runs a script when a trigger matches one of
     * them.
     */
    public byte[][] triggerKeys;
    /**
     * Each script is a condition (see evalCondition), then a command count, then for each command
     * a length word followed by the opcode and its operands. runEvents steps over the length word.
     */
    public short[][] triggerScripts;
    /**
     * Script being interpreted; readWord reads script[scriptPos].
     */
    public short[] script;
    /**
     * Index of the next word in script. readWord and readValue both advance it, so each operand
     * must be read in encoded order even when its value is discarded; otherwise every later opcode
     * is misread.
     */
    public int scriptPos;
    /**
     * Set by opcode 6 and by relinkActors, which makes the first party member's pooled actor the
     * player.
     */
    public Actor playerActor;
    public Actor spareActor;
    /**
     * Sprite ids in record order. Animation.loadAll turns them into spriteInfos, which actor.kind
     * then indexes.
     */
    public long[] spriteIds;
    /**
     * Each entry is the last tile layer of one drawing band. drawMap paints the band's tile layers
     * and then the actors whose layer equals the band index. An empty array means one band with
     * actor layer 0.
     */
    public byte[] layerSplits;
    /**
     * String table that script operands refer to by index for dialog, menus and banners.
     */
    public String[] strings;
    /**
     * Loaded sprite data indexed by actor kind. It is null after unloadResources and after play
     * ends.
     */
    public Animation[] spriteInfos;
    /**
     * Tile map id. A negative value means the stage has no map, and loadResources then leaves
     * tileMap null.
     */
    public int mapId;
    public Stage tileMap;
    /**
     * Number of live actor slots. After loading, the three actor arrays are 10 longer than this,
     * and spawnActor grows them by 10 when they are full.
     */
    public int actorCount;
    public Actor[] actors;
    public int visibleCount;
    /**
     * Enabled on-screen actors, rebuilt on each updateAndDraw call; it must be as long as actors.
     */
    public Actor[] visibleActors;
    public int sortedCount;
    /**
     * Visible actors that are also active, ordered by ascending posY so that lower ones draw last.
     * drawActorsOnLayer reads them.
     */
    public Actor[] sortedActors;
    /**
     * Map size in pixels. It stays at Integer.MAX_VALUE when the stage has no map.
     */
    public int mapWidth = Integer.MAX_VALUE;
    public int mapHeight = Integer.MAX_VALUE;
    /**
     * Frames completed by play. Scripts read it as built-in value 0.
     */
    public int frameCount = 0;
    /**
     * play loops while this is true, then runs trigger 2 and frees the stage.
     */
    public boolean running = true;
    /**
     * clockReset makes the next play frame restart startTime, which is the base for counting clock
     * minutes.
     */
    private boolean clockReset = true;
    private long startTime = 0L;
    /**
     * Incremented on each frame the countdown bar is drawn; its parity makes the bar blink.
     */
    int blinkCounter = 0;
    GameImage splashImage = GameImage.loadAsset("/ui/chuping.png");
    /**
     * Height of the black bars at the top and bottom of the screen. screenH / 8, which is 40 at a
     * height of 320, means fully closed in, and 0 draws nothing.
     */
    private int shutterHeight = 0;
    /**
     * Frame of the stage-title banner animation, from 0 to 50. It advances only while hasTitle is
     * set.
     */
    public int titleFrame = 0;
    public boolean hasTitle = false;
    public boolean paused = false;
    /**
     * Master switch for the effects in updateAndDraw. Opcode 34 turns it on, and opcode 35 turns
     * it off once effectMask reaches 0.
     */
    private boolean weatherOn = false;
    /**
     * Effect bits: 1 blacks out the screen, 2 is rain, 4 is snow, 8 hides the tile layers in
     * drawMap, and 0x10 is rising lines. Bits 1, 2, 4 and 0x10 draw only while weatherOn is true.
     */
    public int effectMask = 0;
    /**
     * Pixels per frame that the camera moves toward its target when smoothScroll is on.
     */
    public int scrollSpeed = 8;
    /**
     * Camera limits. loadResources sets the max values so that the view stops at the map's right
     * and bottom edges.
     */
    public int minViewX = 0;
    public int maxViewX = Integer.MAX_VALUE;
    public int minViewY = 0;
    public int maxViewY = Integer.MAX_VALUE;
    /**
     * One-shot flag: the next updateAndDraw jumps straight to the target and clears it.
     */
    public boolean snapCamera = true;
    /**
     * While this is false the camera jumps to its target every frame; scrollSpeed matters only
     * when it is true.
     */
    public boolean smoothScroll = false;
    /**
     * Frame counter of the playing cutscene, starting at 0.
     */
    public int cutsceneFrame = -1;
    /**
     * Ends the cutscene loop. It is set when the lead track runs out of keyframes, or by opcode 63
     * after a lost battle.
     */
    public boolean cutsceneDone = true;
    /**
     * runEvents clears it before running commands, and opcode 36 sets it to stop the rest of that
     * trigger's command list.
     */
    public boolean scriptBreak = true;
    /**
     * Saved script and position for each call level. There are eight levels, so a ninth nested
     * push overflows the arrays.
     */
    public short[][] scriptStack = new short[8][];
    public int[] scriptPosStack = new int[8];
    public byte callDepth = 0;
    /**
     * Built-in script values 1 to 6 of readValue; each is -1 until set.
     */
    public int eventActorKind = -1;
    public int eventActorSlot = -1;
    public int eventActorAnim = -1;
    public int otherActorKind = -1;
    public int otherActorSlot = -1;
    public int otherActorAnim = -1;
    /**
     * Built-in script values 7 to 9 of readValue.
     */
    public int scriptVar7 = -1;
    public int scriptVar8 = -1;
    public int scriptVar9 = -1;
    /**
     * Party actors indexed by member typeId. relinkActors builds the follow chain from this array,
     * so typeIds must be below 4.
     */
    public Actor[] actorPool = new Actor[4];

    /**
     * Reads stage record index from /b1, then loads its map and sprites. The resource starts with
     * a byte count and that many short sizes, and the records follow back to back, so record 2 is
     * found by skipping sizes[0] + sizes[1] bytes. Any exception while reading is swallowed, and
     * loadResources still runs on whatever was read. Since the count and sizes are read as signed
     * values, a record longer than 32767 bytes or more than 127 records do not fit this header.
     */
    public static Scene loadStage(int index) {
        int offset = 0;
        // tipIndex is chosen at random and does not depend on index.
        Game.tipIndex = TextUtil.randomInRange(0, Game.loadingTips.length - 1);
        Scene stage = new Scene();
        try {
            DataInputStream data = new DataInputStream(GameView.instance.getResourceAsStream("/b1"));
            byte count = data.readByte();
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                sizes[i] = data.readShort();
            }
            // Record 0 starts right after the header, so nothing is skipped for it.
            if (index > 0) {
                for (int i = 0; i < index; i++) {
                    offset += sizes[i];
                }
                data.skipBytes(offset);
            }
            stage.loadStageData(data);
            stage.screenW = 240;
            stage.screenH = 320;
            data.close();
        } catch (Exception e) {
            // a damaged stage file leaves the stage partly loaded
        }
        // Runs after the screen size is set, because Stage.load and the view bounds depend on
        // screenW and screenH.
        stage.loadResources();
        MenuRenderer.showLoadingProgress(99);
        return stage;
    }

    /**
     * Opcode 30: plays an actor's current animation set once, centred on a black screen, then
     * flashes seven times in the given colour index. A negative index shows three black frames
     * instead of the animation, followed by the same flash. The wait loop ends only when the actor
     * reports animFinished.
     */
    private void showActorAnimation(int actorIndex, int flashColor) {
        Graphics gfx = GameView.instance.getBufferGraphics();
        int centerX = screenW / 2;
        int centerY = screenH / 2;
        if (actorIndex < 0) {
            for (int i = 0; i < 3; i++) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenW, screenH);
                GameView.instance.render();
                Game.sleep(60L);
            }
            flashScreen(gfx, 7, flashColor);
            return;
        }
        // Restarts the actor's current animation set so the loop begins at its first frame.
        actors[actorIndex].setAnimation(actors[actorIndex].animSet, true);
        while (!actors[actorIndex].animFinished) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenW, screenH);
            actors[actorIndex].spriteData.paint(Game.screen, centerX, centerY, actors[actorIndex].flipX, actors[actorIndex].flipY, actors[actorIndex].frameValue);
            actors[actorIndex].updateAnimation();
            GameView.instance.render();
            Game.sleep(60L);
        }
        flashScreen(gfx, 7, flashColor);
    }

    /**
     * Opcode 29: slides an actor across a band of flickering red lines in the middle of the
     * screen. x starts at 0 and grows by speed each frame, while speed grows by accel up to
     * maxSpeed. The loop ends once x reaches 240, so speed must become positive. With reverse set,
     * the sprite is drawn at travel - x and moves the other way.
     */
    private void playSlideIn(int actorIndex, int anim, int bandHeight, int speed, int accel, int maxSpeed, int pausePercent, int pauseFrames, boolean reverse) {
        Actor actor = actors[actorIndex];
        actor.setAnimation(anim, true);
        int x = 0;
        int travel = 240 - actor.hitBox[2];
        // Vertical centre, offset by half the hit box height from hitBox[1] to hitBox[3].
        int y = screenH / 2 + (actors[actorIndex].hitBox[3] - actors[actorIndex].hitBox[1]) / 2;
        Graphics screen = Game.screen;
        // Limits sprite drawing to the band: with screenH 320 and bandHeight 60, clipping runs
        // from 130 to 190. Both limits are put back to 0 and 320 at the end.
        GameView.spriteClipBottom = (GameView.spriteClipTop = (screenH - bandHeight) / 2) + bandHeight;
        while (x < 240) {
            // Once x reaches pausePercent of travel, it is pinned there for pauseFrames frames,
            // and speed does not change while it is held. Example: hitBox[2] of 40 gives travel
            // 200, and a pausePercent of 50 holds x at 100.
            if (x >= travel * pausePercent / 100 && pauseFrames > 0) {
                x = travel * pausePercent / 100;
                pauseFrames--;
            } else {
                x += speed;
                speed = Math.min(speed + accel, maxSpeed);
            }
            // background band made of red lines of random height
            int lineY = (screenH - bandHeight) / 2;
            int lineHeight;
            // Lines of random height 1 to 5 fill the band from top to bottom. The last line is
            // trimmed so that it ends exactly at the band's bottom edge.
            for (int left = bandHeight; left > 0; left -= lineHeight) {
                screen.setColorRgb(TextUtil.randomInRange(100, 255), 0, 0);
                lineHeight = TextUtil.randomInRange(1, 5);
                if (lineY + lineHeight > (screenH - bandHeight) / 2 + bandHeight) {
                    lineHeight = (screenH - bandHeight) / 2 + bandHeight - lineY;
                }
                screen.fillRect(0, lineY, screenW, lineHeight);
                lineY += lineHeight;
            }
            if (!reverse) {
                actors[actorIndex].spriteData.paint(Game.screen, x, y, actors[actorIndex].flipX, actors[actorIndex].flipY, actors[actorIndex].frameValue);
            } else {
                actors[actorIndex].spriteData.paint(Game.screen, travel - x, y, actors[actorIndex].flipX, actors[actorIndex].flipY, actors[actorIndex].frameValue);
            }
            actors[actorIndex].updateAnimation();
            GameView.instance.render();
            Game.waitFrame();
        }
        GameView.spriteClipTop = 0;
        GameView.spriteClipBottom = 320;
    }

    /**
     * Draws the actors of one layer in sortedActors order, so it shows what the last updateAndDraw
     * sorted. Actors that are not both enabled and active are not in that list.
     */
    private void drawActorsOnLayer(Graphics gfx, int layer) {
        for (int i = 0; i < sortedCount; i++) {
            Actor actor = sortedActors[i];
            if (actor != null && actor.layer == layer) {
                actor.draw(gfx, viewX, viewY);
            }
        }
    }

    /**
     * Keeps the old focus so that the end of a cutscene can return the camera to it.
     */
    private void setFocus(Actor actor) {
        previousFocus = focusActor;
        focusActor = actor;
    }

    /**
     * Places an actor at (x, y) with animation animIndex, switches it on and records its old spot
     * in prevX/prevY; relinkActors then runs so that party members follow. An actor whose
     * updateTerrainType returns true is put on layer 1. For the player, animations below 8 mean
     * Actor.mode 0 on layer 1, and 8 or above mean mode 2 on layer 2; opcode 25 and cutscene start
     * rely on this split.
     */
    void moveActor(Actor actor, int animIndex, int x, int y) {
        if (actor != null) {
            actor.onScreen = true;
            actor.active = true;
            actor.enabled = true;
            actor.setAnimation(animIndex, true);
            actor.prevX = actor.posX;
            actor.prevY = actor.posY;
            actor.posX = x;
            actor.posY = y;
            relinkActors();
            if (actor.updateTerrainType()) {
                actor.layer = 1;
            }
            if (actor == playerActor) {
                if (animIndex < 8) {
                    Actor.mode = 0;
                    actor.layer = 1;
                    relinkActors();
                } else {
                    Actor.mode = 2;
                    actor.layer = 2;
                    relinkActors();
                }
            }
        }
    }

    /**
     * Reads the stage record in a fixed order: title, cutscene tracks, cutscene scripts, sprite
     * ids, triggers, layer splits, map id, strings and actors. Each count is read signed, as a
     * byte or a short, right before its items, so any change to this order must match the data.
     * The progress values shown between sections run from 32 to 65.
     */
    private void loadStageData(DataInputStream data) throws IOException {
        int actorIndex = 0;
        title = data.readUTF();
        MenuRenderer.showLoadingProgress(32);
        short sceneCount = data.readShort();
        cutsceneTracks = new short[sceneCount][][];
        for (int i = 0; i < sceneCount; i++) {
            byte trackCount = data.readByte();
            cutsceneTracks[i] = new short[trackCount][];
            for (int j = 0; j < trackCount; j++) {
                short length = data.readShort();
                cutsceneTracks[i][j] = new short[length];
                for (int k = 0; k < length; k++) {
                    cutsceneTracks[i][j][k] = data.readShort();
                }
            }
        }
        MenuRenderer.showLoadingProgress(35);
        cutsceneScripts = new short[sceneCount][];
        for (int i = 0; i < sceneCount; i++) {
            short length = data.readShort();
            cutsceneScripts[i] = new short[length];
            for (int j = 0; j < length; j++) {
                cutsceneScripts[i][j] = data.readShort();
            }
        }
        MenuRenderer.showLoadingProgress(38);
        byte spriteCount = data.readByte();
        spriteIds = new long[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            spriteIds[i] = data.readLong();
        }
        MenuRenderer.showLoadingProgress(39);
        short triggerCount = data.readShort();
        triggerKeys = new byte[triggerCount][];
        triggerScripts = new short[triggerCount][];
        for (int i = 0; i < triggerCount; i++) {
            byte keyCount = data.readByte();
            triggerKeys[i] = new byte[keyCount];
            for (int j = 0; j < keyCount; j++) {
                triggerKeys[i][j] = data.readByte();
            }
            short scriptLength = data.readShort();
            triggerScripts[i] = new short[scriptLength];
            for (int j = 0; j < scriptLength; j++) {
                triggerScripts[i][j] = data.readShort();
            }
        }
        MenuRenderer.showLoadingProgress(40);
        byte splitCount = data.readByte();
        layerSplits = new byte[splitCount];
        for (int i = 0; i < splitCount; i++) {
            layerSplits[i] = data.readByte();
        }
        MenuRenderer.showLoadingProgress(45);
        mapId = data.readShort();
        MenuRenderer.showLoadingProgress(47);
        short stringCount = data.readShort();
        strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            strings[i] = data.readUTF();
        }
        MenuRenderer.showLoadingProgress(50);
        short count = data.readShort();
        actorCount = count;
        // Ten spare slots let spawnActor add actors before it has to grow the arrays.
        actors = new Actor[count + 10];
        visibleActors = new Actor[count + 10];
        sortedActors = new Actor[count + 10];
        for (; actorIndex < count; actorIndex++) {
            actors[actorIndex] = new Actor(this);
            actors[actorIndex].load(data);
            // subType matches the slot index, so scripts and registers address an actor by the
            // same number.
            actors[actorIndex].subType = (short) actorIndex;
        }
        MenuRenderer.showLoadingProgress(65);
    }

    /**
     * Opcode 31 transition over the live scene. With closing false, the black area grows until it
     * covers the screen, and bit 1 of effectMask is then set so the screen stays black. With
     * closing true, that bit is cleared first and the black area shrinks away. Style 0 sweeps a
     * vertical edge 13 pixels a frame with two trailing bars; style 1 uses a grid of 20-pixel
     * squares. The shutter bars are cleared when covering ends.
     */
    private void playWipe(boolean closing, int style) {
        Graphics screen = Game.screen;
        if (closing) {
            effectMask &= ~1;
        }
        if (style == 0) {
            int x = 0;
            // The edge runs between -13 and screenW + 13. Covering steps x through 0, 13, ... 247
            // over 20 frames, and uncovering runs the same range downward.
            int end = screenW + 13;
            if (closing) {
                x = end;
            }
            while (x >= -13 && x <= end) {
                updateAndDraw(screen);
                screen.setColor(0);
                screen.fillRect(0, 0, x, 320);
                screen.fillRect(x + 3, 0, 9, 320);
                screen.fillRect(x + 3 + 9 + 7, 0, 4, 320);
                if (closing) {
                    x -= 13;
                } else {
                    x += 13;
                }
                drawShutter(screen);
                GameView.instance.render();
                Game.sleep(60L);
            }
        } else if (style == 1) {
            // Pattern 5 shifts each square by -(row + col) and pattern 6 by col - row. The other
            // pattern numbers are handled but never chosen here.
            int pattern;
            if (closing) {
                pattern = 5;
            } else {
                pattern = 6;
            }
            int step = 0;
            while (true) {
                int next = step + 1;
                if (step >= 28) {
                    break;
                }
                // Only uncovering redraws the scene each frame. When covering, squares are drawn
                // over the previous frame, so they build up.
                if (closing) {
                    updateAndDraw(screen);
                }
                screen.setColor(0);
                for (int row = 0; row < 17; row++) {
                    int colShift = 0;
                    int rowShift = 0;
                    if (pattern != 1 && pattern != 5 && pattern != 6) {
                        if (pattern == 2 || pattern == 7 || pattern == 8) {
                            rowShift = row;
                        }
                    } else {
                        rowShift = -row;
                    }
                    for (int col = 0; col < 13; col++) {
                        if (pattern != 3 && pattern != 5 && pattern != 7) {
                            if (pattern == 4 || pattern == 6 || pattern == 8) {
                                colShift = col;
                            }
                        } else {
                            colShift = -col;
                        }
                        int shift = colShift + rowShift;
                        int inset;
                        // Uncovering grows the inset from 1 to 28 so that the squares shrink;
                        // covering starts at 13 and falls, so they grow. Example: uncovering, row
                        // 0, col 0, first step gives inset 1 and shift 0, so an 18-pixel square at
                        // (1, 1).
                        if (closing) {
                            inset = next;
                        } else {
                            inset = 14 - next;
                        }
                        screen.fillRect(col * 20 + 0 + inset + shift, row * 20 + 0 + inset + shift, 20 - (inset + shift) * 2, 20 - (inset + shift) * 2);
                    }
                }
                drawShutter(screen);
                GameView.instance.render();
                Game.sleep(60L);
                step = next;
            }
        }
        if (!closing) {
            effectMask |= 1;
            shutterHeight = 0;
        }
    }

    /**
     * Opcodes 19 and 20: puts an actor of template's kind at (x, y). It reuses the highest-slot
     * off-screen actor of that kind, or appends a copy of template and grows the arrays by 10 when
     * they are full. visibleActors and sortedActors are replaced with empty arrays, because
     * updateAndDraw rebuilds them each frame.
     */
    private Actor spawnActor(Actor template, int anim, int x, int y) {
        Actor actor = findActorByType(template.kind);
        if (actor == null) {
            actor = template.copy();
            if (actors.length == actorCount) {
                Actor[] grown = new Actor[actorCount + 10];
                System.arraycopy(actors, 0, grown, 0, actors.length);
                actors = null;
                actors = grown;
                visibleActors = new Actor[grown.length];
                sortedActors = new Actor[grown.length];
            }
            actor.subType = (short) actorCount;
            actors[actorCount] = actor;
            actorCount++;
        }
        moveActor(actor, anim, x, y);
        return actor;
    }

    /**
     * Cutscene shutter in. Mode 2 shows the bars at full height in one frame; any other mode grows
     * them 2 pixels a frame, which takes 20 frames at screenH 320.
     */
    private void openShutter(Graphics gfx, int mode) {
        if (mode == 2) {
            shutterHeight = screenH / 8;
            updateAndDraw(gfx);
            GameView.instance.render();
        } else {
            shutterHeight = 0;
            while (shutterHeight < screenH / 8) {
                shutterHeight += 2;
                if (shutterHeight > screenH / 8) {
                    shutterHeight = screenH / 8;
                }
                updateAndDraw(gfx);
                GameView.instance.render();
                Game.sleep(60L);
            }
        }
    }

    /**
     * Opcode 32 transition. It is the same as playWipe, except that it first sets active on every
     * actor with flag 0x800, which are the actors a cutscene switches off.
     */
    private void playWipeAll(boolean closing, int style) {
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].flags & 0x800) != 0) {
                actors[i].active = true;
            }
        }
        Graphics screen = Game.screen;
        if (closing) {
            effectMask &= ~1;
        }
        if (style == 0) {
            int x = 0;
            int end = screenW + 13;
            if (closing) {
                x = end;
            }
            while (x >= -13 && x <= end) {
                updateAndDraw(screen);
                screen.setColor(0);
                screen.fillRect(0, 0, x, 320);
                screen.fillRect(x + 3, 0, 9, 320);
                screen.fillRect(x + 3 + 9 + 7, 0, 4, 320);
                if (closing) {
                    x -= 13;
                } else {
                    x += 13;
                }
                drawShutter(screen);
                GameView.instance.render();
                Game.sleep(60L);
            }
        } else if (style == 1) {
            int pattern;
            if (closing) {
                pattern = 5;
            } else {
                pattern = 6;
            }
            int step = 0;
            while (true) {
                int next = step + 1;
                if (step >= 28) {
                    break;
                }
                if (closing) {
                    updateAndDraw(screen);
                }
                screen.setColor(0);
                for (int row = 0; row < 17; row++) {
                    int colShift = 0;
                    int rowShift = 0;
                    if (pattern != 1 && pattern != 5 && pattern != 6) {
                        if (pattern == 2 || pattern == 7 || pattern == 8) {
                            rowShift = row;
                        }
                    } else {
                        rowShift = -row;
                    }
                    for (int col = 0; col < 13; col++) {
                        if (pattern != 3 && pattern != 5 && pattern != 7) {
                            if (pattern == 4 || pattern == 6 || pattern == 8) {
                                colShift = col;
                            }
                        } else {
                            colShift = -col;
                        }
                        int shift = colShift + rowShift;
                        int inset;
                        if (closing) {
                            inset = next;
                        } else {
                            inset = 14 - next;
                        }
                        screen.fillRect(col * 20 + 0 + inset + shift, row * 20 + 0 + inset + shift, 20 - (inset + shift) * 2, 20 - (inset + shift) * 2);
                    }
                }
                drawShutter(screen);
                GameView.instance.render();
                Game.sleep(60L);
                step = next;
            }
        }
        if (!closing) {
            effectMask |= 1;
            shutterHeight = 0;
        }
    }

    /**
     * Searches from the highest slot down and returns the first actor of the kind that is not on
     * screen, or null if there is none. Example: off-screen actors of that kind in slots 3 and 7
     * give slot 7.
     */
    private Actor findActorByType(int type) {
        Actor found = null;
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i] != null && actors[i].kind == type && !actors[i].onScreen) {
                found = actors[i];
                break;
            }
        }
        return found;
    }

    /**
     * Draws both black bars at height shutterHeight. Frame code calls it last, so the bars sit
     * above everything else.
     */
    private void drawShutter(Graphics gfx) {
        if (shutterHeight > 0) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenW, shutterHeight);
            gfx.fillRect(0, screenH - shutterHeight, screenW, shutterHeight);
        }
    }

    /**
     * Cutscene shutter out. The bars shrink 2 pixels a frame down to 0, or vanish at once for mode
     * 2.
     */
    private void closeShutter(Graphics gfx, int mode) {
        if (mode != 2) {
            while (shutterHeight > 0) {
                shutterHeight -= 2;
                if (shutterHeight < 0) {
                    shutterHeight = 0;
                }
                updateAndDraw(gfx);
                GameView.instance.render();
                Game.sleep(60L);
            }
            return;
        }
        shutterHeight = 0;
        updateAndDraw(gfx);
        GameView.instance.render();
    }

    /**
     * Advances scriptPos without reading, for operands that a command ignores.
     */
    private void skipWords(int count) {
        scriptPos += count;
    }

    /**
     * Effect bit 0x10: 40 vertical lines at x = 0, 10 ... 390, each 16 pixels long, rise 30 pixels
     * a frame for type 0 and 40 for other types. The first call only seeds positions and returns.
     * Java's % keeps the sign, so nextInt() % 100 spans -99 to 99: seeded y lies up to a screen
     * above or below the view, and particleType spans -5 to 5.
     */
    private void drawRisingLines(Graphics gfx) {
        int i = 0;
        Random random = new Random();
        if (!streakInit) {
            for (; i < 40; i++) {
                particleX[i] = i * 10;
                particleY[i] = random.nextInt() % 100 * screenH / 100 + viewY;
                particleType[i] = (byte) (random.nextInt() % 6);
            }
            streakInit = true;
            return;
        }
        gfx.setColor(16777215);
        for (; i < 40; i++) {
            if (flicker) {
                if (particleType[i] == 0) {
                    particleY[i] -= 30;
                } else {
                    particleY[i] -= 40;
                }
                // Wraps y back into the view. With y - viewY at 10, a rise of 40 gives -30, and
                // (-30 + 320) % 320 = 290, the bottom of the screen. This holds while a line is
                // less than one screen above the view.
                particleY[i] = (particleY[i] - viewY + screenH) % screenH + viewY;
            }
            gfx.drawLine(particleX[i] - viewX, particleY[i] - viewY, particleX[i] - viewX, particleY[i] - viewY + 16);
        }
    }

    // Executes one script opcode; its operands are read from the current script.
    private void executeCommand(int op) {
        // A register target is written as a kind word plus a register word, and kind 2 means a
        // register. For any other kind the command's remaining operands are passed over with
        // skipWords, two words per operand, and nothing is assigned.
        switch (op) {
            // The operand is the wait passed to Game.sleep; a value of 0 skips the call.
            case 0:
                {
                    int delay = readValue();
                    if (delay != 0) {
                        Game.sleep(delay);
                    }
                    break;
                }
            case 1:
                {
                    int kind = readWord();
                    int reg = readWord();
                    if (kind == 2) {
                        Game.registers[reg] = readValue();
                        break;
                    }
                    skipWords(2);
                    break;
                }
            case 2:
                {
                    int kind = readWord();
                    int reg = readWord();
                    if (kind == 2) {
                        // Arguments are evaluated left to right, so the first operand is the low
                        // bound and the second the high bound.
                        Game.registers[reg] = TextUtil.randomInRange(readValue(), readValue());
                        break;
                    }
                    skipWords(4);
                    break;
                }
            case 3:
                {
                    int kind = readWord();
                    int reg = readWord();
                    if (kind == 2) {
                        int[] registers = Game.registers;
                        int left = readValue();
                        int operator = readValue();
                        int right = readValue();
                        int result;
                        // Operator 0 adds, 1 subtracts, 2 multiplies, and 3 divides with
                        // truncation toward zero; any other value adds. A zero divisor throws
                        // ArithmeticException.
                        switch (operator) {
                            case 0:
                                result = left + right;
                                break;
                            case 1:
                                result = left - right;
                                break;
                            case 2:
                                result = left * right;
                                break;
                            case 3:
                                result = left / right;
                                break;
                            default:
                                result = left + right;
                                break;
                        }
                        registers[reg] = result;
                        break;
                    }
                    // Three operands of two words each are passed over.
                    skipWords(6);
                    break;
                }
            case 4:
                {
                    // If/else. After the condition come two blocks, each made of a word, a command
                    // count and the commands, and each command is a length word then an opcode.
                    // The true path runs the first block and skips the second with skipBlock; the
                    // false path skips the first and runs the second, so both blocks must be
                    // encoded.
                    readWord();
                    if (evalCondition()) {
                        readWord();
                        int count = readWord();
                        for (int i = 0; i < count; i++) {
                            readWord();
                            executeCommand(readWord());
                        }
                        skipBlock();
                        break;
                    }
                    skipBlock();
                    readWord();
                    int count = readWord();
                    for (int i = 0; i < count; i++) {
                        readWord();
                        executeCommand(readWord());
                    }
                    break;
                }
            case 5:
                // The camera follows this actor, and the earlier focus moves to previousFocus.
                setFocus(actors[readValue()]);
                break;
            case 6:
                playerActor = actors[readValue()];
                setFocus(playerActor);
                break;
            case 7:
                {
                    int id = readValue();
                    // Operands are slot, animation, x and y, in that order.
                    moveActor(actors[id], readValue(), readValue(), readValue());
                    break;
                }
            case 8:
                {
                    int id = readValue();
                    actors[id].onScreen = true;
                    actors[id].active = true;
                    // Unlike opcode 7, this neither moves nor relinks the actor.
                    actors[id].setAnimation(readValue(), false);
                    break;
                }
            case 9:
                {
                    readWord();
                    // The kind word is read and ignored here and in the other getter opcodes; the
                    // result always lands in a register.
                    int reg = readWord();
                    Game.registers[reg] = actors[readValue()].animSet;
                    break;
                }
            case 10:
                {
                    int id = readValue();
                    // Teleports the actor without relinkActors or a terrain check.
                    actors[id].prevX = actors[id].posX;
                    actors[id].prevY = actors[id].posY;
                    actors[id].posX = readValue();
                    actors[id].posY = readValue();
                    break;
                }
            case 11:
                {
                    readWord();
                    int regX = readWord();
                    readWord();
                    int regY = readWord();
                    int id = readValue();
                    Game.registers[regX] = actors[id].posX;
                    Game.registers[regY] = actors[id].posY;
                    break;
                }
            case 12:
                {
                    int id = readValue();
                    // Operands are slot, flag, then a value; any non-zero value sets the flag.
                    actors[id].setFlag(readValue(), readValue() != 0);
                    break;
                }
            case 13:
                {
                    readWord();
                    int reg = readWord();
                    Game.registers[reg] = actors[readValue()].getFlag(readValue()) ? 1 : 0;
                    break;
                }
            case 14:
                actors[readValue()].setArg(readValue(), readValue());
                break;
            case 15:
                {
                    readWord();
                    int reg = readWord();
                    Game.registers[reg] = actors[readValue()].getArg(readValue());
                    break;
                }
            case 16:
                {
                    int id = readValue();
                    actors[id].setFlag(1024, true);
                    actors[id].targetX = readValue();
                    actors[id].targetY = readValue();
                    actors[id].speed = readValue();
                    if (actors[id].posX < actors[id].targetX) {
                        actors[id].velX = Math.abs(actors[id].speed);
                    } else {
                        actors[id].velX = -Math.abs(actors[id].speed);
                    }
                    if (actors[id].posY < actors[id].targetY) {
                        actors[id].velY = Math.abs(actors[id].speed);
                        break;
                    }
                    actors[id].velY = -Math.abs(actors[id].speed);
                    break;
                }
            case 17:
                {
                    int id = readValue();
                    actors[id].setFlag(1024, true);
                    actors[id].targetX = readValue();
                    actors[id].targetY = readValue();
                    actors[id].speed = readValue();
                    if (actors[id].posX < actors[id].targetX) {
                        actors[id].velX = Math.abs(actors[id].speed);
                    } else {
                        actors[id].velX = -Math.abs(actors[id].speed);
                    }
                    if (actors[id].posY < actors[id].targetY) {
                        actors[id].velY = Math.abs(actors[id].speed);
                    } else {
                        actors[id].velY = -Math.abs(actors[id].speed);
                    }
                    Actor actor = actors[id];
                    // block until the actor has reached its destination
                    while (actor.getFlag(1024)) {
                        actor.update();
                        updateActors();
                        updateAndDraw(Game.screen);
                        GameView.instance.render();
                        Game.sleep(60L);
                    }
                    break;
                }
            case 18:
                {
                    int id = readValue();
                    actors[id].onScreen = true;
                    actors[id].active = true;
                    actors[id].setAnimation(readValue(), true);
                    Actor actor = actors[id];
                    while (!actor.animFinished) {
                        updateActors();
                        updateAndDraw(Game.screen);
                        GameView.instance.render();
                        Game.sleep(60L);
                    }
                    break;
                }
            case 19:
                {
                    // Operands are template slot, animation, x and y; opcode 20 behaves the same.
                    spawnActor(actors[readValue()], readValue(), readValue(), readValue());
                    break;
                }
            case 20:
                {
                    spawnActor(actors[readValue()], readValue(), readValue(), readValue());
                    break;
                }
            case 21:
                actors[readValue()].setActive(false);
                break;
            case 22:
                {
                    readWord();
                    int reg = readWord();
                    // Looks for an off-screen actor of the same kind as the given slot and stores
                    // its slot, or -1.
                    Actor found = findActorByType(actors[readValue()].kind);
                    Game.registers[reg] = found == null ? -1 : found.subType;
                    break;
                }
            case 23:
                {
                    readWord();
                    int reg = readWord();
                    Actor found = findActorByType(readValue());
                    Game.registers[reg] = found == null ? -1 : found.subType;
                    break;
                }
            case 24:
                {
                    // plays a cutscene: keyframed actor tracks plus its own script
                    int transition = readValue();
                    int scene = readValue();
                    GameView view = GameView.instance;
                    Graphics gfx = view.getBufferGraphics();
                    // The cutscene starts in mode 0 with every flag-0x800 actor switched off. The
                    // player folds any animation of 8 or above back into 0 to 7 and returns to
                    // layer 1.
                    Actor.mode = 0;
                    for (int i = 0; i < actorCount; i++) {
                        if ((actors[i].flags & 0x800) != 0) {
                            actors[i].active = false;
                        }
                    }
                    if (playerActor != null) {
                        playerActor.updateTerrainType();
                        playerActor.animSet %= 8;
                        playerActor.layer = 1;
                    }
                    sceneTracks = cutsceneTracks[scene];
                    cutsceneFrame = 0;
                    cutsceneDone = false;
                    short[][] tracks = sceneTracks;
                    for (int i = 0; i < tracks.length; i++) {
                        // Clears the disable bit so every track starts enabled, whatever the last
                        // play left.
                        tracks[i][0] &= ~0x8000;
                        Actor actor = actors[tracks[i][0]];
                        if (i == 0) {
                            setFocus(actor);
                        }
                        // Overwrites the first keyframe's x and y with the actor's current spot,
                        // so the scene starts from where the actor stands.
                        tracks[i][2] = (short) actor.posX;
                        tracks[i][3] = (short) actor.posY;
                        if ((actor.flags & 0x20) != 0) {
                            actor.layer = 1;
                            actor.updateTerrainType();
                        }
                    }
                    // The caller's script position is saved because script now points at the scene's
                    // aux script. Reading starts at 1, and each keyframe with a script marker runs
                    // the next command from it, in the order those keyframes come up.
                    pushScript();
                    script = cutsceneScripts[scene];
                    scriptPos = 1;
                    // Transitions 1 and 2 use the shutter, and 2 shows it instantly; other values
                    // play with no bars.
                    if (transition == 1) {
                        openShutter(gfx, transition);
                    } else if (transition == 2) {
                        openShutter(gfx, transition);
                    }
                    while (!cutsceneDone) {
                        // Each frame lasts at least Game.FRAME_MS; the wait below spins with
                        // Thread.yield until then.
                        long frameEnd = System.currentTimeMillis() + Game.FRAME_MS;
                        short[][] activeTracks = sceneTracks;
                        int frame = cutsceneFrame;
                        cutsceneFrame = frame + 1;
                        if (tileMap != null) {
                            tileMap.tick();
                        }
                        for (int i = 0; i < activeTracks.length; i++) {
                            boolean lead = i == 0;
                            short[] track = activeTracks[i];
                            if ((track[0] & 0x8000) == 0) {
                                Actor actor = actors[track[0]];
                                int prev = -1;
                                int next = 1;
                                // Finds prev, the last keyframe at or before this frame, and next,
                                // the first keyframe after it, or -1 past the end; keyframes are
                                // five words apart starting at index 1. If frame 0 comes before
                                // the first keyframe, prev stays -1 and the reads at prev + 3 and
                                // prev + 4 land on that keyframe's x and y, so tracks are expected
                                // to begin at frame 0.
                                while (true) {
                                    if (next >= track.length) {
                                        next = -1;
                                        break;
                                    }
                                    if (frame < track[next + 0]) {
                                        break;
                                    }
                                    prev = next;
                                    next += 5;
                                }
                                // Flags of the current keyframe: 0x4000 hides the actor, 0x8000
                                // makes it inactive, 0x2000 and 0x1000 flip it, and the low byte
                                // is the animation.
                                short keyFlags = track[prev + 3];
                                if ((keyFlags & 0x4000) != 0) {
                                    actor.onScreen = false;
                                }
                                if ((0x8000 & keyFlags) != 0) {
                                    actor.active = false;
                                } else {
                                    actor.active = true;
                                    actor.enabled = true;
                                }
                                if ((keyFlags & 0x2000) != 0) {
                                    actor.flipX = true;
                                } else {
                                    actor.flipX = false;
                                }
                                if ((keyFlags & 0x1000) != 0) {
                                    actor.flipY = true;
                                } else {
                                    actor.flipY = false;
                                }
                                int x = actor.posX;
                                int y = actor.posY;
                                // Moves a share of the remaining distance each frame, so the actor
                                // lands on the next keyframe exactly on that keyframe's frame.
                                // Example: x 100, next x 160 at frame 10, current frame 4 gives
                                // 100 + 60 / 6 = 110. Past the last keyframe the actor stays where
                                // it is.
                                if (next > 0) {
                                    x += (track[next + 1] - x) / (track[next + 0] - frame);
                                    y += (track[next + 2] - y) / (track[next + 0] - frame);
                                }
                                // The animation frame counts from the keyframe's own frame.
                                actor.setAnimationFrame(track[prev + 3] & 0xff, frame - track[prev + 0]);
                                actor.posX = x;
                                actor.posY = y;
                                // On the exact frame of a keyframe that has a marker, one command
                                // from the aux script runs: the length word is skipped, then the
                                // opcode is executed.
                                if (track[prev + 4] >= 0 && frame == track[prev + 0]) {
                                    scriptPos++;
                                    executeCommand(script[scriptPos++]);
                                }
                                // Only track 0 decides the end; the other tracks still update in
                                // the frame where it runs out.
                                if (lead) {
                                    if (next < 0) {
                                        cutsceneDone = true;
                                        continue;
                                    }
                                    // Keyframes one frame apart or less set tileMap.dirty; tileMap
                                    // is used here without a null check.
                                    if (track[next + 0] - track[prev + 0] <= 1) {
                                        tileMap.dirty = true;
                                    }
                                }
                            }
                        }
                        updateAndDraw(gfx);
                        view.render();
                        while (frameEnd > System.currentTimeMillis()) {
                            Thread.yield();
                        }
                    }
                    // The restore runs only when Game.gameState is not 1. It closes the shutter,
                    // switches the flagged actors back on, restores the caller's script, relinks
                    // the party and restores the old focus.
                    if (Game.gameState != 1) {
                        if (transition == 1) {
                            closeShutter(gfx, transition);
                        } else if (transition == 2) {
                            closeShutter(gfx, transition);
                        }
                        for (int i = 0; i < actorCount; i++) {
                            if ((actors[i].flags & 0x800) != 0) {
                                actors[i].active = true;
                            }
                        }
                        popScript();
                        relinkActors();
                        setFocus(previousFocus);
                        GameView.clearKeyState();
                    }
                    break;
                }
            case 25:
                {
                    int scene = readValue();
                    int x = readValue();
                    int y = readValue();
                    int direction = readValue();
                    // In mode 2 the direction maps into 8 to 11, the animation range that
                    // moveActor treats as mode 2. Example: direction 6 gives 6 % 4 + 8 = 10.
                    if (Actor.mode == 2) {
                        Game.setScene(scene, x, y, direction % 4 + 8);
                        break;
                    }
                    Game.setScene(scene, x, y, direction);
                    break;
                }
            case 26:
                {
                    updateAndDraw(Game.screen);
                    // Two operands between the speaker and the text are read and discarded, and
                    // the text gets an "@" prefix.
                    String speaker = strings[readValue()];
                    readValue();
                    readValue();
                    MenuRenderer.showDialog(speaker, "@" + strings[readValue()], this);
                    break;
                }
            case 27:
                {
                    updateAndDraw(Game.screen);
                    int time = readValue();
                    String text = strings[readValue()];
                    MenuRenderer.showMessage(Game.screen, text, time, 0);
                    break;
                }
            case 28:
                {
                    updateAndDraw(Game.screen);
                    int picture = readValue();
                    // The picture is 200 pixels square and centred: (240 - 200) / 2 = 20 across
                    // and (320 - 200) / 2 = 60 down.
                    int size = Math.min(200, 240);
                    MenuRenderer.showPicture(this, Game.screen, strings[readValue()], picture, (screenW - size) / 2, (screenH - size) / 2, size, size);
                    break;
                }
            case 29:
                // Operands in order: slot, animation, band height, speed, accel, max speed, pause
                // percent, pause frames, reverse.
                playSlideIn(readValue(), readValue(), readValue(), readValue(), readValue(), readValue(), readValue(), readValue(), readBool());
                break;
            case 30:
                showActorAnimation(readValue(), readValue());
                break;
            case 31:
                playWipe(op == 31, readValue());
                break;
            case 32:
                playWipeAll(op == 31, readValue());
                break;
            case 33:
                GameView.volumeLevel = readValue();
                TextUtil.applyVolume();
                break;
            case 34:
            case 35:
                {
                    // Opcode 34 sets effect bit 1 << operand and turns effects on. Opcode 35
                    // clears that bit and turns effects off only when no bit remains. Example:
                    // operand 2 is bit 4, snow.
                    int bit = readValue();
                    if (op == 34) {
                        effectMask = 1 << bit | effectMask;
                        weatherOn = true;
                        break;
                    }
                    effectMask = ~(1 << bit) & effectMask;
                    if (effectMask == 0) {
                        weatherOn = false;
                    }
                    break;
                }
            case 36:
                {
                    readValue();
                    // The operand is read and ignored; runEvents then stops the remaining commands
                    // of the current trigger script.
                    scriptBreak = true;
                    break;
                }
            case 37:
                {
                    int kind = readWord();
                    int reg = readWord();
                    if (kind == 2) {
                        // Two words and one operand are skipped before the title and option
                        // strings, and the options are split to fit 240 pixels. The chosen index
                        // goes to the register. For a non-register kind, four operands are passed
                        // over.
                        skipWords(2);
                        readValue();
                        updateAndDraw(Game.screen);
                        Game.registers[reg] = MenuRenderer.showMenu(GameView.instance.getBufferGraphics(), strings[readValue()], TextUtil.splitText(strings[readValue()], 240));
                        break;
                    }
                    skipWords(8);
                    break;
                }
            case 38:
                {
                    int kind = readWord();
                    int reg = readWord();
                    if (kind == 2) {
                        // Stores 1 for yes and 0 for no.
                        Game.registers[reg] = MenuRenderer.askQuestion(Game.screen, strings[readValue()]) ? 1 : 0;
                        break;
                    }
                    skipWords(2);
                    break;
                }
            case 39:
                // When TextUtil.enabled is true, this resumes TextUtil's current track with its
                // loop setting; otherwise it releases the music.
                Game.resetTimers();
                if (TextUtil.enabled) {
                    TextUtil.playMusic(TextUtil.musicIndex, TextUtil.musicLooping);
                    break;
                }
                TextUtil.releaseMusic();
                break;
            case 40:
                // The track loops when the second operand is 0.
                TextUtil.playMusic(readValue(), readValue() == 0);
                break;
            case 41:
                MenuRenderer.showNotice(readValue(), strings[readValue()]);
                break;
            case 42:
                {
                    readWord();
                    int reg = readWord();
                    readValue();
                    if (readValue() < Game.unlockLevel) {
                        Game.registers[reg] = 1;
                        break;
                    }
                    Game.registers[reg] = 1;
                    Game.unlockLevel = 2;
                    Game.save(2);
                    break;
                }
            case 43:
                {
                    Integer.parseInt(strings[readValue()]);
                    break;
                }
            case 46:
            case 47:
                // Opcode 47 passes true as the last argument and opcode 46 passes false.
                MenuRenderer.showScroll(Game.screen, strings[readValue()], op == 47);
                break;
            case 48:
                Game.openStore();
                break;
            case 50:
                {
                    // Marks the game cleared, saves, plays the ending, then calls Game.setScene
                    // with scene 0 and -1 for position and direction. The operand is read only to
                    // keep scriptPos aligned.
                    Game.gameCleared = true;
                    Game.save(2);
                    MenuRenderer.playEnding(Game.screen);
                    readValue();
                    Game.setScene(0, -1, -1, -1);
                    break;
                }
            case 51:
                {
                    readWord();
                    int reg = readWord();
                    // Stores the width field of the hero's equipment in slot 0.
                    Game.registers[reg] = Game.heroes[readValue()].getEquipped(0).width;
                    break;
                }
            case 52:
                {
                    int heroIndex = readValue();
                    PlayerCharacter hero = Game.heroes[heroIndex];
                    // Empties equipment slots 1 and 2; heroes 0 and 1 also receive two fixed items
                    // each.
                    hero.equippedIds[1] = -1;
                    hero.equippedIds[2] = -1;
                    if (heroIndex == 0) {
                        Game.party.addItem(0, 1);
                        Game.party.addItem(32, 1);
                    }
                    if (heroIndex == 1) {
                        Game.party.addItem(11, 1);
                        Game.party.addItem(33, 1);
                    }
                    break;
                }
            case 53:
                {
                    readWord();
                    int reg = readWord();
                    Game.registers[reg] = Game.heroes[readValue()].exp;
                    break;
                }
            case 54:
                Game.heroes[readValue()].exp += readValue();
                break;
            case 55:
                {
                    int gold = Game.party.money;
                    readWord();
                    Game.registers[readWord()] = gold;
                    break;
                }
            case 56:
                Game.party.money += readValue();
                break;
            case 57:
                {
                    // Operands are new value, hero index and stat id. Only stat 8, the level, is
                    // handled, and growth is applied for the difference. Example: level 5 set to 8
                    // gives applyGrowth(3), and set to 2 gives applyGrowth(-3). Stats are then
                    // rebuilt and the hero reset for every stat id.
                    int value = readValue();
                    PlayerCharacter hero = Game.heroes[readValue()];
                    switch (readValue()) {
                        case 8:
                            if (hero.currentLevel > value) {
                                hero.applyGrowth(-(hero.currentLevel - value));
                            } else {
                                hero.applyGrowth(value - hero.currentLevel);
                            }
                            hero.currentLevel = value;
                            break;
                        default:
                            break;
                    }
                    hero.initStats();
                    hero.reset();
                    break;
                }
            case 58:
                {
                    PlayerCharacter hero = Game.heroes[readValue()];
                    int stat = readValue();
                    int amount = readValue();
                    // Stat ids 0 to 3 and 5 to 7 each add to one field. Id 4 and others change
                    // nothing but still rebuild the stats.
                    switch (stat) {
                        case 0:
                            hero.hpCap += amount;
                            break;
                        case 1:
                            hero.mpCap += amount;
                            break;
                        case 2:
                            hero.baseHp += amount;
                            break;
                        case 3:
                            hero.baseMp += amount;
                            break;
                        case 5:
                            hero.rageCap += amount;
                            break;
                        case 6:
                            hero.baseRage += amount;
                            break;
                        case 7:
                            hero.baseAtk += amount;
                            break;
                        default:
                            break;
                    }
                    hero.initStats();
                    break;
                }
            case 59:
                {
                    readWord();
                    int reg = readWord();
                    // The kind operand is flipped with 1 - kind before the lookup, the same flip
                    // that gamble applies to GameData.loadRecord.
                    int count = Game.party.getStock(1 - readValue(), readValue());
                    Game.registers[reg] = count;
                    break;
                }
            case 60:
                {
                    int kind = readValue();
                    int id = readValue();
                    int amount = readValue();
                    // Kind 0 is items and kind 1 is equipment. A negative amount removes that
                    // many; otherwise they are added.
                    switch (kind) {
                        case 0:
                            if (amount < 0) {
                                Game.party.removeItem((short) id, -amount);
                                break;
                            }
                            Game.party.addItem(id, amount);
                            break;
                        case 1:
                            if (amount < 0) {
                                Game.party.removeEquip(id, -amount);
                                break;
                            }
                            Game.party.addEquip(id, amount);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 61:
                {
                    int heroIndex = readValue();
                    Game.heroes[heroIndex].bonusPoints += readValue();
                    Game.heroes[heroIndex].initStats();
                    break;
                }
            case 62:
                Game.heroes[readValue()].learnSkill((short) readValue());
                break;
            case 63:
                {
                    // Battle. Two words are skipped, then come the enemy group and the mode, then
                    // nine booleans that build the options as 2, 8, 4, 0x10, 0x20, 0x40, 0x80,
                    // 0x100 and 0x200 in that order, then two strings and two numbers passed to
                    // setLabels.
                    if (playerActor.updateTerrainType()) {
                        playerActor.layer = 1;
                    }
                    readWord();
                    readWord();
                    int enemyGroup = readValue();
                    int battleMode = readValue();
                    int options = 0;
                    if (readBool()) {
                        options = 2;
                    }
                    if (readBool()) {
                        options |= 8;
                    }
                    if (readBool()) {
                        options |= 4;
                    }
                    if (readBool()) {
                        options |= 0x10;
                    }
                    if (readBool()) {
                        options |= 0x20;
                    }
                    if (readBool()) {
                        options |= 0x40;
                        specialBattle = true;
                    }
                    if (readBool()) {
                        options |= 0x80;
                    }
                    if (readBool()) {
                        options |= 0x100;
                    }
                    int battleOptions = readBool() ? options | 0x200 : options;
                    String firstText = strings[readValue()];
                    String secondText = strings[readValue()];
                    int paramA = readValue();
                    int paramB = readValue();
                    Game.hud.draw(Game.screen, 5, 0);
                    MenuRenderer.showLoadingProgress(5);
                    BattleManager battle = new BattleManager();
                    battle.setLabels(firstText, paramA, paramB, secondText);
                    // On result 2, flag 8 in BattleManager.flags only refreshes the party units.
                    // Otherwise, without flag 0x40 and outside mode 1, a message is shown,
                    // Game.setScene moves to scene 0, and cutsceneDone ends any cutscene in
                    // progress.
                    if (battle.startBattle(enemyGroup, battleOptions, battleMode) == 2) {
                        if ((BattleManager.flags & 8) != 0) {
                            Game.party.updateUnits();
                            break;
                        }
                        if ((BattleManager.flags & 0x40) == 0 && battleMode != 1) {
                            MenuRenderer.showMessage(Game.screen, "\u6280\u4e0d\u5982\u4eba,\u996e\u6068\u800c\u7ec8", -1, 3);
                            Game.setScene(0, -1, -1, -1);
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
            case 64:
                for (int i = 0; i < Game.party.memberCount; i++) {
                    Game.party.members[i].reset();
                }
                break;
            case 65:
                {
                    int effect = readValue();
                    readValue();
                    MenuRenderer.showEffect(Game.screen, effect);
                    break;
                }
            case 66:
                {
                    readWord();
                    int reg = readWord();
                    int type = readValue();
                    boolean found = false;
                    // Sets 1 when any party member has the typeId; the loop checks every member.
                    for (int i = 0; i < Game.party.memberCount; i++) {
                        if (Game.party.members[i].typeId == type) {
                            found = true;
                        }
                    }
                    Game.registers[reg] = found ? 1 : 0;
                    break;
                }
            case 67:
                Game.pendingText = strings[readValue()];
                Game.pendingValue = readValue();
                break;
            case 68:
                // The follow chain is rebuilt from the new party order.
                Game.party.joinParty((short) readValue());
                relinkActors();
                break;
            case 69:
                Game.party.removeMember((short) readValue());
                relinkActors();
                break;
            case 70:
                {
                    int heroIndex = readValue();
                    boolean flag = readBool();
                    if (!flag) {
                        Game.heroes[heroIndex].joinable = flag;
                    }
                    break;
                }
            case 71:
                // Restarts the stage-title banner from frame 0.
                titleFrame = 0;
                hasTitle = true;
                break;
            case 72:
                {
                    int table = readValue();
                    // Choice 0 starts betting. After each paid round the HUD refreshes and choice
                    // 0 plays again. gamble returns false when money is below 400, which ends the
                    // loop.
                    if (MenuRenderer.showMenu(Game.screen, "\u662f\u5426\u8981\u8d4c\u535a\uff1f",
                            new String[]{"\u8d4c\u5c31\u8d4c", "\u624b\u6c14\u5dee,\u7b97\u4e86"}) == 0) {
                        while (gamble(table)) {
                            Game.hud.refresh();
                            if (MenuRenderer.showMenu(Game.screen, "\u6709\u80c6\u518d\u8d4c\u5417?",
                                    new String[]{"\u8d4c\u5c31\u8d4c", "\u624b\u6c14\u5dee,\u7b97\u4e86"}) != 0) {
                                break;
                            }
                        }
                    }
                    break;
                }
            case 74:
                {
                    readWord();
                    int hourReg = readWord();
                    // Hours and minutes go to two registers, each given as a kind word followed by
                    // a register word.
                    Game.registers[hourReg] = Game.clockHours;
                    readWord();
                    int minuteReg = readWord();
                    Game.registers[minuteReg] = Game.clockMinutes;
                    break;
                }
            case 75:
                {
                    PlayerCharacter hero = Game.heroes[readValue()];
                    int stat = readValue();
                    int value = readValue();
                    // Uses the same stat ids as opcode 58, but the value replaces the field
                    // instead of adding to it.
                    switch (stat) {
                        case 0:
                            hero.hpCap = value;
                            break;
                        case 1:
                            hero.mpCap = value;
                            break;
                        case 2:
                            hero.baseHp = value;
                            break;
                        case 3:
                            hero.baseMp = value;
                            break;
                        case 5:
                            hero.rageCap = value;
                            break;
                        case 6:
                            hero.baseRage = value;
                            break;
                        case 7:
                            hero.baseAtk = value;
                            break;
                        default:
                            break;
                    }
                    hero.initStats();
                    break;
                }
            case 77:
                {
                    PlayerCharacter hero = Game.heroes[readValue()];
                    short skill = (short) readValue();
                    for (int i = 0; i < hero.abilityCodes.length; i++) {
                        if (hero.abilityCodes[i] == skill) {
                            hero.removeSkill(i);
                        }
                    }
                }
                break;
            case 78:
                Game.heroes[readValue()].bonusPoints = 0;
                break;
            case 79:
                {
                    updateAndDraw(Game.screen);
                    String speaker = strings[readValue()];
                    String text = strings[readValue()];
                    String thought = strings[readValue()];
                    int required = readValue();
                    int seenReg = readValue();
                    // When insight is on and achievementCount is at least the required value, the
                    // thought is appended. seenReg makes each line count once. Register 12, which
                    // opcode 89 also increments, sets achievements[0] to [4] at 3, 10, 15, 25 and
                    // 40. Both sides of & are evaluated, but as booleans the result is a plain
                    // AND.
                    boolean insight = Game.insightOn;
                    if (Game.achievementCount >= required & insight) {
                        text = "@" + new StringBuilder(String.valueOf(text)).append("|#\u771f\u5fc3\u8bdd\uff1a%")
                                .append(thought).toString();
                        if (Game.registers[seenReg] == 0) {
                            Game.registers[seenReg]++;
                            Game.registers[12]++;
                            if (Game.registers[12] == 3) {
                                Game.achievementCount++;
                                Game.achievements[0] = true;
                                MenuRenderer.showAchievement(Game.screen, "\u89e3\u9664\u6210\u5c31\u5bdf\u8a00\u89c2\u8272", 10, 0, 1);
                            } else if (Game.registers[12] == 10) {
                                Game.achievementCount++;
                                Game.achievements[1] = true;
                                MenuRenderer.showAchievement(Game.screen, "\u89e3\u9664\u6210\u5c31\u7b2c\u4e09\u53ea\u773c", 10, 1, 1);
                            } else if (Game.registers[12] == 15) {
                                Game.achievementCount++;
                                Game.achievements[2] = true;
                                MenuRenderer.showAchievement(Game.screen, "\u89e3\u9664\u6210\u5c31\u63a8\u5fc3\u7f6e\u8179", 10, 2, 1);
                            } else if (Game.registers[12] == 25) {
                                Game.achievementCount++;
                                Game.achievements[3] = true;
                                MenuRenderer.showAchievement(Game.screen, "\u89e3\u9664\u6210\u5c31\u5fc3\u77e5\u809a\u660e", 10, 3, 1);
                            } else if (Game.registers[12] == 40) {
                                Game.achievementCount++;
                                Game.achievements[4] = true;
                                MenuRenderer.showAchievement(Game.screen, "\u89e3\u9664\u6210\u5c31\u706b\u773c\u91d1\u775b", 10, 4, 1);
                            }
                        }
                    }
                    MenuRenderer.showDialog(speaker, text, this);
                    break;
                }
            case 80:
                {
                    readValue();
                    readValue();
                    readValue();
                    break;
                }
            case 81:
                {
                    // Kind 0 hides the tile map. Kind 1 sets the wave effect and its parameter.
                    // Kind 2 sets the scroll effect, its direction and its parameter, starting at
                    // offset 0 going forward or 62 going backward. Kind 3 starts the flash effect
                    // at stage 3 unless it is already running, in which case its three operands
                    // are skipped. Other kinds read nothing further.
                    int kind = readValue();
                    if (kind == 0) {
                        Game.hideMap = readBool();
                        break;
                    }
                    if (kind == 1) {
                        Game.waveEffect = readBool();
                        MenuRenderer.effectParam = readValue();
                        break;
                    }
                    if (kind == 2) {
                        Game.scrollEffect = readBool();
                        boolean forward = readBool();
                        MenuRenderer.effectParam = readValue();
                        if (forward) {
                            MenuRenderer.effectOffset = 0;
                            MenuRenderer.effectForward = true;
                            break;
                        }
                        MenuRenderer.effectOffset = 62;
                        MenuRenderer.effectForward = false;
                        break;
                    }
                    if (kind == 3 && !Game.flashEffect) {
                        Game.flashEffect = readBool();
                        readBool();
                        MenuRenderer.effectParam = readValue();
                        MenuRenderer.effectStage = 3;
                    } else if (kind == 3) {
                        skipWords(6);
                    }
                    break;
                }
            case 82:
                {
                    // When the flag is 1, fifty translucent fills are rendered back to back with
                    // no wait; the second operand is read and ignored.
                    boolean flash = readBool();
                    readValue();
                    if (flash) {
                        int i = 0;
                        while (++i <= 50) {
                            MenuRenderer.fillTranslucent(0, 0, 240, 320, 285212672);
                            GameView.instance.render();
                        }
                    }
                    break;
                }
            case 84:
                {
                    // The operand's value is the register index.
                    int reg = readValue();
                    Game.registers[reg]++;
                    break;
                }
            case 85:
                playActorAnimation(readValue());
                break;
            case 86:
                {
                    readWord();
                    readWord();
                    break;
                }
            case 88:
                {
                    readWord();
                    // One word is read and ignored. play draws and advances the countdown while
                    // this flag stays set.
                    MenuRenderer.countdownRunning = true;
                    break;
                }
            case 89:
                {
                    int amount = readValue();
                    Game.party.money += amount;
                    // Also increments register 12, the counter that opcode 79 checks for
                    // achievements.
                    Game.registers[12]++;
                    MenuRenderer.showMessage(Game.screen, "\u5f97\u5230\u91d1\u94b1" + amount, 10, 1);
                    break;
                }
            case 90:
                MenuRenderer.toggleClock(Game.screen);
                break;
            case 91:
                if (readBool()) {
                    int i = 0;
                    while (++i <= 50) {
                        // Same as opcode 82's flash, but with a different fill value and no second
                        // operand.
                        MenuRenderer.fillTranslucent(0, 0, 240, 320, 301989887);
                        GameView.instance.render();
                    }
                }
                break;
            case 92:
                {
                    Game.fastMode = readBool();
                    Game.save(2);
                    break;
                }
            case 94:
                MenuRenderer.showPanel(Game.screen, 6);
                break;
            default:
                break;
        }
    }

    /**
     * Effect bit 4: 120 snowflakes. The first call seeds them and returns. On each moving frame a
     * flake drifts particleSpeed pixels sideways and falls one pixel, wrapping to stay on the
     * screen. Because % keeps the sign, the seeded speeds are -1, 0 or 1. Type 0 is drawn as a 1
     * by 1 frame and other types as a single point.
     */
    private void drawSnow(Graphics gfx) {
        int i = 0;
        Random random = new Random();
        if (!snowInit) {
            for (; i < 120; i++) {
                particleX[i] = random.nextInt() % 100 * screenW / 100 + viewX;
                particleY[i] = random.nextInt() % 100 * screenH / 100 + viewY;
                particleSpeed[i] = random.nextInt() % 2;
                particleType[i] = (byte) (random.nextInt() % 2);
            }
            snowInit = true;
            return;
        }
        gfx.setColorRgb(255, 255, 255);
        if (flicker) {
            if (gustTimer > 1) {
                gustTimer--;
            } else {
                // gustTimer falls in 13 to 27, since nextInt() % 8 spans -7 to 7. The loop retries
                // until gustDir is -1 or 1.
                gustTimer = random.nextInt() % 8 + 20;
                // pick a non-zero gust direction
                while ((gustDir = random.nextInt() % 2) == 0) {}
            }
        }
        for (; i < 120; i++) {
            if (flicker) {
                particleX[i] += particleSpeed[i];
                particleY[i]++;
                // Same wrap as the rising lines, applied on both axes.
                particleX[i] = (particleX[i] - viewX + screenW) % screenW + viewX;
                particleY[i] = (particleY[i] - viewY + screenH) % screenH + viewY;
            }
            if (particleType[i] != 0) {
                gfx.drawLine(particleX[i] - viewX, particleY[i] - viewY, particleX[i] - viewX, particleY[i] - viewY);
            } else {
                gfx.drawRectFrame(particleX[i] - viewX, particleY[i] - viewY, 1, 1);
            }
        }
    }

    /**
     * Gate for the quick-hands option; it returns true at once when Game.quickHandsOn is already
     * set. In free mode a confirmed prompt charges 5000 money when more than 5000 is held, saves
     * either way and returns true even if nothing was charged, while a refusal shows a message and
     * returns false. Outside free mode, MenuRenderer.requestOption with 8 decides.
     */
    public static boolean checkQuickHands() {
        boolean allowed = true;
        if (!Game.quickHandsOn) {
            if (TextUtil.freeMode) {
                if (MenuRenderer.confirm(Game.screen, "\u5f00\u542f\u79d2\u624b\u7a7a\u7a7a")) {
                    if (Game.party.money > 5000) {
                        Game.party.money -= 5000;
                        Game.quickHandsOn = true;
                    }
                    Game.save(2);
                } else {
                    MenuRenderer.showMessage(Game.screen, "\u6709\u4e9b\u4e1c\u897f\u9519\u8fc7\u5c31\u4e0d\u518d", 20, 1);
                    allowed = false;
                }
            } else if (!MenuRenderer.requestOption(Game.screen, 8)) {
                MenuRenderer.showMessage(Game.screen, "\u6709\u4e9b\u4e1c\u897f\u9519\u8fc7\u5c31\u4e0d\u518d", -1, 1);
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * One round of betting. It pays 400, then walks the prize rows from 1 to the last, skipping
     * row 0. Each row rolls afresh and wins when TextUtil.randomUpTo(99) is at most its threshold
     * [0]; the first win grants amount [3] of kind [1] and id [2], as items for kind 0 and
     * equipment otherwise. It returns true whenever 400 was paid, win or lose, and false only when
     * money is short.
     */
    private static boolean gamble(int table) {
        boolean played = false;
        if (Game.party.money >= 400) {
            Game.party.money -= 400;
            MenuRenderer.showMessage(Game.screen, "\u62bc\u4e0a400\u94f6", -1, 0);
            int last = Game.gambleTable[table].length - 1;
            for (int i = 1; i < last + 1; i++) {
                if (TextUtil.randomUpTo(99) <= Game.gambleTable[table][i][0]) {
                    short kind = Game.gambleTable[table][i][1];
                    short id = Game.gambleTable[table][i][2];
                    short amount = Game.gambleTable[table][i][3];
                    // The kind is flipped with 1 - kind for the record lookup, matching opcode 59.
                    UnitStats item = GameData.loadRecord(1 - kind, id);
                    MenuRenderer.showMessage(Game.screen, "\u606d\u559c\u83b7\u5f97" + item.name + amount + "\u4e2a", -1, 0);
                    if (kind == 0) {
                        Game.party.addItem(id, amount);
                    } else {
                        Game.party.addEquip(id, amount);
                    }
                    return true;
                }
            }
            MenuRenderer.showMessage(Game.screen, "\u8840\u672c\u65e0\u5f52", -1, 0);
            return true;
        }
        MenuRenderer.showMessage(Game.screen, "\u91d1\u4e0d\u8db3", -1, 0);
        return played;
    }

    /**
     * Opcode 85: plays the actor's current animation set to its end, centred on black. It works
     * like showActorAnimation without the flash, and a negative index is not handled here.
     */
    private void playActorAnimation(int actorIndex) {
        Graphics gfx = GameView.instance.getBufferGraphics();
        int centerX = screenW / 2;
        int centerY = screenH / 2;
        actors[actorIndex].setAnimation(actors[actorIndex].animSet, true);
        while (!actors[actorIndex].animFinished) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenW, screenH);
            actors[actorIndex].spriteData.paint(Game.screen, centerX, centerY, actors[actorIndex].flipX, actors[actorIndex].flipY, actors[actorIndex].frameValue);
            actors[actorIndex].updateAnimation();
            GameView.instance.render();
            Game.sleep(60L);
        }
    }

    /**
     * Binds the stage's map and sprites after loadStageData. The view bounds come from the map
     * size: 40 columns of 16 pixels give 640, so maxViewX becomes 640 - 240 = 400, and a map
     * smaller than the screen gives 0. Each actor gets its sprite by kind, builds its state from
     * its flags and restarts its animation, then relinkActors places the party. Exceptions are
     * logged, leaving the later steps undone.
     */
    private void loadResources() {
        try {
            boolean fast = true;
            int i = 0;
            if (mapId >= 0) {
                MenuRenderer.showLoadingProgress(70);
                tileMap = Stage.load(mapId, screenW, screenH);
                MenuRenderer.showLoadingProgress(76);
                mapWidth = tileMap.tileWidth * tileMap.mapColumns;
                mapHeight = tileMap.tileHeight * tileMap.mapRows;
                maxViewX = Math.max(0, mapWidth - screenW);
                maxViewY = Math.max(0, mapHeight - screenH);
                // The buffered path is allowed only when every layer up to the first split, or
                // every layer when there are no splits, is null or of type 2 or 3. drawMap uses it
                // only for the first band.
                int lastLayer = layerSplits.length > 0 ? layerSplits[0] : tileMap.layerCount - 1;
                MenuRenderer.showLoadingProgress(77);
                if (tileMap.layers != null) {
                    for (int layer = 0; layer <= lastLayer; layer++) {
                        if (tileMap.layers[layer] != null && tileMap.layers[layer].type != 2 && tileMap.layers[layer].type != 3) {
                            fast = false;
                            break;
                        }
                    }
                    MenuRenderer.showLoadingProgress(78);
                    tileMap.bufferEnabled = fast;
                }
            }
            MenuRenderer.showLoadingProgress(82);
            spriteInfos = Animation.loadAll(spriteIds);
            Actor.treasureIndex = 0;
            MenuRenderer.showLoadingProgress(85);
            for (; i < actorCount; i++) {
                actors[i].spriteData = spriteInfos[actors[i].kind];
                actors[i].initFromFlags();
                actors[i].setAnimation(actors[i].animSet, true);
            }
            MenuRenderer.showLoadingProgress(87);
            relinkActors();
            MenuRenderer.showLoadingProgress(90);
            return;
        } catch (Exception e) {
            Game.logError("loadDepend ", e);
        }
    }

    /**
     * Saves the running script so that a trigger or a cutscene can take over script and scriptPos;
     * each push must be matched by a popScript.
     */
    private void pushScript() {
        scriptStack[callDepth] = script;
        scriptPosStack[callDepth] = scriptPos;
        callDepth++;
    }

    /**
     * Restores the script and position saved by the matching pushScript.
     */
    private void popScript() {
        callDepth--;
        script = scriptStack[callDepth];
        scriptPos = scriptPosStack[callDepth];
    }

    /**
     * Reads one condition from the script stream. Kind 0 is a comparison (value, operator word,
     * value). Kind 1 is an AND over a counted list of nested conditions, and any other kind is an
     * OR. Every nested condition is evaluated even after the result is settled, because each one
     * consumes words; stopping early would leave scriptPos inside the list.
     */
    private boolean evalCondition() {
        int kind = readWord();
        if (kind != 0) {
            if (kind == 1) {
                int count = readWord();
                boolean all = true;
                for (int i = 0; i < count; i++) {
                    if (!evalCondition()) {
                        all = false;
                    }
                }
                return all;
            }
            int count = readWord();
            boolean any = false;
            for (int i = 0; i < count; i++) {
                if (evalCondition()) {
                    any = true;
                }
            }
            return any;
        }
        int left = readValue();
        int operator = readWord();
        int right = readValue();
        boolean result = false;
        // Operators 0 to 5 are ==, !=, <, >, <= and >=; any other operator yields false. Example:
        // left 3, operator 4, right 3 gives true.
        switch (operator) {
            case 0:
                if (left == right) {
                    result = true;
                }
                break;
            case 1:
                if (left != right) {
                    result = true;
                }
                break;
            case 2:
                if (left < right) {
                    result = true;
                }
                break;
            case 3:
                if (left > right) {
                    result = true;
                }
                break;
            case 4:
                if (left <= right) {
                    result = true;
                }
                break;
            case 5:
                if (left >= right) {
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns the next raw word; reading past the end of the script throws
     * ArrayIndexOutOfBoundsException.
     */
    private int readWord() {
        return script[scriptPos++];
    }

    private boolean readBool() {
        // Only the value 1 counts as true; 2 or -1 read as false.
        return readValue() == 1;
    }

    // Reads an operand: a literal, a built-in variable or a register.
    private int readValue() {
        // value starts at 1 so that a key test keeps 1 when the key was just pressed.
        int value = 1;
        int source = readWord();
        int operand = readWord();
        // Source 1 selects a built-in: 0 is frameCount, 1 to 9 the fields below, 10 to 23 a
        // key test, 24 and 25 the screen size, and 26 to 29 zero. Source 2 reads
        // Game.registers[operand]. Any other source returns the operand itself as a literal.
        switch (source) {
            case 1:
                switch (operand) {
                    case 0:
                        value = frameCount;
                        break;
                    case 1:
                        value = eventActorKind;
                        break;
                    case 2:
                        value = eventActorSlot;
                        break;
                    case 3:
                        value = eventActorAnim;
                        break;
                    case 4:
                        value = otherActorKind;
                        break;
                    case 5:
                        value = otherActorSlot;
                        break;
                    case 6:
                        value = otherActorAnim;
                        break;
                    case 7:
                        value = scriptVar7;
                        break;
                    case 8:
                        value = scriptVar8;
                        break;
                    case 9:
                        value = scriptVar9;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        // Operands 10 to 23 test key bits 1 << 0 to 1 << 13. Example: operand 12
                        // tests bit 4.
                        operand -= 10;
                        if (!GameView.isKeyJustPressed(1 << operand)) {
                            value = 0;
                        }
                        break;
                    case 24:
                        value = 240;
                        break;
                    case 25:
                        value = 320;
                        break;
                    case 26:
                        value = 0;
                        break;
                    case 27:
                        value = 0;
                        break;
                    case 28:
                        value = 0;
                        break;
                    case 29:
                        value = 0;
                        break;
                    // Unlisted built-in numbers come back as the operand itself.
                    default:
                        value = operand;
                        break;
                }
                break;
            case 2:
                value = Game.registers[operand];
                break;
            default:
                value = operand;
                break;
        }
        return value;
    }

    /**
     * Steps over a command block without running it. The block is a word, a count, then for each
     * command a length word, which is halved to get how many words, opcode included, to pass over.
     * Example: a length word of 8 skips 4 words.
     */
    private void skipBlock() {
        readWord();
        int count = readWord();
        for (int i = 0; i < count; i++) {
            skipWords(readWord() >> 1);
        }
    }

    /**
     * Restores images when play starts. It prepares the map, reloads the sprite data, rebinds each
     * actor by kind, and loads each sprite's image, storing its size as a short. A failed load is
     * printed, and the following loops use whatever spriteInfos holds.
     */
    public final void reloadResources() {
        int i = 0;
        if (tileMap != null) {
            tileMap.prepare();
        }
        try {
            spriteInfos = Animation.loadAll(spriteIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int k = 0; k < actorCount; k++) {
            actors[k].spriteData = spriteInfos[actors[k].kind];
        }
        for (; i < spriteInfos.length; i++) {
            if (spriteInfos[i] != null) {
                Animation info = spriteInfos[i];
                info.image = Game.loadImage(info.imagePath, info.variant);
                info.imageWidth = (short) info.image.getWidth();
                info.imageHeight = (short) info.image.getHeight();
            }
        }
    }

    /**
     * Draws one frame into gfx. The camera target centres focusActor. The view moves toward it by
     * scrollSpeed without overshooting, or jumps there unless smoothScroll is on, and is then
     * clamped. Example: focus at (500, 100) gives target (380, -60), and with minViewY 0 the view
     * ends at (380, 0). The visible and sorted lists are rebuilt, the map and actors drawn,
     * effects added while weatherOn is set, and the shutter drawn last.
     */
    public final void updateAndDraw(Graphics gfx) {
        int i = 0;
        if (focusActor != null) {
            targetViewX = focusActor.posX - (screenW >> 1);
            targetViewY = focusActor.posY - (screenH >> 1);
        }
        if (viewX < targetViewX) {
            viewX += scrollSpeed;
            if (viewX > targetViewX) {
                viewX = targetViewX;
            }
        }
        if (viewX > targetViewX) {
            viewX -= scrollSpeed;
            if (viewX < targetViewX) {
                viewX = targetViewX;
            }
        }
        if (viewY < targetViewY) {
            viewY += scrollSpeed;
            if (viewY > targetViewY) {
                viewY = targetViewY;
            }
        }
        if (viewY > targetViewY) {
            viewY -= scrollSpeed;
            if (viewY < targetViewY) {
                viewY = targetViewY;
            }
        }
        if (snapCamera || !smoothScroll) {
            viewX = targetViewX;
            viewY = targetViewY;
            snapCamera = false;
        }
        int x = viewX;
        int y = viewY;
        viewX = TextUtil.clamp(x, minViewX, maxViewX);
        viewY = TextUtil.clamp(y, minViewY, maxViewY);
        if (tileMap != null) {
            Stage map = tileMap;
            int newX = viewX;
            int newY = viewY;
            // A move of more than one tile in a frame sets the map's dirty flag before the new
            // scroll is stored.
            if (Math.abs(newX - map.scrollX) > map.tileWidth) {
                map.dirty = true;
            }
            if (Math.abs(newY - map.scrollY) > map.tileHeight) {
                map.dirty = true;
            }
            map.scrollX = newX;
            map.scrollY = newY;
        }
        visibleCount = 0;
        for (int k = 0; k < actorCount; k++) {
            Actor actor = actors[k];
            if (actor != null && actor.enabled && actor.onScreen) {
                visibleActors[visibleCount++] = actor;
            }
        }
        sortedCount = 0;
        // insertion sort by y so lower actors are drawn last
        for (int k = 0; k < visibleCount; k++) {
            Actor actor = visibleActors[k];
            if (actor.enabled && actor.active) {
                int slot;
                // Finds the first actor that is not above the new one, so an actor at an equal y
                // goes before the actors already there.
                for (slot = 0; slot < sortedCount && sortedActors[slot].posY < actor.posY; slot++) {}
                for (int m = sortedCount; m > slot; m--) {
                    sortedActors[m] = sortedActors[m - 1];
                }
                sortedActors[slot] = actor;
                sortedCount++;
            }
        }
        drawMap(gfx);
        if (weatherOn) {
            if ((effectMask & 1) != 0) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenW, screenH);
            }
            if ((effectMask & 2) != 0) {
                Random random = new Random();
                // streakInit is static and shared with drawRisingLines. Whichever effect seeds
                // first leaves the other using its positions, and the seeding carries over between
                // stages.
                if (!streakInit) {
                    // Rain streaks start at x = 0, 8, 16 ... with y anywhere from a screen above
                    // to a screen below the view.
                    for (; i < rainDensity * 2; i++) {
                        particleX[i] = i * 8;
                        particleY[i] = random.nextInt() % 100 * screenH / 100 + viewY;
                        particleSize[i] = random.nextInt() % 6 + 10;
                        particleSpeed[i] = Math.abs(random.nextInt() % 5 + 3);
                        particleType[i] = (byte) (random.nextInt() % 6);
                    }
                    streakInit = true;
                } else {
                    gfx.setColor(15132390);
                    // Here the timer is reseeded to a value from -59 to 99 and gustDir to 0 to 4;
                    // only drawSnow counts the timer down.
                    if (flicker && gustTimer <= 1) {
                        gustTimer = random.nextInt() % 80 + 20;
                        gustDir = Math.abs(random.nextInt() % 5);
                    }
                    for (int k = 0; k < rainDensity * 2; k++) {
                        if (flicker) {
                            // Type 0 falls 5 pixels and moves 3 left per frame, other types 7 and
                            // 5; both wrap back into the view.
                            if (particleType[k] == 0) {
                                particleY[k] += 5;
                                particleX[k] -= 3;
                            } else {
                                particleY[k] += 7;
                                particleX[k] -= 5;
                            }
                            particleY[k] = (particleY[k] - viewY + screenH) % screenH + viewY;
                            particleX[k] = (particleX[k] - viewX + screenW) % screenW + viewX;
                            // particleSpeed takes a random walk: a roll of 9 raises it, and a roll
                            // of 1 or less lowers it. It is held between 0 and 5, and anything
                            // above 5 is set to 4.
                            int roll = random.nextInt() % 10;
                            if (roll > 8) {
                                particleSpeed[k]++;
                            }
                            if (roll < 2) {
                                particleSpeed[k]--;
                            }
                            if (particleSpeed[k] < 0) {
                                particleSpeed[k] = 0;
                            }
                            if (particleSpeed[k] > 5) {
                                particleSpeed[k] = 4;
                            }
                        }
                        // Type 0 draws a one-pixel diagonal; other types draw a 7 by 13 streak
                        // leaning left.
                        if (particleType[k] == 0) {
                            gfx.drawLine(particleX[k] - viewX, particleY[k] - viewY, particleX[k] - viewX - 1, particleY[k] - viewY + 1);
                        } else {
                            gfx.drawLine(particleX[k] - viewX, particleY[k] - viewY, particleX[k] - viewX - 7, particleY[k] - viewY + 13);
                        }
                    }
                }
            }
            if ((effectMask & 4) != 0) {
                drawSnow(gfx);
            }
            if ((effectMask & 0x10) != 0) {
                drawRisingLines(gfx);
            }
        }
        drawShutter(gfx);
    }

    /**
     * Fills the whole screen count times, with a sleep of 60 between fills. Even steps are black,
     * and odd steps use the colour picked by colorIndex 0 or 1, or black for other values. With
     * count 7 that gives four black and three coloured frames.
     */
    public final void flashScreen(Graphics gfx, int count, int colorIndex) {
        for (int i = 0; i < count; i++) {
            int color;
            if ((i & 1) != 0) {
                if (colorIndex == 0) {
                    color = 16777215;
                } else if (colorIndex == 1) {
                    color = 16711680;
                } else {
                    color = 0;
                }
            } else {
                color = 0;
            }
            gfx.setColor(color);
            gfx.fillRect(0, 0, screenW, screenH);
            drawShutter(gfx);
            GameView.instance.render();
            Game.sleep(60L);
        }
    }

    public final void openDialog(String speaker, String text) {
        MenuRenderer.showDialog(speaker, text, this);
    }

    /**
     * Frees images. It releases the map, unloads and drops each sprite, then releases each actor's
     * spriteData; every actor must have spriteData set, as reloadResources leaves them.
     */
    public final void unloadResources() {
        int i = 0;
        if (tileMap != null) {
            tileMap.release();
        }
        for (int k = 0; k < spriteInfos.length; k++) {
            if (spriteInfos[k] != null) {
                spriteInfos[k].unloadImage();
                spriteInfos[k] = null;
            }
        }
        spriteInfos = null;
        for (; i < actorCount; i++) {
            actors[i].spriteData.release();
            actors[i].spriteData = null;
        }
    }

    /**
     * Runs every trigger script that lists this trigger number, and a script that lists it twice
     * runs twice. Each run saves the caller's script, starts at word 0 and checks the condition;
     * if it holds, it runs up to the command count, stopping early when opcode 36 sets
     * scriptBreak. play fires 0 and 1 at start, 3 each frame, 8 while any key is down, and 2 on
     * exit.
     */
    public final void runEvents(int trigger) {
        if (triggerKeys != null) {
            for (int s = 0; s < triggerKeys.length; s++) {
                for (int t = 0; t < triggerKeys[s].length; t++) {
                    // Keys are signed bytes, so only triggers from -128 to 127 can match.
                    if (trigger == triggerKeys[s][t]) {
                        pushScript();
                        script = triggerScripts[s];
                        scriptPos = 0;
                        scriptBreak = false;
                        if (evalCondition()) {
                            // Each command starts with a length word, which is stepped over before
                            // the opcode is read.
                            short count = script[scriptPos++];
                            lastActorMode = Actor.mode;
                            for (int c = 0; c < count && !scriptBreak; c++) {
                                scriptPos++;
                                executeCommand(script[scriptPos++]);
                            }
                        }
                        popScript();
                    }
                }
            }
        }
    }

    /**
     * Draws tile layers and actors in bands. Example: splits {1, 3} on a 5-layer map draw layers 0
     * to 1 then layer-0 actors, layers 2 to 3 then layer-1 actors, then layer 4 above everything.
     * Effect bit 8 or Game.hideMap skips the tiles but not the actors, and a split lower than the
     * previous one draws no tiles for its band. Without splits, the whole map and the layer-0
     * actors are drawn.
     */
    public final void drawMap(Graphics gfx) {
        if (layerSplits.length != 0) {
            int from = 0;
            for (int s = 0; s < layerSplits.length; s++) {
                byte to = layerSplits[s];
                if (tileMap != null && to >= from) {
                    // Only the first band clears to the map's background colour, and only that
                    // band can use the buffered paint.
                    if (s == 0) {
                        gfx.setColor(tileMap.backgroundColor);
                        gfx.fillRect(0, 0, screenW, screenH);
                    }
                    if ((effectMask & 8) == 0 && !Game.hideMap) {
                        if (tileMap.bufferEnabled && s == 0) {
                            tileMap.paintBuffered(gfx, from, to);
                        } else {
                            tileMap.paint(gfx, from, to);
                        }
                    }
                }
                drawActorsOnLayer(gfx, s);
                from = to + 1;
            }
            if (tileMap != null && (effectMask & 8) == 0 && !Game.hideMap && from < tileMap.layerCount) {
                tileMap.paint(gfx, from, tileMap.layerCount - 1);
            }
            // MenuRenderer.drawHighlight is called once for each marked on-screen actor, and the
            // wave, scroll and flash overlays follow.
            for (int k = actorCount - 1; k >= 0; k--) {
                if (actors[k].onScreen && actors[k].marked) {
                    MenuRenderer.drawHighlight();
                }
            }
            if (Game.waveEffect) {
                MenuRenderer.drawWaveEffect();
            }
            if (Game.scrollEffect) {
                MenuRenderer.drawScrollEffect();
            }
            if (Game.flashEffect) {
                MenuRenderer.drawFlashEffect();
            }
            return;
        }
        if (tileMap != null) {
            gfx.setColor(tileMap.backgroundColor);
            gfx.fillRect(0, 0, screenW, screenH);
            if (tileMap.bufferEnabled) {
                tileMap.paintBuffered(gfx, 0, tileMap.layerCount - 1);
            } else {
                tileMap.paint(gfx, 0, tileMap.layerCount - 1);
            }
        }
        drawActorsOnLayer(gfx, 0);
    }

    /**
     * Runs the stage until running turns false. Each frame reads keys, ticks the map, handles the
     * menu keys, fires triggers 8 and 3, updates actors and draws. It then overlays the banners,
     * countdown and clock, renders and waits out Game.FRAME_MS. Afterwards trigger 2 runs and
     * every loaded table, the actors and the script stack are released and nulled, so a Scene can
     * be played only once.
     */
    public final void play() {
        int poolIndex = 0;
        reloadResources();
        runEvents(0);
        GameView view = GameView.instance;
        updateAndDraw(view.getBufferGraphics());
        view.render();
        TextUtil.playMusic(0, true);
        runEvents(1);
        GameView frameView = GameView.instance;
        Graphics gfx = frameView.getBufferGraphics();
        hasTitle = true;
        titleFrame = 0;
        while (running) {
            long frameEnd = System.currentTimeMillis() + Game.FRAME_MS;
            if (clockReset) {
                startTime = System.currentTimeMillis();
                clockReset = false;
            }
            GameView.updateKeyState();
            if (tileMap != null) {
                tileMap.tick();
            }
            // Menu keys work only when Game.inputMode is not 0 and no transition is running. The
            // pause menu is also blocked while register 0 is 5.
            if (Game.inputMode != 0 && !GameView.inTransition) {
                if (GameView.isKeyJustPressed(4096)) {
                    GameView.clearAllInput();
                } else if (GameView.isKeyJustPressed(8192)) {
                    if (Game.registers[0] != 5) {
                        MenuRenderer.showPauseMenu(Game.screen);
                        GameView.clearAllInput();
                    }
                } else if (GameView.isKeyJustPressed(1024)) {
                    MenuRenderer.openMenu(Game.screen, 3);
                    GameView.clearAllInput();
                }
            }
            if (GameView.isAnyKeyPressed()) {
                runEvents(8);
            }
            runEvents(3);
            for (int i = actorCount - 1; i >= 0; i--) {
                Actor actor = actors[i];
                // Active actors run off screen too: update is what finds them on screen again.
                if (actor.onScreen || actor.active) {
                    actor.update();
                    actor.tick();
                    actor.updateAnimation();
                }
            }
            updateAndDraw(gfx);
            // bannerIndex is a one-shot: its string is drawn for one frame, then reset, and it also
            // cancels the stage title.
            if (bannerIndex >= 0) {
                MenuRenderer.drawTitleBar(gfx, strings[bannerIndex], 80, 0, 80);
                bannerIndex = -1;
                hasTitle = false;
            }
            // Title animation over 51 frames: frames 0 to 16 slide down from y -34 to -2, frames
            // 17 to 33 stay at 0, and frames 34 to 50 slide back up from -2 to -34.
            if (hasTitle) {
                String text = title;
                if (titleFrame < 17) {
                    MenuRenderer.drawTitleBar(gfx, text, 0, titleFrame * 2 - 34, 240);
                } else if (titleFrame > 33) {
                    MenuRenderer.drawTitleBar(gfx, text, 0, (50 - titleFrame) * 2 - 34, 240);
                } else {
                    MenuRenderer.drawTitleBar(gfx, text, 0, 0, 240);
                }
                titleFrame++;
                if (titleFrame > 50) {
                    hasTitle = false;
                    titleFrame = 0;
                }
            }
            GameView.clearKeyState();
            boolean timerOn = MenuRenderer.countdownRunning;
            // The countdown bar is 60 pixels high minus twice register 14, and it blinks once
            // register 14 passes 20. Example: register 14 at 25 leaves a blinking 10-pixel bar.
            // The bar is hidden while register 0 is 9.
            if (Game.registers[0] != 9 & timerOn) {
                gfx.setColor(2863571);
                gfx.drawString("\u8ba1\u65f6", 10, 90, 0);
                gfx.setColor(0);
                gfx.drawRectFrame(19, 109, 12, 60);
                blinkCounter++;
                if (((Game.registers[14] * 2 > 40 ? 1 : 0) & (blinkCounter % 2 == 0 ? 1 : 0)) != 0) {
                    gfx.setColor(16715019);
                } else {
                    gfx.setColor(2863571);
                }
                gfx.fillRect(20, 110, 10, 60 - Game.registers[14] * 2);
            }
            // A clock minute passes each time at least 900 ms (three 300 ms units) have passed
            // since startTime, and clockReset restarts that count on the next frame. Sixty minutes
            // advance clockHours, which wraps at 24.
            if (MenuRenderer.clockRunning && (System.currentTimeMillis() - startTime) / 300L >= 3L) {
                Game.clockMinutes++;
                // While the countdown runs, each clock minute adds a step into register 14, unless
                // register 7 is 6, which stops the countdown. At step 30 the countdown fails: a
                // message is shown, register 7 is reset, and the game moves to scene 11 at (93,
                // 310).
                if (MenuRenderer.countdownRunning) {
                    if (Game.registers[7] == 6) {
                        MenuRenderer.countdownRunning = false;
                    } else {
                        Game.fireStep++;
                        Game.registers[14] = Game.fireStep;
                    }
                }
                if (Game.clockMinutes >= 60) {
                    Game.clockMinutes = 0;
                    // clockHours is a byte; the pre-increment and % 24 keep it within 0 to 23.
                    Game.clockHours = (byte) (++Game.clockHours % 24);
                }
                if (Game.fireStep == 30) {
                    blinkCounter = 0;
                    MenuRenderer.countdownRunning = false;
                    MenuRenderer.showMessage(Game.screen, "\u653e\u706b\u5931\u8d25", 10, 1);
                    Game.registers[7] = 0;
                    Game.setScene(11, 93, 310, 0);
                    Game.fireStep = 0;
                }
                clockReset = true;
            }
            MenuRenderer.drawFieldOverlay();
            frameView.render();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
            frameCount++;
        }
        runEvents(2);
        if (tileMap != null) {
            tileMap.unload();
            tileMap = null;
        }
        spriteIds = null;
        layerSplits = null;
        MenuRenderer.showLoadingProgress(0);
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = null;
            }
            strings = null;
        }
        if (spriteInfos != null) {
            for (int i = 0; i < spriteInfos.length; i++) {
                if (spriteInfos[i] != null) {
                    spriteInfos[i].release();
                }
                spriteInfos[i] = null;
            }
            spriteInfos = null;
        }
        MenuRenderer.showLoadingProgress(2);
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                }
                actors[i] = null;
            }
            actors = null;
        }
        if (visibleActors != null) {
            for (int i = 0; i < visibleActors.length; i++) {
                if (visibleActors[i] != null) {
                    visibleActors[i].release();
                }
                visibleActors[i] = null;
            }
            visibleActors = null;
        }
        if (sortedActors != null) {
            for (int i = 0; i < sortedActors.length; i++) {
                if (sortedActors[i] != null) {
                    sortedActors[i].release();
                }
                sortedActors[i] = null;
            }
            sortedActors = null;
        }
        MenuRenderer.showLoadingProgress(6);
        if (cutsceneTracks != null) {
            for (int i = 0; i < cutsceneTracks.length; i++) {
                if (cutsceneTracks[i] != null) {
                    for (int j = 0; j < cutsceneTracks[i].length; j++) {
                        cutsceneTracks[i][j] = null;
                    }
                    cutsceneTracks[i] = null;
                }
            }
            cutsceneTracks = null;
        }
        if (sceneTracks != null) {
            for (int i = 0; i < sceneTracks.length; i++) {
                sceneTracks[i] = null;
            }
            sceneTracks = null;
        }
        if (cutsceneScripts != null) {
            for (int i = 0; i < cutsceneScripts.length; i++) {
                cutsceneScripts[i] = null;
            }
        }
        MenuRenderer.showLoadingProgress(10);
        if (triggerKeys != null) {
            for (int i = 0; i < triggerKeys.length; i++) {
                triggerKeys[i] = null;
            }
            triggerKeys = null;
        }
        if (triggerScripts != null) {
            for (int i = 0; i < triggerScripts.length; i++) {
                triggerScripts[i] = null;
            }
            triggerScripts = null;
        }
        script = null;
        if (scriptStack != null) {
            for (int i = 0; i < scriptStack.length; i++) {
                scriptStack[i] = null;
            }
            scriptStack = null;
        }
        scriptPosStack = null;
        MenuRenderer.showLoadingProgress(14);
        playerActor = null;
        for (; poolIndex < actorPool.length; poolIndex++) {
            actorPool[poolIndex] = null;
        }
        actorPool = null;
    }

    /**
     * Per-frame work for the blocking opcodes 17 and 18. It ticks the map and advances the
     * animations of on-screen actors only, without calling their update or tick.
     */
    public final void updateActors() {
        if (tileMap != null) {
            tileMap.tick();
        }
        for (int i = actorCount - 1; i >= 0; i--) {
            Actor actor = actors[i];
            if (actor.onScreen) {
                actor.updateAnimation();
            }
        }
    }

    /**
     * Draws a frame only when both the map and the sprite data are loaded, so it does nothing
     * before loadResources or after unloading.
     */
    public final void redrawIfReady() {
        if (tileMap != null && spriteInfos != null) {
            updateAndDraw(Game.screen);
        }
    }

    // Links party members' actors into a follow chain behind the leader.
    public final void relinkActors() {
        int i = 0;
        short[] types = new short[Game.party.memberCount];
        // Clears the leader of each pool slot from index memberCount - 1 upward before the chain
        // is rebuilt.
        for (int k = Game.party.memberCount - 1; k < actorPool.length; k++) {
            if (actorPool[k] != null) {
                actorPool[k].leader = null;
            }
        }
        for (int k = 0; k < types.length; k++) {
            types[k] = Game.party.members[k].typeId;
        }
        Actor previous = null;
        // Walks the members in party order. The first member with a pooled actor becomes the
        // player and the focus, and each later one follows the previously linked actor; members
        // with no pooled actor are skipped without breaking the chain. Example: typeIds {2, 0}
        // make pool[2] the player and pool[0] its follower. Each linked actor is set on screen.
        for (; i < types.length; i++) {
            if (actorPool[types[i]] != null) {
                if (i == 0) {
                    playerActor = actorPool[types[i]];
                    playerActor.leader = null;
                    focusActor = playerActor;
                    previous = playerActor;
                } else {
                    actorPool[types[i]].setLeader(previous);
                    previous = actorPool[types[i]];
                }
                previous.onScreen = true;
            }
        }
    }
}
