/*
 * Keeps one map entity's state: its position and velocity, a sprite animation, hit and attack
 * boxes given as offsets from the position, a bit-flag word and per-instance args read by load.
 * update moves the actor by its velocity, or, when it has a leader, replays the leader's recent
 * states through a two-slot history. tick handles input and terrain pushback for the player, and
 * collision events and flag-selected behaviours (roaming enemies, blockers, treasure chests, spawn
 * and save points) for every other actor. updateAnimation advances frames. Collisions and state
 * changes reach the Scene by filling its eventActor and otherActor fields and then calling
 * runEvents with a code.
 */
package com.example.game2;

import app.gfx.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public final class Actor {
    /**
     * Shared by all actors and read by update for followers: 0 follows and re-seeds a disabled
     * follower, 1 follows and forces it enabled, 2 stacks it on the leader. tick switches between
     * 0 and 2 when key 8 is pressed.
     */
    public static int mode = 0;
    /**
     * initFromFlags increments this once for each treasure actor (flag 4096), so each chest gets
     * its own bit index into Game.stageFlags[Game.currentStage].
     */
    public static int treasureIndex = 0;
    /**
     * Stays null until setLeader. It then holds two rows of {x, y, layer, terrainType, animSet %
     * 8, loop ? 1 : 0}.
     */
    public int[][] history = null;
    public Animation spriteData;
    /**
     * Holds {left, top, right, bottom} offsets from posX/posY. load turns the stored width and
     * height into right and bottom. The overlap checks, resolveTerrain and update index all four
     * entries, so the empty array the constructors assign has to be replaced before those run.
     */
    public short[] hitBox;
    /**
     * Uses the same layout as hitBox. It is only ever tested against another actor's hitBox.
     * Roaming enemies use it as a detection area that grows while they chase.
     */
    public short[] attackBox;
    public int layer;
    /**
     * When ignoreLayer is false, the overlap checks only match two actors whose terrainType is
     * equal. resolveTerrain uses 0 and 2 to choose which tile codes block. Value 8 skips terrain
     * pushback and selects the alternate player animations.
     */
    public int terrainType;
    /**
     * Their meaning depends on flags. For flag 32, args[0] is an actorPool slot. For flag 2048,
     * args[0] == 1 lets the actor re-enable and args[1..] are battle ids. For flag 4096,
     * args[0..4] give the reward type, index, lock and amounts.
     */
    public short[] args;
    public boolean oneShot;
    public boolean active;
    public boolean enabled;
    public boolean onScreen;
    public boolean fixedToScreen;
    public boolean marked;
    public Actor leader;
    public int animSet;
    public int prevAnimSet;
    public int frameIndex;
    /**
     * Holds the low ten bits of the current sequence entry. This is the frame number passed to
     * Animation.paint.
     */
    public int frameValue;
    public int frameTicks;
    public boolean animFinished;
    public boolean loop;
    /**
     * rangeMinX, rangeMinY, rangeMaxX and rangeMaxY are the patrol bounds set by
     * setupMovementRange. While not chasing, tick clamps the position into them.
     */
    private int rangeMinX;
    private int rangeMinY;
    private int rangeMaxX;
    private int rangeMaxY;
    private boolean chasing;
    private boolean moveHorizontal;
    public boolean flipX;
    public boolean flipY;
    public short kind;
    public short subType;
    /**
     * writeIndex and readIndex select history rows for followLeader. For treasure actors,
     * writeIndex instead stores the chest's stageFlags bit.
     */
    private int writeIndex;
    private int readIndex;
    private int historyCount;
    /**
     * Counts ticks while a roaming actor is disabled after starting a battle.
     */
    private int waitTicks;
    public Scene stage;
    /**
     * Bits 0, 1, 2, 3, 6 and 7 are copied into flipX, flipY, active, enabled, oneShot and
     * fixedToScreen by load. getFlag and setFlag route those bits to the fields instead of this
     * word. Other bits select behaviour: 32, 256, 512, 2048, 4096, 8192, 16384, 32768 and 65536.
     */
    public int flags;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    /**
     * velX and velY are added to the position on every update that has no leader. resolveTerrain
     * reads their signs to decide which side to push the actor out from.
     */
    public int velX;
    public int velY;
    /**
     * In update, an axis snaps to its target value once the actor is within one velocity step of
     * it.
     */
    public int targetX;
    public int targetY;
    public int speed;

    /**
     * Sets defaults only. stage stays null, so any method that touches the scene needs stage
     * assigned first.
     */
    public Actor() {
        this.loop = true;
        this.hitBox = new short[0];
        this.attackBox = new short[0];
        this.args = new short[0];
        this.enabled = true;
        this.onScreen = true;
        this.fixedToScreen = false;
        this.rangeMinX = 0;
        this.rangeMinY = 0;
        this.rangeMaxX = 0;
        this.rangeMaxY = 0;
        this.chasing = true;
        this.moveHorizontal = true;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.historyCount = 0;
        this.waitTicks = 0;
    }

    public Actor(Scene stage) {
        this.loop = true;
        this.hitBox = new short[0];
        this.attackBox = new short[0];
        this.args = new short[0];
        this.enabled = true;
        this.onScreen = true;
        this.fixedToScreen = false;
        this.rangeMinX = 0;
        this.rangeMinY = 0;
        this.rangeMaxX = 0;
        this.rangeMaxY = 0;
        this.chasing = true;
        this.moveHorizontal = true;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.historyCount = 0;
        this.waitTicks = 0;
        this.stage = stage;
    }

    /**
     * Any exception from the Animation constructor is swallowed, which leaves spriteData null. The
     * actor starts inactive and disabled, with no stage.
     */
    public Actor(String filePath) {
        this.loop = true;
        this.hitBox = new short[0];
        this.attackBox = new short[0];
        this.args = new short[0];
        this.enabled = true;
        this.onScreen = true;
        this.fixedToScreen = false;
        this.rangeMinX = 0;
        this.rangeMinY = 0;
        this.rangeMaxX = 0;
        this.rangeMaxY = 0;
        this.chasing = true;
        this.moveHorizontal = true;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.historyCount = 0;
        this.waitTicks = 0;
        try {
            this.spriteData = new Animation(filePath, 0);
        } catch (Exception e) {
        }
        this.active = false;
        this.enabled = false;
    }

    /**
     * Turns both hit boxes into absolute rectangles by adding each actor's position, then
     * delegates to TextUtil.rectsOverlap. For example, posX 100, posY 50 with hitBox {-8,-12,7,2}
     * becomes the rectangle (92,38)-(107,52). A null other gives false.
     */
    private boolean overlapsHitBox(Actor other, boolean ignoreLayer) {
        if (other == null) {
            return false;
        }
        boolean overlap = TextUtil.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[3], other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
        if (!ignoreLayer) {
            return this.terrainType == other.terrainType && overlap;
        }
        return overlap;
    }

    /**
     * Tests this actor's attackBox against the other actor's hitBox, so an actor with a wide
     * attackBox detects others before their bodies touch.
     */
    private boolean overlapsAttackBox(Actor other, boolean ignoreLayer) {
        if (other == null) {
            return false;
        }
        boolean overlap = TextUtil.rectsOverlap(this.posX + this.attackBox[0], this.posY + this.attackBox[1], this.posX + this.attackBox[2], this.posY + this.attackBox[3], other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.posX + other.hitBox[2], other.posY + other.hitBox[3]);
        if (!ignoreLayer) {
            return this.terrainType == other.terrainType && overlap;
        }
        return overlap;
    }

    // Follows the leader with a two-entry delay buffer of its past states.
    private void followLeader() {
        // Until two entries exist, it only records the leader's current state in the next slot and
        // leaves the follower where it is. setLeader leaves the count at 1, so the first call
        // fills slot 1.
        if (this.historyCount < 2) {
            this.writeIndex = (this.writeIndex + 1) % 2;
            this.history[this.writeIndex][0] = this.leader.posX;
            this.history[this.writeIndex][1] = this.leader.posY;
            this.history[this.writeIndex][2] = this.leader.layer;
            this.history[this.writeIndex][3] = this.leader.terrainType;
            this.history[this.writeIndex][4] = this.leader.animSet % 8;
            this.history[this.writeIndex][5] = !this.leader.loop ? 0 : 1;
            this.historyCount++;
            return;
        }
        // Takes the older row. After setLeader, the reads go slot 0, then slot 1, then slot 0
        // again, so the follower trails the leader by the states recorded two moves earlier.
        this.posX = this.history[this.readIndex][0];
        this.posY = this.history[this.readIndex][1];
        this.layer = this.history[this.readIndex][2];
        this.terrainType = this.history[this.readIndex][3];
        this.animSet = this.history[this.readIndex][4];
        this.loop = this.history[this.readIndex][5] == 1;
        // forceReset is false, so a walk cycle that matches the stored animSet keeps running
        // instead of restarting.
        setAnimation(this.animSet, false);
        this.velX = this.leader.velX;
        this.velY = this.leader.velY;
        // When the leader stands still, the ring is not advanced. The follower keeps re-reading
        // the same row and holds its gap instead of walking onto the leader.
        if (this.leader.velX == 0 && this.leader.velY == 0) {
            this.velX = 0;
            this.velY = 0;
            return;
        }
        // Overwrites the row that was just consumed with the leader's current state, then moves
        // readIndex to the other row, which is now the older one.
        this.writeIndex = this.readIndex;
        this.history[this.writeIndex][0] = this.leader.posX;
        this.history[this.writeIndex][1] = this.leader.posY;
        this.history[this.writeIndex][2] = this.leader.layer;
        this.history[this.writeIndex][3] = this.leader.terrainType;
        this.history[this.writeIndex][4] = this.leader.animSet % 8;
        this.history[this.writeIndex][5] = !this.leader.loop ? 0 : 1;
        this.readIndex = (this.readIndex + 1) % 2;
    }

    /**
     * Undoes the last update move, because update saves prevX and prevY just before adding the
     * velocity.
     */
    private void restorePosition() {
        this.posX = this.prevX;
        this.posY = this.prevY;
    }

    private void checkCollisions() {
        // Player overlaps are reported with code 4 for this actor's hit box and code 5 for its
        // attack box. ignoreLayer is true, so terrainType does not matter.
        if (overlapsHitBox(this.stage.playerActor, true)) {
            this.stage.eventActorKind = this.kind;
            this.stage.eventActorSlot = this.subType;
            this.stage.eventActorAnim = this.animSet;
            this.stage.runEvents(4);
        }
        if (overlapsAttackBox(this.stage.playerActor, true)) {
            this.stage.eventActorKind = this.kind;
            this.stage.eventActorSlot = this.subType;
            this.stage.eventActorAnim = this.animSet;
            this.stage.runEvents(5);
        }
        // Only actors carrying flag 256 test each other. Each pair that overlaps fires code 6 (hit
        // box) or 7 (attack box), with the other actor's identity in the otherActor fields.
        if ((this.flags & 256) != 0) {
            for (int i = 0; i < this.stage.actorCount; i++) {
                // Skips null slots, inactive actors, actors without flag 256 and this actor
                // itself.
                if (!(this.stage.actors[i] == null || !this.stage.actors[i].active || (this.stage.actors[i].flags & 256) == 0 || this.stage.actors[i] == this)) {
                    if (overlapsHitBox(this.stage.actors[i], true)) {
                        this.stage.eventActorKind = this.kind;
                        this.stage.eventActorSlot = this.subType;
                        this.stage.eventActorAnim = this.animSet;
                        this.stage.otherActorKind = this.stage.actors[i].kind;
                        this.stage.otherActorSlot = this.stage.actors[i].subType;
                        this.stage.otherActorAnim = this.stage.actors[i].animSet;
                        this.stage.runEvents(6);
                    }
                    if (overlapsAttackBox(this.stage.actors[i], true)) {
                        this.stage.eventActorKind = this.kind;
                        this.stage.eventActorSlot = this.subType;
                        this.stage.eventActorAnim = this.animSet;
                        this.stage.otherActorKind = this.stage.actors[i].kind;
                        this.stage.otherActorSlot = this.stage.actors[i].subType;
                        this.stage.otherActorAnim = this.stage.actors[i].animSet;
                        this.stage.runEvents(7);
                    }
                }
            }
        }
    }

    /**
     * Picks an axis and a half-span from TextUtil.randomInRange(16, 24) around the current
     * position. For example, posX 100 with span 20 gives 80..120. The other axis collapses to its
     * current coordinate, so the clamp in tick pins it. The starting direction is random, at the
     * current speed.
     */
    private void setupMovementRange() {
        this.moveHorizontal = TextUtil.randomInRange(0, 1) == 0;
        int range = TextUtil.randomInRange(16, 24);
        if (this.moveHorizontal) {
            this.rangeMinX = this.posX - range;
            this.rangeMaxX = this.posX + range;
            this.rangeMinY = this.posY;
            this.rangeMaxY = this.posY;
            int direction = TextUtil.randomInRange(0, 1) != 0 ? -1 : 1;
            this.velX = this.speed * direction;
            this.velY = 0;
            return;
        }
        this.rangeMinY = this.posY - range;
        this.rangeMaxY = this.posY + range;
        this.rangeMinX = this.posX;
        this.rangeMaxX = this.posX;
        int direction = TextUtil.randomInRange(0, 1) != 0 ? -1 : 1;
        this.velY = this.speed * direction;
        this.velX = 0;
    }

    /**
     * Reuses the scene's single spare actor. It is only restarted when it is not already active,
     * so a long overlap does not restart its animation every tick. It appears 40 pixels above this
     * actor.
     */
    private void spawnChild() {
        if (!this.stage.spareActor.active) {
            this.stage.spareActor.setAnimation(0, true);
            this.stage.spareActor.active = true;
            this.stage.spareActor.enabled = true;
            this.stage.spareActor.loop = true;
            this.stage.spareActor.posX = this.posX;
            this.stage.spareActor.posY = this.posY - 40;
        }
    }

    // Pushes the actor out of blocking tiles and slides it along corners.
    private void resolveTerrain() {
        // Terrain type 8 skips all tile pushback.
        if (this.terrainType == 8) {
            return;
        }

        int leftBound = this.posX + this.hitBox[0];
        int rightBound = this.posX + this.hitBox[2];
        int topBound = this.posY + this.hitBox[1];
        int bottomBound = this.posY + this.hitBox[3];
        // Converts the box edges to tile columns and rows, clamped into the map. For example, a
        // left edge of 92 with 16-pixel tiles gives column 5.
        int minCol = TextUtil.clamp(leftBound / this.stage.tileMap.tileWidth, 0, this.stage.tileMap.mapColumns - 1);
        int maxCol = TextUtil.clamp(rightBound / this.stage.tileMap.tileWidth, 0, this.stage.tileMap.mapColumns - 1);
        int minRow = TextUtil.clamp(topBound / this.stage.tileMap.tileHeight, 0, this.stage.tileMap.mapRows - 1);
        int maxRow = TextUtil.clamp(bottomBound / this.stage.tileMap.tileHeight, 0, this.stage.tileMap.mapRows - 1);

        boolean foundTerrain = false;
        // The first tile found with raw value 4 or 5 sets terrainType to 0 or 2. For example, (5 -
        // 4) << 1 = 2. Only the first match counts.
        for (int col = minCol; col <= maxCol; col++) {
            for (int row = minRow; row <= maxRow; row++) {
                byte tileType = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * row) + col];
                if (tileType >= 4 && tileType <= 5) {
                    this.terrainType = (tileType - 4) << 1;
                    foundTerrain = true;
                    break;
                }
            }
            if (foundTerrain) {
                break;
            }
        }

        int collisionFlags = 0;
        for (int col = minCol; col <= maxCol; col++) {
            for (int row = minRow; row <= maxRow; row++) {
                int tileIndex = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * row) + col] & 63;
                // A tile blocks when its low six bits are 0, or are 9 with terrainType 0, or are 8
                // with terrainType 2. Only a box edge moving toward the tile is pushed. The
                // collision bits are 4 for left, 8 for right, 1 for top and 2 for bottom.
                if (tileIndex == 0 || (this.terrainType == 0 && tileIndex == 9) || (this.terrainType == 2 && tileIndex == 8)) {
                    if (col == minCol && this.velX < 0) {
                        // Places the left edge on the blocking tile's right boundary. For example,
                        // col 5, 16-pixel tiles and hitBox[0] -8 give posX = 96 + 8 = 104.
                        this.posX = ((col + 1) * this.stage.tileMap.tileWidth) - this.hitBox[0];
                        collisionFlags |= 4;
                    }
                    if (col == maxCol && this.velX > 0) {
                        // Places the right edge one pixel short of the tile. For example, col 7,
                        // width 16 and hitBox[2] 7 give posX = 112 - 7 - 1 = 104.
                        this.posX = (this.stage.tileMap.tileWidth * col) - this.hitBox[2] - 1;
                        collisionFlags |= 8;
                    }
                    if (row == minRow && this.velY < 0) {
                        this.posY = ((row + 1) * this.stage.tileMap.tileHeight) - this.hitBox[1];
                        collisionFlags |= 1;
                    }
                    if (row == maxRow && this.velY > 0) {
                        this.posY = (this.stage.tileMap.tileHeight * row) - this.hitBox[3] - 1;
                        collisionFlags |= 2;
                    }
                }
            }
        }

        // After a left block, the code checks the upper-left corner tile, which is compared raw
        // and not masked. If that tile is -1 or the passable code of the other terrain, the actor
        // slides up. The slide is speed minus the horizontal distance it actually moved, so with
        // speed 8 and no horizontal progress it slides 8. Math.max caps the slide, and returning
        // here allows at most one slide per call.
        if ((collisionFlags & 4) != 0) {
            byte topTile = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * minRow) + minCol];
            if (topTile == -1 || (this.terrainType == 0 && topTile == 8) || (this.terrainType == 2 && topTile == 9)) {
                this.posY -= this.speed - Math.abs(this.posX - this.prevX);
                this.posY = Math.max(((minRow + 1) * this.stage.tileMap.tileHeight) - this.hitBox[3] - 1, this.posY);
                return;
            }
            // If the upper corner is closed, the code tries the lower-left corner and slides down
            // instead, with Math.min capping the slide.
            byte bottomTile = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * maxRow) + minCol];
            if (bottomTile == -1 || (this.terrainType == 0 && bottomTile == 8) || (this.terrainType == 2 && bottomTile == 9)) {
                this.posY += this.speed - Math.abs(this.posX - this.prevX);
                this.posY = Math.min((this.stage.tileMap.tileHeight * maxRow) - this.hitBox[1] + 1, this.posY);
                return;
            }
        }

        // Does the same corner slide for a right-side block, using the tiles in maxCol.
        if ((collisionFlags & 8) != 0) {
            byte topTile = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * minRow) + maxCol];
            if (topTile == -1 || (this.terrainType == 0 && topTile == 8) || (this.terrainType == 2 && topTile == 9)) {
                this.posY -= this.speed - Math.abs(this.posX - this.prevX);
                this.posY = Math.max(((minRow + 1) * this.stage.tileMap.tileHeight) - this.hitBox[3] - 1, this.posY);
                return;
            }
            byte bottomTile = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * maxRow) + maxCol];
            if (bottomTile == -1 || (this.terrainType == 0 && bottomTile == 8) || (this.terrainType == 2 && bottomTile == 9)) {
                this.posY += this.speed - Math.abs(this.posX - this.prevX);
                this.posY = Math.min((this.stage.tileMap.tileHeight * maxRow) - this.hitBox[1] + 1, this.posY);
                return;
            }
        }

        // A top block slides the actor sideways instead. The slide is speed minus the vertical
        // distance it moved, toward whichever upper corner is open.
        if ((collisionFlags & 1) != 0) {
            byte leftTile = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * minRow) + minCol];
            if (leftTile == -1 || (this.terrainType == 0 && leftTile == 8) || (this.terrainType == 2 && leftTile == 9)) {
                this.posX -= this.speed - Math.abs(this.posY - this.prevY);
                this.posX = Math.max(this.posX, ((minCol + 1) * this.stage.tileMap.tileWidth) - this.hitBox[2] - 1);
                return;
            }
            byte rightTile = this.stage.tileMap.attributeLayer.attributes[(minRow * this.stage.tileMap.mapColumns) + maxCol];
            if (rightTile == -1 || (this.terrainType == 0 && rightTile == 8) || (this.terrainType == 2 && rightTile == 9)) {
                this.posX += this.speed - Math.abs(this.posY - this.prevY);
                this.posX = Math.min(this.posX, (this.stage.tileMap.tileWidth * maxCol) - this.hitBox[0] + 1);
                return;
            }
        }

        // A bottom block uses the same sideways slide with the lower corner tiles.
        if ((collisionFlags & 2) != 0) {
            byte leftTile = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * maxRow) + minCol];
            if (leftTile == -1 || (this.terrainType == 0 && leftTile == 8) || (this.terrainType == 2 && leftTile == 9)) {
                this.posX -= this.speed - Math.abs(this.posY - this.prevY);
                this.posX = Math.max(this.posX, ((minCol + 1) * this.stage.tileMap.tileWidth) - this.hitBox[2] - 1);
            } else {
                byte rightTile = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * maxRow) + maxCol];
                // Neither lower corner is open, so no slide happens.
                if (rightTile != -1 && ((this.terrainType != 0 || rightTile != 8) && (this.terrainType != 2 || rightTile != 9))) {
                    return;
                }
                this.posX += this.speed - Math.abs(this.posY - this.prevY);
                this.posX = Math.min(this.posX, (this.stage.tileMap.tileWidth * maxCol) - this.hitBox[0] + 1);
            }
        }
    }

    /**
     * The stage and the Animation object are shared with the original. The box and args arrays are
     * fresh arrays, so changing the copy's boxes does not change the original's. subType, leader,
     * history, speed, targets, previous position and patrol state are not copied and keep the
     * defaults from new Actor().
     */
    public final Actor copy() {
        Actor copy = new Actor();
        copy.stage = this.stage;
        copy.kind = this.kind;
        copy.spriteData = this.spriteData;
        copy.animSet = this.animSet;
        copy.prevAnimSet = this.prevAnimSet;
        copy.frameIndex = this.frameIndex;
        copy.frameValue = this.frameValue;
        copy.frameTicks = this.frameTicks;
        copy.loop = this.loop;
        copy.animFinished = this.animFinished;
        copy.layer = this.layer;
        copy.terrainType = this.terrainType;
        copy.flags = this.flags;
        copy.flipX = this.flipX;
        copy.flipY = this.flipY;
        copy.enabled = this.enabled;
        copy.active = this.active;
        copy.onScreen = this.onScreen;
        copy.oneShot = this.oneShot;
        copy.fixedToScreen = this.fixedToScreen;
        copy.posX = this.posX;
        copy.posY = this.posY;
        copy.velX = this.velX;
        copy.velY = this.velY;
        copy.hitBox = new short[this.hitBox.length];
        System.arraycopy(this.hitBox, 0, copy.hitBox, 0, this.hitBox.length);
        copy.attackBox = new short[this.attackBox.length];
        System.arraycopy(this.attackBox, 0, copy.attackBox, 0, this.attackBox.length);
        copy.args = new short[this.args.length];
        System.arraycopy(this.args, 0, copy.args, 0, this.args.length);
        return copy;
    }

    /**
     * An index at or past the end is ignored. The value is cast to short.
     */
    public final void setArg(int index, int value) {
        if (index < this.args.length) {
            this.args[index] = (short) value;
        }
    }

    /**
     * Bits 2 and 3 go through setActive and setEnabled, so clearing them raises events 11 and 10.
     * Bits with no dedicated field set or clear the matching bit of flags. 1 << bit only uses bit
     * modulo 32.
     */
    public final void setFlag(int bit, boolean state) {
        if (bit == 0) {
            this.flipX = state;
        } else if (bit == 1) {
            this.flipY = state;
        } else if (bit == 2) {
            setActive(state);
        } else if (bit == 3) {
            setEnabled(state);
        } else if (bit == 6) {
            this.oneShot = state;
        } else if (bit == 7) {
            this.fixedToScreen = state;
        } else if (state) {
            this.flags |= 1 << bit;
        } else {
            this.flags &= ~(1 << bit);
        }
    }

    /**
     * Places and starts an actor in one call. The animation is set first, then the play mode,
     * position and both activity flags.
     */
    public final void activate(int animId, boolean reset, boolean oneShot, boolean loop, int x, int y) {
        setAnimation(animId, reset);
        this.oneShot = oneShot;
        this.loop = loop;
        this.posX = x;
        this.posY = y;
        this.active = true;
        this.enabled = true;
    }

    /**
     * A fixedToScreen actor is drawn at its own coordinates. Any other actor is shifted by the
     * camera offset. For example, posX 300 with offsetX 240 draws at x 60.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        int screenX = this.posX;
        int screenY = this.posY;
        if (!this.fixedToScreen) {
            screenX = this.posX - offsetX;
            screenY = this.posY - offsetY;
        }
        this.spriteData.paint(g, screenX, screenY, this.flipX, this.flipY, this.frameValue);
    }

    public final void setLeader(Actor leader) {
        this.leader = leader;
        // Builds an int[2][6] ring; slot 0 is seeded from the leader and counted, and slot 1 is
        // filled by the next followLeader call.
        this.history = (int[][]) Array.newInstance(Integer.TYPE, new int[]{2, 6});
        this.history[0][0] = leader.posX;
        this.history[0][1] = leader.posY;
        this.history[0][2] = leader.layer;
        this.history[0][3] = leader.terrainType;
        this.history[0][4] = leader.animSet % 8;
        this.history[0][5] = !leader.loop ? 0 : 1;
        // Puts the follower exactly on the leader, with the same layer and terrain, so it starts
        // stacked and spreads out as history rows are consumed.
        this.loop = leader.loop;
        this.writeIndex = 0;
        this.historyCount = 1;
        this.posX = leader.posX;
        this.posY = leader.posY;
        this.readIndex = 0;
        this.layer = leader.layer;
        this.terrainType = leader.terrainType;
    }

    /**
     * Reads, in order: short x, short y, byte layer, int flags, unsigned byte kind, unsigned byte
     * animSet, four shorts for the hit box, four shorts for the attack box, a short arg count and
     * then that many shorts.
     */
    public final void load(DataInputStream dis) throws IOException {
        this.posX = dis.readShort();
        this.posY = dis.readShort();
        this.layer = dis.readByte();
        this.flags = dis.readInt();
        this.flipX = (this.flags & 1) != 0;
        this.flipY = (this.flags & 2) != 0;
        this.active = (this.flags & 4) != 0;
        this.enabled = (this.flags & 8) != 0;
        this.oneShot = (this.flags & 64) != 0;
        this.fixedToScreen = (this.flags & 128) != 0;
        this.kind = (short) dis.readUnsignedByte();
        this.animSet = dis.readUnsignedByte();
        this.hitBox = new short[4];
        this.hitBox[0] = dis.readShort();
        this.hitBox[1] = dis.readShort();
        this.hitBox[2] = dis.readShort();
        // The stream stores x, y, width and height. Each width or height is turned into a right or
        // bottom offset. For example, left -8 with width 15 gives right 7.
        this.hitBox[2] = (short) (this.hitBox[0] + this.hitBox[2]);
        this.hitBox[3] = dis.readShort();
        this.hitBox[3] = (short) (this.hitBox[1] + this.hitBox[3]);
        this.attackBox = new short[4];
        this.attackBox[0] = dis.readShort();
        this.attackBox[1] = dis.readShort();
        this.attackBox[2] = dis.readShort();
        this.attackBox[2] = (short) (this.attackBox[0] + this.attackBox[2]);
        this.attackBox[3] = dis.readShort();
        this.attackBox[3] = (short) (this.attackBox[1] + this.attackBox[3]);
        short argCount = dis.readShort();
        // A count of 0 keeps the existing args array. A negative count makes new short[] throw
        // NegativeArraySizeException.
        if (argCount != 0) {
            this.args = new short[argCount];
            for (int i = 0; i < argCount; i++) {
                this.args[i] = dis.readShort();
            }
        }
    }

    /**
     * Disabling raises code 10 only when no battle instance exists. It fires even if the actor was
     * already disabled.
     */
    public final void setEnabled(boolean state) {
        this.enabled = state;
        if (!state && BattleManager.instance == null) {
            this.stage.eventActorKind = this.kind;
            this.stage.eventActorSlot = this.subType;
            this.stage.eventActorAnim = this.animSet;
            this.stage.runEvents(10);
        }
    }

    public final boolean getFlag(int bit) {
        if (bit == 0) {
            return this.flipX;
        }
        if (bit == 1) {
            return this.flipY;
        }
        if (bit == 2) {
            return this.active;
        }
        if (bit == 3) {
            return this.enabled;
        }
        if (bit == 6) {
            return this.oneShot;
        }
        if (bit == 7) {
            return this.fixedToScreen;
        }
        return (this.flags & (1 << bit)) != 0;
    }

    /**
     * Returns -1 for any index past the end, so callers cannot tell that apart from a stored -1.
     */
    public final short getArg(int index) {
        if (index >= this.args.length) {
            return -1;
        }
        return this.args[index];
    }

    /**
     * Clears the sprite and all three arrays. After this, draw, the overlap checks and update must
     * not run on this actor, because they index those fields.
     */
    public final void release() {
        if (this.spriteData != null) {
            this.spriteData.release();
            this.spriteData = null;
            Game.unloadPart(1);
        }
        this.hitBox = null;
        this.attackBox = null;
        this.args = null;
        Game.unloadPart(1);
    }

    /**
     * Forces a restart and then jumps to a frame wrapped by the sequence length. For example,
     * frame 6 in a 4-frame sequence becomes index 2. It indexes sequences[animId] directly, so
     * animId has to be within the table.
     */
    public final void setAnimationFrame(int animId, int frame) {
        setAnimation(animId, true);
        this.frameIndex = frame % this.spriteData.sequences[this.animSet].length;
        this.frameValue = this.spriteData.sequences[this.animSet][this.frameIndex] & 1023;
        this.frameTicks = 0;
    }

    public final void setAnimation(int animId, boolean forceReset) {
        // Calling this every tick with the same id and no force keeps the current frame progress.
        // Only a new id or forceReset restarts it.
        if (forceReset || this.animSet != animId) {
            this.prevAnimSet = this.animSet;
            this.animSet = animId;
            this.frameIndex = 0;
            // A negative id leaves frameValue unchanged.
            if (this.animSet >= 0) {
                if (this.animSet < this.spriteData.sequences.length) {
                    this.frameValue = this.spriteData.sequences[this.animSet][0] & 1023;
                } else {
                    // An id past the table shows the first frame of id modulo the length, so 13
                    // with 12 sequences shows sequence 1. animSet keeps 13, and updateAnimation
                    // then does not advance frames.
                    this.frameValue = this.spriteData.sequences[this.animSet % this.spriteData.sequences.length][0] & 1023;
                }
            }
            this.frameTicks = 0;
            this.animFinished = false;
        }
    }

    /**
     * Deactivating raises code 11, but only when no battle instance exists.
     */
    public final void setActive(boolean state) {
        this.active = state;
        if (!state && BattleManager.instance == null) {
            this.stage.eventActorKind = this.kind;
            this.stage.eventActorSlot = this.subType;
            this.stage.eventActorAnim = this.animSet;
            this.stage.runEvents(11);
        }
    }

    /**
     * frameTicks counts up even when the guard below skips the frame update.
     */
    public final void updateAnimation() {
        this.frameTicks++;
        if (this.spriteData != null && this.animSet < this.spriteData.sequences.length && this.frameIndex < this.spriteData.sequences[this.animSet].length) {
            // Each sequence entry packs the frame duration in its top six bits and the frame
            // number in its low ten. For example, 0x0C05 gives duration 3 and frame 5. A duration
            // of 0 advances on every call.
            int duration = (this.spriteData.sequences[this.animSet][this.frameIndex] & '\uffff') >> 10;
            if (this.frameTicks >= duration) {
                this.frameIndex++;
                if (this.frameIndex >= this.spriteData.sequences[this.animSet].length) {
                    this.animFinished = true;
                    // Only actors with flag 256 report the end of a sequence, as code 9, and only
                    // when no battle instance exists.
                    if ((this.flags & 256) != 0 && BattleManager.instance == null) {
                        this.stage.eventActorKind = this.kind;
                        this.stage.eventActorSlot = this.subType;
                        this.stage.eventActorAnim = this.animSet;
                        this.stage.runEvents(9);
                    }
                    // oneShot true ends the actor when its animation finishes; loop chooses
                    // between restarting and holding the last frame.
                    if (this.oneShot && this.animFinished) {
                        setActive(false);
                    }
                    if (this.loop) {
                        this.frameIndex = 0;
                    } else {
                        // Steps back to the last valid index so the final frame stays shown.
                        // animFinished stays true until setAnimation clears it.
                        this.frameIndex--;
                    }
                }
                this.frameValue = this.spriteData.sequences[this.animSet][this.frameIndex] & 1023;
                this.frameTicks = 0;
            }
        }
    }

    @Override
    public final Object clone() {
        // Returns the copy() result directly. super.clone is not called.
        return copy();
    }

    /**
     * Adds up the duration bits of every entry in the current sequence, giving one full pass in
     * ticks.
     */
    public final int totalDuration() {
        int sum = 0;
        for (int i = 0; i < this.spriteData.sequences[this.animSet].length; i++) {
            sum += (this.spriteData.sequences[this.animSet][i] & '\uffff') >> 10;
        }
        return sum;
    }

    public final void update() {
        // Followers skip their own velocity, the map clamp and the onScreen test. Their position
        // comes only from the leader.
        if (this.leader != null) {
            switch (mode) {
                case 0:
                    // A follower disabled by mode 2 is re-seeded on the leader and restarted here,
                    // so the trail starts again from the leader's spot.
                    if (!this.enabled) {
                        this.enabled = true;
                        setLeader(this.leader);
                        setAnimation(this.leader.animSet % 8, true);
                    }
                    followLeader();
                    break;
                case 1:
                    this.enabled = true;
                    followLeader();
                    break;
                case 2:
                    // Stacks the follower on the leader every call. The layer and terrain are
                    // copied once, and then the follower disables itself so mode 0 knows to
                    // re-seed it.
                    this.posX = this.leader.posX;
                    this.posY = this.leader.posY;
                    if (this.enabled) {
                        this.layer = this.leader.layer;
                        this.terrainType = this.leader.terrainType;
                        this.enabled = false;
                        break;
                    }
                    break;
            }
        } else {
            // Saves the previous position before moving so that restorePosition can undo exactly
            // this move.
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.posX += this.velX;
            this.posY += this.velY;
            if (this == this.stage.playerActor) {
                // Keeps the player's hit box inside the map. For example, hitBox[0] -8 makes the
                // minimum posX 8.
                this.posX = TextUtil.clamp(this.posX, 0 - this.hitBox[0], this.stage.mapWidth - this.hitBox[2]);
                this.posY = TextUtil.clamp(this.posY, 0 - this.hitBox[1], this.stage.mapHeight - this.hitBox[3]);
            }
            if (getFlag(1024)) {
                // Each axis snaps to its target once it is within one step. When both axes match,
                // motion stops and the bit is cleared.
                if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX)) {
                    this.posX = this.targetX;
                }
                if (Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
                    this.posY = this.targetY;
                }
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.velX = 0;
                    this.velY = 0;
                    setFlag(1024, false);
                }
            }
            // onScreen is true when the hit box touches the visible rectangle. That is screen
            // space for fixedToScreen actors and the view window otherwise.
            if (this.fixedToScreen) {
                this.onScreen = this.posX + this.hitBox[2] >= 0 && this.posX + this.hitBox[0] <= this.stage.screenW && this.posY + this.hitBox[3] >= 0 && this.posY + this.hitBox[1] <= this.stage.screenH;
            } else {
                this.onScreen = this.posX + this.hitBox[2] >= this.stage.viewX && this.posX + this.hitBox[0] <= this.stage.viewX + this.stage.screenW && this.posY + this.hitBox[3] >= this.stage.viewY && this.posY + this.hitBox[1] <= this.stage.viewY + this.stage.screenH;
            }
        }
    }

    public final void initFromFlags() {
        // Flag 32 registers this actor in the scene's actorPool at slot args[0]. It also gives it
        // a fixed 16x15 hit box and speed 8.
        if ((this.flags & 32) != 0) {
            this.stage.actorPool[this.args[0]] = this;
            this.hitBox[0] = -8;
            this.hitBox[1] = -12;
            this.hitBox[2] = 7;
            this.hitBox[3] = 2;
            this.speed = 8;
        }
        // Runs after the flag-32 box is set, so the terrain scan uses that box.
        updateTerrainType();
        // Roamers start patrolling at speed 2, with a 64x64 detection area centred on the actor.
        if ((this.flags & 2048) != 0) {
            this.speed = 2;
            this.chasing = false;
            setupMovementRange();
            this.attackBox[0] = -32;
            this.attackBox[1] = -32;
            this.attackBox[2] = 32;
            this.attackBox[3] = 32;
        } else if ((this.flags & 4096) != 0) {
            // Animation 1 marks a chest whose stageFlags bit is already set, meaning it was
            // opened. Animation 0 marks one that is still closed. The bit index is claimed from
            // treasureIndex in load order.
            this.animSet = (Game.stageFlags[Game.currentStage] & (1 << treasureIndex)) != 0 ? 1 : 0;
            this.writeIndex = treasureIndex;
            treasureIndex++;
        } else if ((this.flags & 16384) != 0) {
            // This actor becomes the child spawned by flags 8192 and 32768; oneShot true makes it
            // deactivate after one pass of its animation.
            this.stage.spareActor = this;
            this.oneShot = true;
        }
    }

    public final void tick() {
        // Player movement
        if (this == this.stage.playerActor) {
            // The player does nothing during a transition, including resolving terrain.
            if (GameView.inTransition) return;
            // Runs before velocity is zeroed, because resolveTerrain uses the sign of the last
            // update's velocity to pick the side to push out from.
            resolveTerrain();
            this.velX = 0;
            this.velY = 0;

            // Keys are checked in a fixed order and only one direction applies, so there is no
            // diagonal movement. Terrain 8 uses walk animations 8 to 11, and other terrain uses 4
            // to 7.
            if (GameView.isKeyJustPressed(1) || GameView.isKeyPressed(1)) {
                this.velX = 0;
                this.velY = -this.speed;
                this.loop = true;
                if (this.terrainType == 8) {
                    setAnimation(8, false);
                } else {
                    setAnimation(4, false);
                }
            } else if (GameView.isKeyJustPressed(16) || GameView.isKeyPressed(16)) {
                this.velX = 0;
                this.velY = this.speed;
                this.loop = true;
                if (this.terrainType == 8) {
                    setAnimation(9, false);
                } else {
                    setAnimation(5, false);
                }
            } else if (GameView.isKeyJustPressed(64) || GameView.isKeyPressed(64)) {
                this.velY = 0;
                this.velX = -this.speed;
                this.loop = true;
                if (this.terrainType == 8) {
                    setAnimation(10, false);
                } else {
                    setAnimation(6, false);
                }
            } else if (GameView.isKeyJustPressed(4) || GameView.isKeyPressed(4)) {
                this.velY = 0;
                this.velX = this.speed;
                this.loop = true;
                if (this.terrainType == 8) {
                    setAnimation(11, false);
                } else {
                    setAnimation(7, false);
                }
            } else {
                // Keeps the group of eight and reduces the direction modulo 4. For example, walk 6
                // becomes stand 2, and animations 8 to 11 map to themselves.
                setAnimation(((this.animSet >> 3) << 3) + this.animSet % 4, false);

                if (GameView.isKeyJustPressed(8)) {
                    // Key 8 does nothing when register 0 is 5. Above 3 it toggles mode. At 3 or
                    // below it shows a message.
                    if (Game.registers[0] != 5) {
                        if (Game.registers[0] > 3) {
                            Game.tutorialDone = true;
                        }
                        if (Game.registers[0] > 3) {
                            // Entering mode 2 puts the player on terrain 8 and layer 2, and shifts
                            // the animation of actorPool[0] up by eight.
                            if (mode == 0) {
                                mode = 2;
                                this.terrainType = 8;
                                this.layer = 2;
                                this.stage.actorPool[0].setAnimation(this.animSet + 8, false);
                            } else if (updateTerrainType()) {
                                mode = 0;
                                this.layer = 1;
                                this.stage.actorPool[0].setAnimation((this.animSet - 8 + this.spriteData.sequences.length) % this.spriteData.sequences.length, false);
                                this.stage.relinkActors();
                            }
                        } else {
                            MenuRenderer.showMessage(Game.screen, "\u8fd8\u672a\u5230\u5f00\u542f\u65f6\u673a\u3002", 20, 1);
                        }
                    }
                } else if (GameView.isKeyJustPressed(32) && Game.pendingText.length() > 0 && Game.pendingValue == Game.registers[0]) {
                    MenuRenderer.drawTitleBar(Game.screen, Scene.title, 0, 0, 240);
                    this.stage.openDialog("\u9171\u6cb9\u795e", "@\u63d0\u793a\uff1a" + Game.pendingText);
                }
            }
        } else {
            // Non-player actors report their collision events before their flag behaviour runs.
            checkCollisions();

            // Flag 2048 roams and starts battles; chasing is false while patrolling and true while
            // chasing.
            if ((this.flags & 2048) != 0) {
                if (!this.enabled) {
                    this.velX = 0;
                    this.velY = 0;
                    this.waitTicks++;
                    // A roamer that started a battle waits at least 200 ticks. It only re-enables
                    // when args[0] is 1; otherwise it stays disabled.
                    if (this.waitTicks >= 200 && this.args[0] == 1) {
                        this.enabled = true;
                    }
                } else {
                    if (!this.chasing) {
                        // The clamp lands the actor exactly on a patrol bound, which the equality
                        // test below needs before it can turn around.
                        this.posX = TextUtil.clamp(this.posX, this.rangeMinX, this.rangeMaxX);
                        this.posY = TextUtil.clamp(this.posY, this.rangeMinY, this.rangeMaxY);
                    }
                    resolveTerrain();
                    // Contact needs at least two args, because the battle id is picked from
                    // args[1] to args[args.length - 1]. Disabling the actor and resetting the wait
                    // stops the battle from starting again on the next tick.
                    if (this.enabled && overlapsHitBox(this.stage.playerActor, false) && this.args.length >= 2) {
                        this.waitTicks = 0;
                        this.enabled = false;
                        short randomBattle = this.args[TextUtil.randomInRange(1, this.args.length - 1)];
                        Game.hud.draw(Game.screen, 5, 0);
                        MenuRenderer.showLoadingProgress(5);
                        // When startBattle returns 2, the scene is changed with Game.setScene(0,
                        // -1, -1, -1).
                        if (2 == new BattleManager().startBattle(randomBattle, 1, 0)) {
                            Game.setScene(0, -1, -1, -1);
                        }
                    } else if (overlapsAttackBox(this.stage.playerActor, false)) {
                        if (!this.chasing) {
                            this.chasing = true;
                            // On starting a chase the detection box grows by 3/2, and it shrinks
                            // by 2/3 when the chase ends. Multiplying before dividing keeps -32
                            // exact: -32 becomes -48, then -32 again.
                            this.attackBox[0] *= 3;
                            this.attackBox[1] *= 3;
                            this.attackBox[2] *= 3;
                            this.attackBox[3] *= 3;
                            this.attackBox[0] /= 2;
                            this.attackBox[1] /= 2;
                            this.attackBox[2] /= 2;
                            this.attackBox[3] /= 2;
                            this.speed = 6;
                        }
                        int dx = this.posX - this.stage.playerActor.posX;
                        int dy = this.posY - this.stage.playerActor.posY;
                        int ax = Math.abs(dx);
                        int ay = Math.abs(dy);
                        int vx = this.speed;
                        int vy = this.speed;
                        if (ax != 0 || ay != 0) {
                            // Splits speed between the axes in proportion to distance. For
                            // example, dx 30, dy 10 and speed 6 give vx = 180 / 40 = 4 and vy = 2.
                            // The signs below then point toward the player.
                            vx = (this.speed * ax) / (ax + ay);
                            vy = this.speed - vx;
                        }
                        this.velX = (dx > 0 ? -1 : 1) * vx;
                        this.velY = (dy > 0 ? -1 : 1) * vy;
                    } else {
                        if (this.chasing) {
                            this.chasing = false;
                            this.attackBox[0] *= 2;
                            this.attackBox[1] *= 2;
                            this.attackBox[2] *= 2;
                            this.attackBox[3] *= 2;
                            this.attackBox[0] /= 3;
                            this.attackBox[1] /= 3;
                            this.attackBox[2] /= 3;
                            this.attackBox[3] /= 3;
                            this.speed = 2;
                            setupMovementRange();
                        }
                        if (this.moveHorizontal) {
                            // The bounce only triggers on an exact match, which the clamp above
                            // guarantees once the actor overshoots a bound.
                            if (this.posX == this.rangeMinX || this.posX == this.rangeMaxX) {
                                this.velX *= -1;
                            }
                        } else if (this.posY == this.rangeMinY || this.posY == this.rangeMaxY) {
                            this.velY *= -1;
                        }
                    }
                }
            } else if ((this.flags & 512) != 0) {
                // A blocker undoes the last move of the player, the player's leader and that
                // actor's leader whenever one overlaps it on the same terrain.
                if (overlapsHitBox(this.stage.playerActor, false)) {
                    this.stage.playerActor.restorePosition();
                }
                if (this.stage.playerActor.leader != null) {
                    if (overlapsHitBox(this.stage.playerActor.leader, false)) {
                        this.stage.playerActor.leader.restorePosition();
                    }
                    if (this.stage.playerActor.leader.leader != null && overlapsHitBox(this.stage.playerActor.leader.leader, false)) {
                        this.stage.playerActor.leader.leader.restorePosition();
                    }
                }
            } else if ((this.flags & 4096) != 0) {
                // A chest opens on body overlap plus key 256. animSet 0 means closed; any other
                // value shows the empty message.
                if (overlapsHitBox(this.stage.playerActor, true) && GameView.isKeyJustPressed(256)) {
                    String itemName;
                    if (this.animSet == 0) {
                        // For kind 110, register 78 counts openings. Achievements 5 to 9 unlock at
                        // counts 1, 3, 8, 15 and 25, and each one increments achievementCount
                        // once.
                        if (this.kind == 110) {
                            Game.registers[78]++;
                            if (Game.registers[78] == 1) {
                                Game.achievementCount++;
                                Game.achievements[5] = true;
                                MenuRenderer.showScrollingMessage(Game.screen, "\u89e3\u9664\u6210\u5c31\u63a2\u56ca\u53d6\u7269", 15, 1, 0);
                            } else if (Game.registers[78] == 3) {
                                Game.achievementCount++;
                                Game.achievements[6] = true;
                                MenuRenderer.showScrollingMessage(Game.screen, "\u89e3\u9664\u6210\u5c31\u5999\u624b\u7a7a\u7a7a", 15, 2, 0);
                            } else if (Game.registers[78] == 8) {
                                Game.achievementCount++;
                                Game.achievements[7] = true;
                                MenuRenderer.showScrollingMessage(Game.screen, "\u89e3\u9664\u6210\u5c31\u8349\u4e0a\u98de", 15, 3, 0);
                            } else if (Game.registers[78] == 15) {
                                Game.achievementCount++;
                                Game.achievements[8] = true;
                                MenuRenderer.showScrollingMessage(Game.screen, "\u89e3\u9664\u6210\u5c31\u9f13\u4e0a\u86a4", 15, 4, 0);
                            } else if (Game.registers[78] == 25) {
                                Game.achievementCount++;
                                Game.achievements[9] = true;
                                MenuRenderer.showScrollingMessage(Game.screen, "\u89e3\u9664\u6210\u5c31\u5730\u8d3c\u661f", 15, 5, 0);
                            }
                        }
                        // A nonzero args[2] locks the chest unless Game.quickHandsOn is set.
                        // Scene.checkQuickHands is called after the locked message.
                        if (this.args[2] != 0 && !Game.quickHandsOn) {
                            MenuRenderer.showMessage(Game.screen, "\u7bb1\u5b50\u662f\u9501\u7740\u7684", 15, 1);
                            Scene.checkQuickHands();
                        } else {
                            // args[0] chooses the reward: 0 is equipment args[1], 1 is item
                            // args[1], 2 is money args[3], and any other value gives item args[4]
                            // and adds args[4] to money.
                            if (this.args[0] == 0) {
                                Game.party.addEquip(this.args[1], 1);
                                itemName = GameData.tableAStrings[this.args[1]][0];
                            } else if (this.args[0] == 1) {
                                System.out.println("");
                                Game.party.addItem(this.args[1], 1);
                                itemName = GameData.tableBStrings[this.args[1]][0];
                            } else if (this.args[0] == 2) {
                                Game.party.money += this.args[3];
                                itemName = "\u5f97\u5230" + this.args[3] + "\u91d1\u94b1";
                            } else {
                                Game.party.addItem(this.args[4], 1);
                                Game.party.money += this.args[4];
                                itemName = "\u5f97\u5230\u4e00\u5757\u4ed9\u6676\u77f3";
                            }
                            // Switches the chest to its opened animation and sets its stageFlags
                            // bit, so initFromFlags shows it as opened next time.
                            setAnimation(1, false);
                            Game.stageFlags[Game.currentStage] |= 1 << this.writeIndex;
                            StringBuffer msg = new StringBuffer();
                            // When args[2] is 1, an extra prefix goes in front of the reward
                            // message.
                            if (this.args[2] == 1) {
                                msg.append("\u65bd\u5c55\u89e3\u9501|");
                            }
                            msg.append("\u83b7\u5f97").append(itemName);
                            MenuRenderer.showMessage(Game.screen, msg.toString(), 15, 1);
                        }
                    } else {
                        MenuRenderer.showMessage(Game.screen, "\u5df2\u7ecf\u4ec0\u4e48\u90fd\u6ca1\u6709\u4e86", 15, 1);
                    }
                }
            } else if ((this.flags & 8192) != 0) {
                // Flag 8192 spawns the child on any overlap with the player, whatever the terrain.
                if (overlapsHitBox(this.stage.playerActor, true)) {
                    spawnChild();
                }
            } else if ((this.flags & 32768) != 0) {
                // Flag 32768 needs the same terrain to spawn the child. The cancel key plus a
                // confirmed dialog then saves to slot 1.
                if (overlapsHitBox(this.stage.playerActor, false)) {
                    spawnChild();
                    if (GameView.isCancelKeyPressed() && MenuRenderer.runInfoDialog(Game.screen, "\u662f\u5426\u786e\u5b9a\u8981\u5b58\u6863?")) {
                        Game.save(1);
                        MenuRenderer.showMessage(Game.screen, "\u5b58\u6863\u5b8c\u6210!", 10, 1);
                    }
                }
            } else if ((this.flags & 65536) != 0) {
                // enabled follows the player's overlap. Because setEnabled raises code 10 on every
                // false call, the event repeats each tick while the player is away, outside
                // battle.
                setEnabled(overlapsHitBox(this.stage.playerActor, true));
            }
        }
    }

    /**
     * Returns true and updates terrainType when the tiles under the hit box map to a terrain. It
     * returns false and leaves terrainType unchanged otherwise. With no tile map, tileType 8 gives
     * terrainType 0 and true.
     */
    public final boolean updateTerrainType() {
        int tileType;

        if (this.stage.tileMap == null || this.stage.tileMap.attributeLayer == null) {
            tileType = 8;
        } else {
            int leftBound = this.posX + this.hitBox[0];
            int rightBound = this.posX + this.hitBox[2];
            int topBound = this.posY + this.hitBox[1];
            int bottomBound = this.posY + this.hitBox[3];
            int minCol = TextUtil.clamp(leftBound / this.stage.tileMap.tileWidth, 0, this.stage.tileMap.mapColumns - 1);
            int maxCol = TextUtil.clamp(rightBound / this.stage.tileMap.tileWidth, 0, this.stage.tileMap.mapColumns - 1);
            int minRow = TextUtil.clamp(topBound / this.stage.tileMap.tileHeight, 0, this.stage.tileMap.mapRows - 1);
            int maxRow = TextUtil.clamp(bottomBound / this.stage.tileMap.tileHeight, 0, this.stage.tileMap.mapRows - 1);
            tileType = -1;
            int col = minCol;
            while (true) {
                if (col > maxCol) {
                    break;
                }
                int row = minRow;
                while (true) {
                    if (row > maxRow) {
                        break;
                    }
                    // Scans column by column and stops at the first tile of 0. Otherwise tileType
                    // ends as the last tile scanned, at the bottom-right of the box.
                    tileType = this.stage.tileMap.attributeLayer.attributes[(this.stage.tileMap.mapColumns * row) + col];
                    if (tileType == 0) {
                        break;
                    }
                    row++;
                }
                if (tileType == 0) {
                    break;
                }
                col++;
            }
        }

        // Values 8 and up map to (t - 8) * 2, and 4 to 7 map to (t - 4) * 2. For example, 9 and 5
        // both give 2. A 0 tile, small values and negative raw bytes give false.
        if (tileType >= 8) {
            this.terrainType = (tileType - 8) * 2;
            return true;
        } else if (tileType >= 4) {
            this.terrainType = (tileType - 4) * 2;
            return true;
        } else {
            return false;
        }
    }
}
