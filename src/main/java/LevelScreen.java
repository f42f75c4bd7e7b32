/*
 * Runs one level of a tile-grid game on a MIDP canvas. loadGame parses the level resource into a
 * TileMap, the actor arrays and the per-cell tileFlags grid, and resetLevel puts everything at its
 * start. Each call to update runs one tick: it steps scripts, drives the planning cursor that
 * picks up and places arrows from four counters, and, once action 0x20 starts a round, moves
 * players, enemies and pushed items one 16-pixel cell at a time through tryMove and
 * applyTileEffects. paint draws the same shared static state. A round ends at the goal, on the
 * stop action, or when every actor stops, and the last two reset the actors for another try.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

public class LevelScreen {

    /**
     * Set only by requestExit. update returns this value, so an exit is reported only through
     * update's result.
     */
    private boolean exitRequested = false;
    /**
     * lineHeight is a third of image 5's height and textLineHeight is the height of font 2.
     * setViewport sets both, and paint uses them to size the message box and place its markers.
     */
    private static int lineHeight;
    private static int textLineHeight;

    /**
     * Turns true on the third update after loadGame. That same tick also clears busy, drops the
     * loading screen and starts pendingScript.
     */
    public boolean started;
    private boolean timing;
    private long elapsedTime;
    public long lastTickMillis;
    private MainCanvas canvas;

    /**
     * While paused, paint draws nothing. update skips actors, input, countdowns and the camera,
     * but scripts, map scrolling and the 70 ms pacing still run.
     */
    private boolean paused;
    /**
     * Blocks planning and round start. loadGame sets it until the level starts, a stopped or
     * failed round sets it for the countdown, and script opcodes 2 and 3 set and clear it.
     */
    public static boolean busy;
    public static int currentTick;
    /**
     * Zeroed by loadGame and counted up once per update. The level starts on the first update that
     * finds it above 1.
     */
    public static int frameCount;
    /**
     * Screen offset of the map's top-left corner. It is nonzero only when the map is smaller than
     * the view; the map is then centered and paint fills the border with the scrolling background.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * screenHeight is the map view height. It is the full height kept in viewHeight less 18 rows
     * for the HUD strip.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int viewHeight;
    /**
     * Copy of cameraY taken by setViewport. centerCamera starts from this value before it
     * re-centers.
     */
    public static int savedCameraY;
    /**
     * Bitmask of held actions from keyToAction. pressKey ORs bits in and releaseKey clears them,
     * and many game events reset it to 0 so a held key does not act twice.
     */
    private int actions;
    /**
     * Bit of the most recent key press. handleInput tests it for 16, the pick/place action, and
     * clears it after use, so one press toggles only once.
     */
    private int actionBit;
    /**
     * Set to the wall clock by loadGame. A paused span is added when play resumes or a message
     * closes, counted from pauseStartTick, which stays 0 when no pause is timing.
     */
    public long playMillis;
    public long pauseStartTick;
    /**
     * Set by requestExit. Only then does unload also drop the players array.
     */
    private static boolean unloadRequested;
    /**
     * Pixels per tick the camera focus moves toward its target. Scripts set it; a value of 0 or
     * less becomes Integer.MAX_VALUE, which makes the focus jump straight to the target.
     */
    private static int cameraSpeed = 8;
    /**
     * 0 follows player 0 and 1 follows the cursor. 2 keeps a point a script set, because update
     * overwrites targetX and targetY only for 0 and 1.
     */
    private int cameraTarget = 0;
    private int targetX;
    private int targetY;
    /**
     * World pixel shown at the centre of the view. update eases it toward the target and clamps it
     * to the min and max fields below, which readLevel derives from the map and view sizes.
     */
    private static int focusX;
    private static int focusY;
    private int minFocusX;
    private int minFocusY;
    private int maxFocusX;
    private int maxFocusY;
    public static TileMap map;
    /**
     * pushedBy stores a player index as it is and an enemy index plus 16. update decodes it that
     * way, so the encoding holds only while there are at most 16 players.
     */
    public static StreamRecord[] players;
    public static StreamRecord[] enemies;
    /**
     * Decorative animations that paint draws twice, with the back flag before the actors and
     * without it after, so a block can appear both behind and in front of them. Script opcodes 52
     * and 54 can hide them or change their animation.
     */
    private Animation[] blocks;
    private int spriteCount;
    public Animation[] sprites;
    public static Animation effectSprite;
    public static Animation cursorSprite;
    /**
     * Crate sprites. resetLevel marks each crate's cell with 0x8001. When a player walks onto any
     * crate cell, tryMove compares the player's raised state with crates[0] alone.
     */
    private Animation[] crates;
    private int crateCount;
    /**
     * Pushable items. Each keeps startX and startY for resets, pushedBy for the actor moving it,
     * and a lift of -5 once it has been removed.
     */
    private Animation[] items;
    private int itemCount;
    public int enemyCount;
    public int playerCount;
    /**
     * Read from a save header by readHeader and reset to 0 by resetLevel.
     */
    public static byte flagByte;
    public static LevelScreen instance;
    /**
     * Index of the first message line shown. Paging moves it by 4, the number of lines the box
     * holds.
     */
    private int messageTop;
    public String[] messageLines;
    /**
     * A value of -1 tells paint to recompute the box height from the lines left to show. Paging
     * and showMessage set it back to -1.
     */
    private int messageHeight = -1;
    /**
     * Grows by 20 on each drawDialogBox call and sets the box's current width and height.
     * showMessage resets it to 0 so the box opens again.
     */
    public static int dialogAnim = 0;
    /**
     * -1 means no save slot. A value of 0 or more makes resetLevel read canvas.slotData at that
     * index. readSlotData sets it back to -1 through readHeader, so one reset reads the slot and
     * later resets do not.
     */
    public static int slotIndex = -1;
    /**
     * Stage of the current level, taken from MainCanvas.levelStages. It picks the tile sheet and
     * the level image 22 + stageIndex.
     */
    private static byte stageIndex;
    private byte[][] extraData;
    /**
     * Each tile change takes three shorts: x, y and the new value. tileChangeCount counts shorts,
     * not entries.
     */
    private static short[] tileChanges = new short[21];
    private static short tileChangeCount;
    /**
     * Distinct map codes recorded by script opcodes 10 and 25, each stored only once.
     */
    private static byte[] tileFlagList = new byte[21];
    private static short tileFlagCount;
    /**
     * Save bytes read by readHeader. initSaveData allocates them at the length of
     * MainCanvas.jumpData and fills them from it.
     */
    public static byte[] saveData;
    /**
     * startArg comes from player 0 and crateArg from the last crate read. Both are matched against
     * talkCode and examineCode to pick message texts and icons.
     */
    private int startArg;
    private int crateArg;
    /**
     * Pixels per tick an actor moves. The static block sets 4 and resetLevel sets 8, 4 or 2 from
     * option 96. Every value used divides 16, so an actor lands exactly on the next cell boundary.
     */
    public static int moveSpeed;
    private final int halfTile;
    /**
     * One short per map cell, row-major with mapWidth cells per row. Bit 0x1 marks an entry, bits
     * 0x6 hold a two-bit field, 0x20 marks the entry used for this round, and 0x80 marks a raised
     * cell. 0x8 and 0x10 modify arrows. The bits 0x40, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000,
     * 0x4000 and 0x8000 give the entry's kind.
     */
    public static short[] tileFlags;
    /**
     * Arrow counters shown on the HUD. Placing an arrow takes one from a counter, and picking up a
     * placed arrow returns one to the counter named by its field.
     */
    public int upArrows;
    public int downArrows;
    public int leftArrows;
    public int rightArrows;
    /**
     * Switches read by readLevel: the switch cell, the linked cell and the initial state.
     * toggleSwitch finds a switch by its cell and changes the linked cell.
     */
    private byte switchCount;
    private boolean[] switchState;
    private byte[] switchX;
    private byte[] switchY;
    private byte[] linkX;
    private byte[] linkY;
    /**
     * roundRunning is true while actors move and planning while the cursor may act. moving is true
     * while the cursor slides between cells, and carrying while it holds an arrow ready to place.
     */
    private boolean roundRunning;
    private boolean planning;
    private boolean moving;
    private boolean carrying;
    /**
     * Direction of the cursor slide. It uses the action bit values: 1 right, 2 left, 4 up, 8 down.
     */
    public int moveDir;
    /**
     * Pixels the cursor is drawn above its cell. It is 5 on a raised cell and 0 on a plain one,
     * and changes by one per 4-pixel slide step across slopes.
     */
    private int cursorLift;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Map size in pixels, 16 per cell. handleInput uses it to keep the cursor inside the map.
     */
    public int worldWidth;
    public int worldHeight;
    /**
     * Plates stepped on in the current round. Each 0x200 cell an actor reaches while its 0x20 bit
     * is clear uses one up. resetEntities sets the count back to 0.
     */
    private int plateCount;
    private byte animFrame;
    /**
     * Tables for the plate animation frames and for HUD glyphs. The glyph tables need 11 entries:
     * digits 0 to 9, plus index 10 for every other character.
     */
    public static byte[] frameWidth;
    public static byte[] frameX;
    public static byte[] offsetX;
    public static byte[] glyphWidth;
    public static byte[] glyphX;
    /**
     * Counts 0 to 11. animPhase is 1 for the last six counts, and arrows are drawn nudged by dirDx
     * and dirDy during that phase.
     */
    public int animTick;
    public static int animPhase = 0;
    /**
     * moveDelay counts ticks since a moving actor was last on a cell boundary, and 0 marks a cell
     * step, when tryMove and item updates run. moveDelayFrames is 16 / moveSpeed at construction,
     * e.g. 4 with the default speed of 4.
     */
    private int moveDelay;
    private final int moveDelayFrames;
    /**
     * True when no actor was found moving. During a round it ends the round; during a countdown it
     * decides whether the miss message appears.
     */
    private boolean allIdle;
    /**
     * Indexed by an arrow's two-bit field. For example, with field 2 the arrow is drawn 1 pixel to
     * the right during animPhase 1.
     */
    private static final byte[] dirDy;
    private static final byte[] dirDx;
    private final int hudSpacing;
    private boolean justMoved;
    /**
     * Rows reserved for the HUD at the bottom. paint sets it to 18 before drawing the HUD,
     * matching the 18 rows taken from screenHeight.
     */
    private byte hudOffset;
    /**
     * Set to 16 when an arrow is picked up or placed or carrying changes. While not carrying it
     * counts down once per tick and clears justMoved when it reaches 0.
     */
    private byte messageTimer;
    public boolean goalReached;
    /**
     * transitioning is set for the countdown after a round stops or fails. transitionTicks is that
     * countdown, and the goal sequence uses it as well.
     */
    private boolean transitioning;
    /**
     * Image index drawn beside the message box. showMessage always sets it to 12, 13 or 14.
     */
    private byte iconIndex;
    /**
     * Set while a script shows a message, so showMessage can pick icon 13 for talkCode.
     */
    private boolean inScript;
    private int transitionTicks;
    /**
     * Size of background image 11, read once in the static block. bgOffsetX and bgOffsetY count
     * down from these values to scroll the background.
     */
    private static final int backgroundTileWidth;
    private static final int backgroundTileHeight;
    private byte bgOffsetX;
    private byte bgOffsetY;
    /**
     * Scripts loaded once from resource /s. Each array has three state slots, a loop limit in slot
     * 3, and opcodes from slot 4 on. scriptOwners keeps the object passed to setScript.
     */
    public static short[][] scripts;
    public static Object[] scriptOwners;
    /**
     * Marks a script message that does not wait for input. Scripts and actors keep running while
     * it shows, and the next script opcode closes it.
     */
    private boolean textPaused;
    /**
     * pendingScript starts when the level starts; readLevel sets it from a tag-0 record or leaves
     * it at -1. When script winScriptA or winScriptB finishes its loops the game ends, and
     * readLevel sets both to -1.
     */
    private int pendingScript;
    private int winScriptA;
    private int winScriptB;

    /**
     * Records the screen size and reserves the bottom 18 rows for the HUD. The full height stays
     * in viewHeight, so centerCamera can redo the subtraction without shrinking the view twice.
     * When a game exists, it also resets the map's view key and scrolls the map to the origin.
     */
    public static final void setViewport(int width, int height, int arg1) {
        lineHeight = GMIDlet.imageHeight(5) / 3;
        textLineHeight = GMIDlet.textHeight(2);
        screenWidth = width;
        screenHeight = height;
        viewHeight = screenHeight;
        savedCameraY = cameraY;
        screenHeight -= 18;
        TileMap.resize(screenWidth, screenHeight);
        if (MainCanvas.game != null) {
            map.viewKey = -1073741824;
            map.scrollTo(0, 0);
        }
    }

    /**
     * Reads moveSpeed and screenWidth as they are at construction into moveDelayFrames and
     * hudSpacing. Set them before creating the screen for them to take effect here.
     */
    public LevelScreen(final MainCanvas canvas) {
        this.halfTile = 8;
        this.roundRunning = false;
        this.planning = false;
        this.moving = false;
        this.carrying = false;
        this.moveDir = 0;
        this.plateCount = 0;
        this.animFrame = 0;
        this.animTick = 0;
        this.moveDelay = 0;
        // With moveSpeed 4 this gives 4 ticks per 16-pixel cell; 8 gives 2 and 2 gives 8.
        this.moveDelayFrames = 16 / LevelScreen.moveSpeed;
        this.hudSpacing = LevelScreen.screenWidth - 32 >> 2;
        this.messageTimer = 0;
        this.textPaused = false;
        this.pendingScript = 0;
        this.winScriptA = 1;
        this.winScriptB = 2;
        this.canvas = canvas;
    }

    /**
     * Puts the level in its starting state after readLevel. Each animation is reset and its
     * current position taken as its start, crate cells are marked, and save-slot data is loaded
     * when a slot is chosen; then the camera and cursor are set. Start positions come from
     * wherever the reset leaves each actor, so this must run before any round moves them.
     */
    public final void resetLevel() {
        this.transitioning = false;
        this.goalReached = false;
        for (int i = 0; i < this.playerCount; ++i) {
            LevelScreen.players[i].reset();
        }
        // Blocks go back to animation 0, with frame data [0][3] cleared.
        for (int i = this.blocks.length - 1; i >= 0; --i) {
            this.blocks[i].reset();
            this.blocks[i].clearState();
            this.blocks[i].frames[0][3] = 0;
            this.blocks[i].setAnim(0, false);
        }
        for (int i = this.crateCount - 1; i >= 0; --i) {
            final Animation animation;
            (animation = this.crates[i]).reset();
            animation.clearState();
            // A crate standing on a raised cell (flag 32) starts raised with lift 5.
            final int flag = LevelScreen.map.tileAt(animation.posX - 8, animation.posY - 14);
            if (flag == 32) {
                animation.raised = true;
                animation.lift = 5;
            }
            animation.setAnim(0, false);
            animation.update();
            final int cellX = (animation.posX - 8) / 16;
            final int cellY = (animation.posY - 14) / 16;
            // Each crate marks its cell as 0x8001 (-32767 as a short). tryMove then treats that
            // cell as a crate, and updateCursorAnim refuses to place on it.
            LevelScreen.tileFlags[cellY * LevelScreen.mapWidth + cellX] = -32767;
        }
        // Items take their current position as the start that resetEntities returns them to after
        // a failed round.
        for (int i = this.itemCount - 1; i >= 0; --i) {
            final Animation animation2;
            (animation2 = this.items[i]).reset();
            animation2.clearState();
            animation2.startX = animation2.posX;
            animation2.startY = animation2.posY;
            animation2.update();
        }
        // Players face startDir, lose any lift and raised state, and record this position as their
        // start. startRaised is therefore always false after this loop.
        for (int i = 0; i < this.playerCount; ++i) {
            final StreamRecord streamRecord;
            (streamRecord = LevelScreen.players[i]).clearState();
            streamRecord.moveX = 0;
            streamRecord.moveY = 0;
            streamRecord.dir = streamRecord.startDir;
            // flagByte is cleared before slot data is read below, and that read can set it again
            // through readHeader.
            LevelScreen.flagByte = 0;
            streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
            streamRecord.raised = false;
            streamRecord.lift = 0;
            streamRecord.startX = streamRecord.posX;
            streamRecord.startY = streamRecord.posY;
            streamRecord.startRaised = streamRecord.raised;
            streamRecord.update();
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            final StreamRecord streamRecord2;
            (streamRecord2 = LevelScreen.enemies[i]).reset();
            streamRecord2.clearState();
            streamRecord2.moveX = 0;
            streamRecord2.moveY = 0;
            streamRecord2.dir = streamRecord2.startDir;
            streamRecord2.setAnim(StreamRecord.convertCode(streamRecord2.dir), false);
            streamRecord2.raised = false;
            streamRecord2.lift = 0;
            streamRecord2.startX = streamRecord2.posX;
            streamRecord2.startY = streamRecord2.posY;
            streamRecord2.startRaised = streamRecord2.raised;
            streamRecord2.update();
        }
        // Slot data is read after all start positions are set. Any failure while reading is
        // ignored and the level starts fresh.
        if (LevelScreen.slotIndex >= 0) {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.canvas.slotData[LevelScreen.slotIndex]));
            try {
                this.readSlotData(dataInputStream);
                dataInputStream.close();
            }
            catch (Exception ex) {}
        }
        this.allIdle = false;
        this.justMoved = false;
        this.worldWidth = LevelScreen.mapWidth * 16;
        this.worldHeight = LevelScreen.mapHeight * 16;
        // Planning starts with the camera following the cursor.
        this.planning = true;
        this.cameraTarget = 1;
        this.targetX = LevelScreen.players[0].posX;
        this.targetY = LevelScreen.players[0].posY;
        // If the map fits across the screen it is centered and focusX sits at mid-screen; e.g. a
        // 144-pixel map on a 176-pixel screen gives cameraX 16 and focusX 88. Otherwise focusX
        // starts one pixel from player 0, so the first update snaps it onto the target.
        if (LevelScreen.map.pixelWidth <= LevelScreen.screenWidth) {
            LevelScreen.cameraX = LevelScreen.screenWidth - LevelScreen.map.pixelWidth >> 1;
            LevelScreen.focusX = LevelScreen.screenWidth >> 1;
        }
        else {
            LevelScreen.cameraX = 0;
            LevelScreen.focusX = this.targetX - 1;
        }
        this.centerCamera();
        this.paused = true;
        // The cursor starts one cell ahead of player 0 in its facing direction: dir 0 up, 1 right,
        // 2 down, 3 left. Cursor positions are cell corners, while actor positions are offset by 8
        // and 14.
        for (int i = 0; i < this.playerCount; ++i) {
            final Animation animation3 = LevelScreen.players[i];
            if (i == 0) {
                LevelScreen.cursorSprite.reset();
                LevelScreen.cursorSprite.clearState();
                LevelScreen.cursorSprite.posX = animation3.posX - 8;
                LevelScreen.cursorSprite.posY = animation3.posY - 14;
                switch (animation3.dir) {
                    case 0: {
                        LevelScreen.cursorSprite.posY -= 16;
                        break;
                    }
                    case 1: {
                        LevelScreen.cursorSprite.posX += 16;
                        break;
                    }
                    case 2: {
                        LevelScreen.cursorSprite.posY += 16;
                        break;
                    }
                    case 3: {
                        LevelScreen.cursorSprite.posX -= 16;
                        break;
                    }
                }
                // The cursor's lift follows player 0's raised state, so it is drawn at the same
                // height.
                if (animation3.raised) {
                    this.cursorLift = 5;
                }
                else {
                    this.cursorLift = 0;
                }
                this.updateCursorAnim();
            }
            this.inScript = false;
            this.bgOffsetX = (byte)LevelScreen.backgroundTileWidth;
            this.bgOffsetY = (byte)LevelScreen.backgroundTileHeight;
            // Option 96 picks the actor speed: 2 gives 8, 1 gives 4, and any other value gives 2
            // pixels per tick.
            if (GMIDlet.getOption(96) == 2) {
                LevelScreen.moveSpeed = 8;
            }
            else if (GMIDlet.getOption(96) == 1) {
                LevelScreen.moveSpeed = 4;
            }
            else {
                LevelScreen.moveSpeed = 2;
            }
            // Clearing the three state slots stops a script and resets its wait and loop count.
            for (i = 0; i < LevelScreen.scripts.length; ++i) {
                final short[] script = LevelScreen.scripts[i];
                script[0] = 0;
                script[1] = 0;
                script[2] = 0;
            }
        }
    }

    /**
     * Sets the vertical camera from the full view height less the 18-row HUD. When the map fits
     * vertically it is centered; e.g. a 190-row view and a 160-row map give cameraY 15 and focusY
     * 95. Otherwise cameraY returns to the value saved by setViewport, and focusY starts one pixel
     * from targetY.
     */
    public final void centerCamera() {
        LevelScreen.screenHeight = LevelScreen.viewHeight;
        LevelScreen.cameraY = LevelScreen.savedCameraY;
        LevelScreen.screenHeight -= 18;
        if (LevelScreen.map.pixelHeight <= LevelScreen.screenHeight) {
            LevelScreen.cameraY = LevelScreen.screenHeight - LevelScreen.map.pixelHeight >> 1;
            LevelScreen.focusY = LevelScreen.screenHeight >> 1;
            return;
        }
        LevelScreen.focusY = this.targetY - 1;
    }

    /**
     * Ends the level by requesting exit. update returns true from its next tick.
     */
    public final void endGame() {
        this.requestExit();
    }

    /**
     * Clears held actions and unpauses. Paused time is added to playMillis here only when no
     * message is shown; while a message is up, closing it adds the time instead.
     */
    public final void resume() {
        this.actions = 0;
        this.paused = false;
        if (this.pauseStartTick > 0L && this.messageLines == null) {
            this.playMillis += LevelScreen.currentTick - this.pauseStartTick;
            this.pauseStartTick = 0L;
        }
    }

    /**
     * Keeps the earliest pause start, so a repeated pause, or a message already timing, does not
     * restart the count.
     */
    public final void pause() {
        this.actions = 0;
        this.paused = true;
        if (this.pauseStartTick == 0L) {
            this.pauseStartTick = LevelScreen.currentTick;
        }
    }

    public final void pressKey(final int n) {
        // Keys are recorded only while not paused, and while busy is clear or a message is
        // showing. Held keys accumulate in actions, and releaseKey clears them.
        if (!this.paused && (!LevelScreen.busy || this.messageLines != null)) {
            this.actionBit = this.keyToAction(n);
            this.actions |= this.actionBit;
        }
    }

    /**
     * The bit cleared is the one the key maps to now, and that depends on whether a message is
     * showing.
     */
    public final void releaseKey(final int n) {
        if (!this.paused && (!LevelScreen.busy || this.messageLines != null)) {
            this.actions &= ~this.keyToAction(n);
        }
    }

    // Maps a key code to an action bit; while a message is shown only scrolling and confirming count.
    public final int keyToAction(final int n) {
        // In message mode only three results exist: 2 pages up, 1 pages down and 4 closes. update
        // reads them that way.
        if (this.messageLines != null && !this.textPaused) {
            if (n == GMIDlet.keyCodes[7] || n == Canvas.KEY_NUM2) {
                return 2;
            }
            if (n == GMIDlet.keyCodes[8] || n == Canvas.KEY_NUM8) {
                return 1;
            }
            if (n == GMIDlet.keyCodes[1] || n == GMIDlet.keyCodes[3] || n == GMIDlet.keyCodes[4] || n == Canvas.KEY_NUM5) {
                return 4;
            }
            return 0;
        }
        // Outside messages, bits 1, 2, 4 and 8 move the cursor right, left, up and down, or place
        // an arrow. 16 picks up an arrow or toggles carrying, and 32 starts or stops a round. The
        // number keys give the same bits as a second layout.
        if (n == GMIDlet.keyCodes[9]) {
            return 2;
        }
        if (n == GMIDlet.keyCodes[10]) {
            return 1;
        }
        if (n == GMIDlet.keyCodes[7]) {
            return 4;
        }
        if (n == GMIDlet.keyCodes[8]) {
            return 8;
        }
        if (n == GMIDlet.keyCodes[3]) {
            return 16;
        }
        if (n == GMIDlet.keyCodes[1]) {
            return 32;
        }
        if (n == Canvas.KEY_NUM0) {
            return 32;
        }
        if (n == Canvas.KEY_NUM1) {
            return 64;
        }
        if (n == Canvas.KEY_NUM2) {
            return 4;
        }
        if (n == Canvas.KEY_NUM3) {
            return 128;
        }
        if (n == Canvas.KEY_NUM4) {
            return 2;
        }
        if (n == Canvas.KEY_NUM5) {
            return 16;
        }
        if (n == Canvas.KEY_NUM6) {
            return 1;
        }
        if (n == Canvas.KEY_NUM7) {
            return 256;
        }
        if (n == Canvas.KEY_NUM8) {
            return 8;
        }
        if (n == Canvas.KEY_NUM9) {
            return 512;
        }
        return 0;
    }

    /**
     * Draws a white box with a black outline, a gray inner line and corner images from sheet 7,
     * inside the rectangle at (n, n2) of size n3 by n4. Each call grows the drawn size by 20
     * pixels, capped on each axis, and centres it in the rectangle, so repeated paints open the
     * box. E.g. for 144 by 65, the third call draws 60 by 60 and the eighth draws 144 by 65.
     */
    public static final void drawDialogBox(final int n, final int n2, final int n3, final int n4) {
        LevelScreen.dialogAnim += 20;
        int n6 = LevelScreen.dialogAnim;
        int n5 = LevelScreen.dialogAnim;
        if (n6 > n4) {
            n6 = n4;
        }
        if (n5 > n3) {
            n5 = n3;
        }
        final int n7 = n + (n3 - n5 >> 1);
        final int n8 = n2 + (n4 - n6 >> 1);
        // n10 is half the corner image width. The two fills leave the corners uncovered, and the
        // four corner frames cover them.
        final int n10 = GMIDlet.imageWidth(7) / 2;
        GMIDlet.graphics.setColor(16777215);
        GMIDlet.graphics.fillRect(n7 + n10, n8, n5 - (n10 << 1), n6);
        GMIDlet.graphics.fillRect(n7, n8 + n10, n5, n6 - (n10 << 1));
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.drawLine(n7 + n10, n8, n7 + n5 - n10, n8);
        GMIDlet.graphics.drawLine(n7 + n10, n8 + n6, n7 + n5 - n10, n8 + n6);
        GMIDlet.graphics.drawLine(n7, n8 + n10, n7, n8 + n6 - n10);
        GMIDlet.graphics.drawLine(n7 + n5, n8 + n10 - 2, n7 + n5, n8 + n6 - n10 + 2);
        GMIDlet.graphics.setColor(10395294);
        GMIDlet.graphics.drawLine(n7 + n10, n8 + 1, n7 + n5 - n10, n8 + 1);
        GMIDlet.graphics.drawLine(n7 + n10, n8 + n6 - 1, n7 + n5 - n10, n8 + n6 - 1);
        GMIDlet.graphics.drawLine(n7 + 1, n8 + n10, n7 + 1, n8 + n6 - n10);
        GMIDlet.graphics.drawLine(n7 + n5 - 1, n8 + n10, n7 + n5 - 1, n8 + n6 - n10);
        GMIDlet.drawFrame(7, n7, n8, 2, 2, 0, 0);
        GMIDlet.drawFrame(7, n7 + n5 - n10, n8, 2, 2, 1, 0);
        GMIDlet.drawFrame(7, n7, n8 + n6 - n10, 2, 2, 0, 1);
        GMIDlet.drawFrame(7, n7 + n5 - n10, n8 + n6 - n10, 2, 2, 1, 1);
    }

    /**
     * Draws one frame from the shared state. n and n2 are the world pixel at the view's top-left,
     * so drawing at -n, -n2 turns world positions into view positions. The order sets the
     * layering: map, back blocks, effect, arrows and plates, items, cursor, depth-sorted actors,
     * front blocks, HUD, then the message box and status icons. Any exception is printed and
     * leaves the frame partly drawn.
     */
    public final void paint() {
        if (this.paused) {
            return;
        }
        final int n = LevelScreen.focusX - (LevelScreen.screenWidth >> 1);
        final int n2 = LevelScreen.focusY - (LevelScreen.screenHeight >> 1);
        try {
            if (LevelScreen.cameraX > 0 || LevelScreen.cameraY > 0) {
                this.drawBackground();
            }
            // Translating by the difference makes the absolute translation cameraX, cameraY,
            // whatever translation the previous frame left.
            GMIDlet.graphics.translate(LevelScreen.cameraX - GMIDlet.graphics.getTranslateX(), LevelScreen.cameraY - GMIDlet.graphics.getTranslateY());
            LevelScreen.map.draw(n, n2);
            GMIDlet.graphics.setClip(0, 0, LevelScreen.screenWidth, LevelScreen.screenHeight);
            Animation.drawAll(this.blocks, -n, -n2, true);
            LevelScreen.effectSprite.update();
            LevelScreen.effectSprite.draw(-n, -n2);
            this.drawArrowsAndPlates();
            for (int i = 0; i < this.itemCount; ++i) {
                (this.items[i]).draw(-n, -n2);
                // The call for the cell below redraws that cell's icon strip over the bottom 8
                // rows of the item's own cell.
                this.drawCell((this.items[i]).posX - 8, (this.items[i]).posY - 14 + 16, false);
            }
            if (this.planning && this.messageLines == null) {
                this.drawCursor();
            }
            // Crates are only updated here; drawActors draws them in depth order with the actors.
            for (int j = this.crateCount - 1; j >= 0; --j) {
                (this.crates[j]).update();
            }
            this.drawActors(n, n2);
            Animation.drawAll(this.blocks, -n, -n2, false);
            if (LevelScreen.cameraX > 0 || LevelScreen.cameraY > 0) {
                GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
                GMIDlet.graphics.setClip(0, 0, LevelScreen.screenWidth, LevelScreen.screenHeight);
            }
            this.hudOffset = 18;
            if (this.hudOffset > 0) {
                this.drawHud();
            }
            if (this.messageLines != null) {
                GMIDlet.graphics.setClip(0, 0, LevelScreen.screenWidth, LevelScreen.screenHeight);
                GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
                // The box shows at most 4 lines from messageTop. Its height is textLineHeight + 2
                // per line, plus 4, plus lineHeight for the marker row; e.g. 4 lines with
                // textLineHeight 12 and lineHeight 5 give 65.
                final int min = Math.min(this.messageLines.length - this.messageTop, 4);
                if (this.messageHeight < 0) {
                    this.messageHeight = (LevelScreen.textLineHeight + 2) * min + 4;
                    this.messageHeight += LevelScreen.lineHeight;
                }
                // The box sits 4 rows above the bottom of the view, at x 28 with width screenWidth
                // - 32. Text starts 4 rows below the box's top.
                final int n5 = LevelScreen.screenHeight - (this.messageHeight + 4);
                int n6 = 2 + (n5 + 2);
                drawDialogBox(28, n5, LevelScreen.screenWidth - 32, this.messageHeight);
                GMIDlet.graphics.setClip(0, n5, LevelScreen.screenWidth, LevelScreen.screenHeight - n5);
                // Text and markers appear only once the box has opened to its full width.
                if (LevelScreen.dialogAnim >= LevelScreen.screenWidth - 32) {
                    for (int k = this.messageTop; k < this.messageTop + min; ++k) {
                        GMIDlet.drawString(2, this.messageLines[k], 44, n6, 20);
                        n6 += LevelScreen.textLineHeight + 2;
                    }
                    final int n8 = LevelScreen.screenWidth >> 1;
                    final int n9 = GMIDlet.imageWidth(5);
                    // A scroll-up marker shows when earlier lines exist, and a scroll-down marker
                    // when more than 4 lines remain below messageTop. When only one shows it is
                    // centred; otherwise the two sit side by side. The third frame, drawn unless
                    // textPaused, marks that a key closes the box.
                    if (this.messageTop > 0) {
                        GMIDlet.drawFrame(5, n8 + ((this.messageTop < this.messageLines.length - 4) ? (-n9) : (-(n9 >> 1))), n5 + this.messageHeight - 2 - LevelScreen.lineHeight, 1, 3, 0, 0);
                    }
                    if (this.messageTop < this.messageLines.length - 4) {
                        GMIDlet.drawFrame(5, n8 + ((this.messageTop > 0) ? 0 : (-(n9 >> 1))), n5 + this.messageHeight - 2 - LevelScreen.lineHeight, 1, 3, 0, 1);
                    }
                    if (!this.textPaused) {
                        GMIDlet.drawFrame(5, LevelScreen.screenWidth - 16 - n9 - 3, n5 + this.messageHeight - 2 - LevelScreen.lineHeight, 1, 3, 0, 2);
                    }
                    // The icon image is drawn at the left edge, half its height above the box.
                    if (this.iconIndex > -1) {
                        final int n14 = GMIDlet.images[this.iconIndex].getHeight() >> 1;
                        GMIDlet.graphics.setClip(0, 0, LevelScreen.screenWidth, LevelScreen.screenHeight);
                        GMIDlet.graphics.drawImage(GMIDlet.images[this.iconIndex], 0, n5 - n14, 0);
                    }
                }
            }
            // Status area at the bottom: image 6 at the left and, when no message is up, one of
            // two regions of image 20 at the right, chosen by whether a round is running.
            final int n15 = this.canvas.getHeight() - GMIDlet.imageHeight(6) - 3;
            final int n16 = LevelScreen.screenWidth - 13;
            GMIDlet.drawImage(6, 3, n15, 20);
            if (this.roundRunning) {
                if (this.messageLines == null) {
                    GMIDlet.graphics.drawRegion(GMIDlet.images[20], 0, 0, 11, 11, 0, n16, this.canvas.getHeight() - 15, 0);
                }
            }
            else if (this.messageLines == null) {
                GMIDlet.graphics.drawRegion(GMIDlet.images[20], 11, 0, 8, 11, 0, n16, this.canvas.getHeight() - 15, 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tiles image 11 over the whole view, starting at minus the scroll offsets. The pattern
     * therefore moves one pixel up and left each update and wraps at the tile size.
     */
    private final void drawBackground() {
        for (int i = -this.bgOffsetY; i < LevelScreen.screenHeight; i += LevelScreen.backgroundTileHeight) {
            for (int j = -this.bgOffsetX; j < LevelScreen.screenWidth; j += LevelScreen.backgroundTileWidth) {
                GMIDlet.graphics.drawImage(GMIDlet.images[11], j, i, 0);
            }
        }
    }

    /**
     * Redraws the overlay for the cell containing pixel (n, n2) so that it covers sprites in the
     * cell above. If the map has an icon there, its 16 by 8 strip, at row iconAt * 8 of image 9,
     * is drawn over the bottom 8 rows of the cell above. If that cell also holds an arrow with
     * 0x20 clear, the arrow is redrawn and the call repeats one cell down, stopping at the first
     * cell without both.
     */
    public final void drawCell(final int n, final int n2, final boolean b) {
        final int iconAt;
        if ((iconAt = LevelScreen.map.iconAt(n, n2)) > 0) {
            final int n3 = iconAt << 3;
            final int n4 = n >> 4;
            final int n5 = n2 >> 4;
            final int n8 = n4 << 4;
            int n9 = n5 << 4;
            // A y that is not on a cell boundary is rounded up to the next boundary before the
            // strip is placed.
            if (n2 % 16 != 0) {
                n9 += 16;
            }
            GMIDlet.graphics.drawRegion(GMIDlet.images[9], 0, n3, 16, 8, 0, n8 - LevelScreen.focusX + (LevelScreen.screenWidth >> 1), n9 - 8 - LevelScreen.focusY + (LevelScreen.screenHeight >> 1), 20);
            // The flag lookup is skipped for cells outside the map.
            if (n4 < LevelScreen.mapWidth && n4 >= 0 && n5 < LevelScreen.mapHeight && n5 >= 0) {
                final int n10 = n5 * LevelScreen.mapWidth + n4;
                short n11;
                if (((n11 = LevelScreen.tileFlags[n10]) & 0x1) == 0x1) {
                    final int n12 = n >> 4;
                    final int n13 = n2 >> 4;
                    final int n16 = n12 << 4;
                    final int n17 = n13 << 4;
                    final int n18 = n16 - LevelScreen.focusX + (LevelScreen.screenWidth >> 1);
                    final int n19 = n17 - LevelScreen.focusY + (LevelScreen.screenHeight >> 1);
                    if ((n11 & 0x100) >> 8 == 1 && (n11 & 0x20) >> 5 == 0) {
                        final int n20 = (n11 & 0x6) >> 1;
                        final int n21 = (n11 & 0x8) >> 3;
                        int n22 = 0;
                        // Arrows on raised cells (0x80) are drawn 5 pixels higher.
                        if ((n11 & 0x80) >> 7 == 1) {
                            n22 = -5;
                        }
                        // Source row in the arrow image: 64 when 0x8 is set, plus 16 per field
                        // value, plus 128 when 0x8 is clear and 0x10 is set. E.g. 0x107 gives row
                        // 48 and 0x115 gives row 160.
                        int n23 = (n21 << 4 << 2) + (n20 << 4);
                        if (n21 == 0 && (n11 & 0x10) >> 4 == 1) {
                            n23 += 128;
                        }
                        int n24 = 0;
                        int n25 = 0;
                        if (LevelScreen.animPhase == 1) {
                            n24 += LevelScreen.dirDx[n20];
                            n25 += LevelScreen.dirDy[n20];
                        }
                        GMIDlet.graphics.drawRegion(GMIDlet.images[8], 0, n23, 16, 16, 0, n18 + n24, n19 + n22 + n25, 20);
                        this.drawCell(n12 << 4, n13 + 1 << 4, true);
                    }
                }
            }
        }
        // With b set, every enabled item standing in this cell also gets a 16 by 8 strip from row
        // 352 of image 8, drawn 4 rows above the cell's top.
        if (b) {
            final int n26 = n >> 4;
            final int n27 = n2 >> 4;
            final int n28 = n26 << 4;
            final int n29 = n27 << 4;
            for (int i = this.itemCount - 1; i >= 0; --i) {
                if ((this.items[i]).enabled) {
                    final int n30 = (this.items[i]).posX - 8;
                    final int n31 = (this.items[i]).posY - 14;
                    if (n28 == n30 && n29 == n31) {
                        GMIDlet.graphics.drawRegion(GMIDlet.images[8], 0, 352, 16, 8, 0, n28 - LevelScreen.focusX + (LevelScreen.screenWidth >> 1), n29 - 4 - LevelScreen.focusY + (LevelScreen.screenHeight >> 1), 20);
                    }
                }
            }
        }
    }

    /**
     * Walks the visible cells from the one at the view's top-left, across viewCols by viewRows. It
     * draws each arrow and plate whose 0x20 bit is clear, then redraws the cell below with
     * drawCell so that row's overlay stays on top. n5 and n6 track the cell's world pixel, and n9
     * and n10 its screen position.
     */
    private void drawArrowsAndPlates() {
        final int n = LevelScreen.focusX - (LevelScreen.screenWidth >> 1) >> 4;
        final int n2 = LevelScreen.focusY - (LevelScreen.screenHeight >> 1) >> 4;
        final int n3 = n << 4;
        final int n4 = n2 << 4;
        int n5 = n3;
        int n6 = n4;
        for (int i = n2; i < n2 + LevelScreen.map.viewRows; ++i) {
            for (int j = n; j < n + LevelScreen.map.viewCols; ++j) {
                if (j < LevelScreen.mapWidth && i < LevelScreen.mapHeight) {
                    int n7;
                    // A negative index means the view starts before the map's first cell, and the
                    // whole pass stops.
                    if ((n7 = i * LevelScreen.mapWidth + j) < 0) {
                        return;
                    }
                    final short n8 = LevelScreen.tileFlags[n7];
                    if ((n8 & 0x1) == 0x1) {
                        final int n9 = n5 - LevelScreen.focusX + (LevelScreen.screenWidth >> 1);
                        final int n10 = n6 - LevelScreen.focusY + (LevelScreen.screenHeight >> 1);
                        if ((n8 & 0x100) >> 8 == 1 && (n8 & 0x20) >> 5 == 0) {
                            final int n11 = (n8 & 0x6) >> 1;
                            final int n12 = (n8 & 0x8) >> 3;
                            int n13 = 0;
                            if ((n8 & 0x80) >> 7 == 1) {
                                n13 = -5;
                            }
                            int n14 = (n12 << 4 << 2) + (n11 << 4);
                            if (n12 == 0 && (n8 & 0x10) >> 4 == 1) {
                                n14 += 128;
                            }
                            int n15 = 0;
                            int n16 = 0;
                            if (LevelScreen.animPhase == 1) {
                                n15 += LevelScreen.dirDx[n11];
                                n16 += LevelScreen.dirDy[n11];
                            }
                            GMIDlet.graphics.drawRegion(GMIDlet.images[8], 0, n14, 16, 16, 0, n9 + n15, n10 + n13 + n16, 20);
                            this.drawCell(j << 4, i + 1 << 4, true);
                        }
                        // A plate (0x40) not yet used this round is drawn with the current
                        // animFrame, 5 pixels higher on a raised cell.
                        if ((n8 & 0x40) >> 6 == 1 && (n8 & 0x20) >> 5 == 0) {
                            final int flag = LevelScreen.map.tileAt(j << 4, i << 4);
                            int n17 = 0;
                            if (flag == 32) {
                                n17 = 5;
                            }
                            GMIDlet.graphics.drawRegion(GMIDlet.images[10], LevelScreen.frameX[this.animFrame], 0, LevelScreen.frameWidth[this.animFrame], 16, 0, n9 + LevelScreen.offsetX[this.animFrame], n10 - n17, 20);
                            this.drawCell(j << 4, i + 1 << 4, true);
                        }
                    }
                }
                n5 += 16;
            }
            n6 += 16;
            n5 = n3;
        }
        GMIDlet.graphics.setClip(0, 0, LevelScreen.screenWidth, LevelScreen.screenHeight);
    }

    /**
     * Draws the HUD strip, hudOffset rows high. 16-pixel tiles from row 386 of image 8 are centred
     * across the width, e.g. 11 tiles with no margin on a 176-pixel screen, and 8-pixel caps from
     * row 368 close both ends. Four counters go over it, each an 11-pixel icon followed by an "x"
     * and the count.
     */
    private final void drawHud() {
        final int n = LevelScreen.screenWidth >> 4;
        final int n2 = LevelScreen.screenWidth - (n << 4) >> 1;
        final int height = this.canvas.getHeight();
        GMIDlet.graphics.setClip(0, 0, LevelScreen.screenWidth, height);
        int n3 = n2;
        for (int i = 0; i < n; ++i) {
            GMIDlet.graphics.drawRegion(GMIDlet.images[8], 0, 386, 16, 18, 0, n3, height - this.hudOffset, 20);
            n3 += 16;
        }
        GMIDlet.graphics.drawRegion(GMIDlet.images[8], 0, 368, 8, 18, 0, 0, height - this.hudOffset, 20);
        GMIDlet.graphics.drawRegion(GMIDlet.images[8], 8, 368, 8, 18, 0, LevelScreen.screenWidth - 8, height - this.hudOffset, 20);
        GMIDlet.graphics.setColor(16777215);
        int n4 = 16;
        int n5 = 0;
        // The counters are drawn from rightArrows down to upArrows, hudSpacing apart. For
        // example, a 176-wide screen gives (176 - 32) / 4 = 36.
        for (int n6 = 3; n6 >= 0; --n6) {
            // From left to right the loop draws upArrows, downArrows, leftArrows and rightArrows,
            // using icon rows 0, 11, 22 and 33 of image 15.
            this.drawIcon(n5, n4, height - (this.hudOffset - 5));
            String s = "x";
            switch (n6) {
                case 0: {
                    s += this.rightArrows;
                    break;
                }
                case 1: {
                    s += this.leftArrows;
                    break;
                }
                case 2: {
                    s += this.downArrows;
                    break;
                }
                case 3: {
                    s += this.upArrows;
                    break;
                }
            }
            this.drawText(s, n4 + 11 + 1, height - this.hudOffset + 5);
            n4 += this.hudSpacing;
            n5 += 11;
        }
    }

    /**
     * Draws s with the glyph strip in image 4. Characters '0' to '9' use glyphs 0 to 9, and any
     * other character, such as the leading "x", uses glyph 10. Each glyph advances x by its own
     * width.
     */
    private final void drawText(final String s, int n, final int n2) {
        for (int i = 0; i < s.length(); ++i) {
            int n3;
            if ((n3 = s.charAt(i) - '0') < 0 || n3 > 10) {
                n3 = 10;
            }
            GMIDlet.graphics.drawRegion(GMIDlet.images[4], LevelScreen.glyphX[n3], 0, LevelScreen.glyphWidth[n3], 10, 0, n, n2, 0);
            n += LevelScreen.glyphWidth[n3];
        }
    }

    /**
     * Draws the 11 by 11 icon whose top row in image 15 is n, at (n2, n3).
     */
    private final void drawIcon(final int n, final int n2, final int n3) {
        GMIDlet.graphics.drawRegion(GMIDlet.images[15], 0, n, 11, 11, 0, n2, n3, 20);
    }

    /**
     * Sets cursorLift from the map under the cursor: 5 on a raised cell and 0 on a plain one. Any
     * other code keeps the value handleInput stepped on slopes. The cursor is then drawn that many
     * pixels higher.
     */
    private final void drawCursor() {
        if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 32) {
            this.cursorLift = 5;
        }
        if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 0) {
            this.cursorLift = 0;
        }
        LevelScreen.cursorSprite.update();
        LevelScreen.cursorSprite.draw(-LevelScreen.focusX + (LevelScreen.screenWidth >> 1), -LevelScreen.focusY + (LevelScreen.screenHeight >> 1) - this.cursorLift);
    }

    /**
     * Row-major cell index for a pixel position, with mapWidth cells per row. E.g. (48, 32) on a
     * 10-wide map is row 2, column 3, index 23. No bounds are checked.
     */
    private int cellIndex(final int n, final int n2) {
        final int n4 = n2 >> 4;
        return n4 * LevelScreen.mapWidth + (n >> 4);
    }

    /**
     * Parses a level stream in a fixed order: the tile map, four arrow counts (up, down, left,
     * right), tagged settings, blocks, players, enemies, crates, items, switches, then five lists
     * of cell entries written straight into tileFlags. Each section starts with a short count, and
     * every record's bytes are read even when unused so the next section lines up. A later entry
     * for the same cell overwrites an earlier one.
     */
    private final void readLevel(final DataInputStream dataInputStream) throws IOException {
        LevelScreen.map = new TileMap(LevelScreen.screenWidth, LevelScreen.screenHeight);
        LevelScreen.map.load(dataInputStream);
        LevelScreen.map.setRegion(0, 0, 1, 1);
        this.centerCamera();
        LevelScreen.mapWidth = (byte)LevelScreen.map.tilesWide;
        LevelScreen.mapHeight = (byte)LevelScreen.map.tilesHigh;
        // tileFlags is sized once the map is known, so every later cell write uses this mapWidth.
        LevelScreen.tileFlags = new short[LevelScreen.mapWidth * LevelScreen.mapHeight];
        MainCanvas.loadingSprite.setProgress(0, 19);
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // All three script links are cleared before the settings are read; only a tag-0 setting
        // sets pendingScript again.
        this.pendingScript = -1;
        this.winScriptB = -1;
        this.winScriptA = -1;
        this.upArrows = dataInputStream.readByte();
        this.downArrows = dataInputStream.readByte();
        this.leftArrows = dataInputStream.readByte();
        this.rightArrows = dataInputStream.readByte();
        // Settings are tag bytes, each followed by a value byte for tags 0 and 1. Tag 0 sets the
        // start script and tag 1's value is dropped. Any other tag reads no value byte.
        short short1 = dataInputStream.readShort();
        while (--short1 >= 0) {
            switch (dataInputStream.readByte()) {
                case 0: {
                    this.pendingScript = dataInputStream.readByte();
                    continue;
                }
                case 1: {
                    dataInputStream.readByte();
                    continue;
                }
            }
        }
        final short short2 = dataInputStream.readShort();
        this.blocks = new Animation[short2];
        for (int i = 0; i < short2; ++i) {
            final Animation block;
            (block = new Animation()).readData(dataInputStream);
            this.blocks[i] = block;
        }
        this.canvas.repaint();
        this.playerCount = dataInputStream.readShort();
        LevelScreen.players = new StreamRecord[this.playerCount];
        for (int j = 0; j < LevelScreen.players.length; ++j) {
            final StreamRecord streamRecord;
            (streamRecord = new StreamRecord()).readData(dataInputStream);
            streamRecord.enabled = true;
            LevelScreen.players[j] = streamRecord;
            // Player 0's startArg later chooses miss texts and the message icon.
            if (j == 0) {
                this.startArg = streamRecord.startArg;
            }
        }
        this.enemyCount = dataInputStream.readShort();
        LevelScreen.enemies = new StreamRecord[this.enemyCount];
        for (short n = 0; n < this.enemyCount; ++n) {
            final StreamRecord streamRecord2;
            (streamRecord2 = new StreamRecord()).readData(dataInputStream);
            LevelScreen.enemies[n] = streamRecord2;
        }
        this.crateCount = dataInputStream.readShort();
        this.crates = new Animation[this.crateCount];
        for (int k = 0; k < this.crateCount; ++k) {
            final Animation animation;
            (animation = new Animation()).readData(dataInputStream);
            // crateArg ends as the value of the last crate read. An empty crate list leaves it
            // unchanged.
            this.crateArg = animation.startArg;
            this.crates[k] = animation;
        }
        this.itemCount = dataInputStream.readShort();
        this.items = new Animation[this.itemCount];
        for (int l = 0; l < this.itemCount; ++l) {
            final Animation animation2;
            (animation2 = new Animation()).readData(dataInputStream);
            this.items[l] = animation2;
        }
        // Switch records hold a state byte, the switch cell, the linked cell and one unused short.
        // State 0 gives 0x1001, the kind applyTileEffects and the item step toggle through
        // toggleSwitch; any other state gives 0x2001.
        this.switchCount = (byte)dataInputStream.readShort();
        if (this.switchCount > 0) {
            this.switchState = new boolean[this.switchCount];
            this.switchX = new byte[this.switchCount];
            this.switchY = new byte[this.switchCount];
            this.linkX = new byte[this.switchCount];
            this.linkY = new byte[this.switchCount];
        }
        for (int n2 = 0; n2 < this.switchCount; ++n2) {
            if (dataInputStream.readByte() == 0) {
                this.switchState[n2] = true;
            }
            else {
                this.switchState[n2] = false;
            }
            this.switchX[n2] = dataInputStream.readByte();
            this.switchY[n2] = dataInputStream.readByte();
            this.linkX[n2] = dataInputStream.readByte();
            this.linkY[n2] = dataInputStream.readByte();
            dataInputStream.readShort();
            if (this.switchState[n2]) {
                LevelScreen.tileFlags[this.switchY[n2] * LevelScreen.mapWidth + this.switchX[n2]] = 4097;
            }
            else {
                LevelScreen.tileFlags[this.switchY[n2] * LevelScreen.mapWidth + this.switchX[n2]] = 8193;
            }
        }
        // Kinds 0 to 3 give 0x201, 0x203, 0x401 and 0x403, and kinds 1 and 3 set field 1. A 0x200
        // cell lets an actor pass by spending a plate; a 0x400 cell blocks actors that are not
        // raised until its 0x20 bit is set. Other kinds leave the cell unchanged.
        final short short3 = dataInputStream.readShort();
        for (int n3 = 0; n3 < short3; ++n3) {
            final byte kind = dataInputStream.readByte();
            final byte b3 = dataInputStream.readByte();
            final byte b4 = dataInputStream.readByte();
            dataInputStream.readShort();
            switch (kind) {
                case 0: {
                    LevelScreen.tileFlags[b4 * LevelScreen.mapWidth + b3] = 513;
                    break;
                }
                case 1: {
                    LevelScreen.tileFlags[b4 * LevelScreen.mapWidth + b3] = 515;
                    break;
                }
                case 2: {
                    LevelScreen.tileFlags[b4 * LevelScreen.mapWidth + b3] = 1025;
                    break;
                }
                case 3: {
                    LevelScreen.tileFlags[b4 * LevelScreen.mapWidth + b3] = 1027;
                    break;
                }
            }
        }
        // Plate cells get 0x41. Each one an actor reaches while its 0x20 bit is clear adds one to
        // plateCount.
        final short short4 = dataInputStream.readShort();
        for (int n4 = 0; n4 < short4; ++n4) {
            final byte cellX = dataInputStream.readByte();
            final byte cellY = dataInputStream.readByte();
            dataInputStream.readShort();
            LevelScreen.tileFlags[cellY * LevelScreen.mapWidth + cellX] = 65;
        }
        // Each entry has a list of byte pairs, and only the second byte of the last pair is kept.
        // The cell gets 0x4001 plus that value, except that 1 becomes 10, giving 0x400B: field 1
        // plus bit 0x8. resetEntities restores that same value.
        final short short5 = dataInputStream.readShort();
        for (int n5 = 0; n5 < short5; ++n5) {
            final byte b5 = dataInputStream.readByte();
            final byte b7 = dataInputStream.readByte();
            final short short6 = dataInputStream.readShort();
            byte b = 0;
            if (short6 > 0) {
                for (int n6 = 0; n6 < short6; ++n6) {
                    dataInputStream.readByte();
                    b = dataInputStream.readByte();
                }
                if (b == 1) {
                    b = 10;
                }
            }
            LevelScreen.tileFlags[b7 * LevelScreen.mapWidth + b5] = (short)(16385 + b);
        }
        // Cells of kind 0x801; a linked switch changes them and the cell below.
        final short short8 = dataInputStream.readShort();
        for (int n7 = 0; n7 < short8; ++n7) {
            dataInputStream.readByte();
            final byte b10 = dataInputStream.readByte();
            final byte b11 = dataInputStream.readByte();
            LevelScreen.tileFlags[b11 * LevelScreen.mapWidth + b10] = 2049;
            dataInputStream.readShort();
        }
        // Arrows placed by the level: a direction byte d and a cell. d 0 to 3 gives 0x111 plus 2 *
        // d, where 0x10 marks level arrows the cursor cannot take. d 4 to 7 uses d - 4 as the
        // field and also sets 0x8, which keeps the arrow working after use. A raised cell adds
        // 0x80; e.g. d 6 on a raised cell gives 0x19D.
        final short short9 = dataInputStream.readShort();
        for (int n8 = 0; n8 < short9; ++n8) {
            final byte b13 = dataInputStream.readByte();
            final byte b15 = dataInputStream.readByte();
            final byte b16 = dataInputStream.readByte();
            dataInputStream.readShort();
            int n9 = 256 + (b13 << 1) + 16;
            if (b13 >= 4) {
                n9 = 256 + (b13 - 4 << 1) + 8 + 16;
            }
            if (LevelScreen.map.tileAt(b15 * 16, b16 * 16) == 32) {
                n9 += 128;
            }
            LevelScreen.tileFlags[b16 * LevelScreen.mapWidth + b15] = (short)(1 + n9);
        }
        // The focus limits keep the view inside the map; e.g. a 320-pixel map on a 176-pixel
        // screen allows focusX from 88 to 232. update applies them only when the map is larger
        // than the view.
        this.minFocusX = LevelScreen.screenWidth >> 1;
        this.minFocusY = LevelScreen.screenHeight >> 1;
        this.maxFocusX = LevelScreen.map.pixelWidth - (LevelScreen.screenWidth >> 1);
        this.maxFocusY = LevelScreen.map.pixelHeight - (LevelScreen.screenHeight >> 1);
    }

    /**
     * Loads the level named by MainCanvas.currentLevel from the resource of that number, reads the
     * shared scripts on first use, then resets and resumes the level. Any failure while loading is
     * swallowed, and resetLevel still runs on whatever was read. The level ends this method busy
     * and not started, and update starts it a few ticks later.
     */
    public final void loadGame() {
        try {
            LevelScreen.instance = this;
            LevelScreen.unloadRequested = false;
            this.canvas.serviceRepaints();
            try {
                LevelScreen.stageIndex = MainCanvas.levelStages[MainCanvas.currentLevel];
                TileMap.currentSheet = TileMap.tiles[LevelScreen.stageIndex];
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + MainCanvas.currentLevel));
                try {
                    // Waits two seconds before parsing; an interrupt just ends the wait early.
                    Thread.sleep(2000L);
                }
                catch (Exception ex) {
                }
                this.readLevel(dataInputStream);
                dataInputStream.close();
                // The level image and its column count are set after parsing, from image 22 +
                // stageIndex.
                TileMap.levelImage = GMIDlet.images[22 + LevelScreen.stageIndex];
                TileMap.sheetCols = TileMap.levelImage.getWidth() / 16;
                if (LevelScreen.effectSprite == null) {
                    LevelScreen.effectSprite = new Animation(Animation.sprites[MainCanvas.effectSpriteId]);
                }
                if (LevelScreen.scripts == null) {
                    // Script file layout: a short count, then for each script a byte length
                    // followed by that many bytes of shorts. E.g. a length of 20 gives 10 shorts
                    // stored from index 3, in an array of 13.
                    final DataInputStream scriptStream = new DataInputStream(this.getClass().getResourceAsStream("/s"));
                    LevelScreen.scripts = new short[scriptStream.readShort()][];
                    LevelScreen.scriptOwners = new Object[LevelScreen.scripts.length];
                    for (int i = 0; i < LevelScreen.scripts.length; ++i) {
                        final short[] script = new short[scriptStream.readShort() / 2 + 3];
                        for (int j = 3; j < script.length; ++j) {
                            script[j] = scriptStream.readShort();
                        }
                        LevelScreen.scripts[i] = script;
                    }
                    scriptStream.close();
                }
                MainCanvas.loadingSprite.setProgress(0, 19);
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            catch (Exception ex2) {}
            this.resetLevel();
            this.resume();
            this.canvas.repaint();
            // playMillis is set after resetLevel and resume, so it counts from the moment the
            // level is ready.
            this.playMillis = System.currentTimeMillis();
            LevelScreen.frameCount = 0;
            this.started = false;
            LevelScreen.busy = true;
        }
        catch (Exception ex3) {
        }
    }

    /**
     * Returns every player, enemy and item to its start after a round, puts the cursor on player
     * 0's own cell, and re-enters planning. allIdle ends false if any actor was still moving. All
     * items are re-enabled, including those removed on 0x4000 cells. With b set, cell entries are
     * restored as well and changed cells redrawn.
     */
    private final void resetEntities(final boolean b) {
        this.allIdle = true;
        for (int i = this.playerCount - 1; i >= 0; --i) {
            this.resetToStart(LevelScreen.players[i]);
        }
        for (int j = this.enemyCount - 1; j >= 0; --j) {
            this.resetToStart(LevelScreen.enemies[j]);
        }
        for (int k = this.itemCount - 1; k >= 0; --k) {
            final Animation animation;
            (animation = this.items[k]).enabled = true;
            animation.setMoveOffset(0, 0);
            animation.posX = animation.startX;
            animation.posY = animation.startY;
            animation.raised = false;
            animation.lift = 0;
            animation.update();
        }
        LevelScreen.cursorSprite.posX = LevelScreen.players[0].posX - 8;
        LevelScreen.cursorSprite.posY = LevelScreen.players[0].posY - 14;
        this.plateCount = 0;
        this.planning = true;
        this.actions = 0;
        if (b) {
            // Every cell loses 0x20, so used arrows and plates work again. 0x4000 cells return to
            // their start field: field 1 without 0x8 drops back to 0, and any with 0x8 is reset to
            // 0x400B.
            for (int l = LevelScreen.mapWidth * LevelScreen.mapHeight - 1; l >= 0; --l) {
                if ((LevelScreen.tileFlags[l] & 0x20) >> 5 == 1) {
                    LevelScreen.tileFlags[l] -= 32;
                }
                if ((LevelScreen.tileFlags[l] & 0x4000) >> 14 == 1) {
                    final int n2 = (LevelScreen.tileFlags[l] & 0x6) >> 1;
                    final int n3 = (LevelScreen.tileFlags[l] & 0x8) >> 3;
                    if (n2 == 1 && n3 == 0) {
                        LevelScreen.tileFlags[l] -= 2;
                    }
                    if (n3 == 1) {
                        LevelScreen.tileFlags[l] = 16395;
                    }
                }
                // Only kinds whose look can change during a round are marked dirty; the map then
                // redraws them in one refresh.
                if ((LevelScreen.tileFlags[l] & 0x200) >> 9 == 1 || (LevelScreen.tileFlags[l] & 0x1000) >> 12 == 1 || (LevelScreen.tileFlags[l] & 0x400) >> 10 == 1 || (LevelScreen.tileFlags[l] & 0x800) >> 11 == 1 || (LevelScreen.tileFlags[l] & 0x4000) >> 14 == 1) {
                    final int n5 = l / LevelScreen.mapWidth;
                    LevelScreen.map.markDirty(l - n5 * LevelScreen.mapWidth, n5);
                }
            }
            LevelScreen.map.refresh();
        }
    }

    /**
     * Restores an actor's start direction, position and raised state, and clears lift, climb and
     * motion. It also points the camera back at the cursor.
     */
    private final void resetToStart(final StreamRecord streamRecord) {
        streamRecord.dir = streamRecord.startDir;
        streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
        this.cameraTarget = 1;
        streamRecord.posX = streamRecord.startX;
        streamRecord.posY = streamRecord.startY;
        streamRecord.raised = streamRecord.startRaised;
        streamRecord.lift = 0;
        streamRecord.climb = 0;
        if (streamRecord.moveX != 0 || streamRecord.moveY != 0) {
            this.allIdle = false;
        }
        streamRecord.moveX = 0;
        streamRecord.moveY = 0;
    }

    /**
     * Runs one game tick and returns true once an exit was requested. The order is: animation
     * counters, level start, scripts, then either message paging, which returns early, or round
     * control, countdowns, tile effects, planning input and the cell step. After that come actor
     * updates, the camera, map scroll and repaint, and the tick ends by waiting out the rest of 70
     * ms.
     */
    public final boolean update() {
        if (++this.animTick == 12) {
            this.animTick = 0;
        }
        LevelScreen.animPhase = 0;
        if (this.animTick > 5) {
            LevelScreen.animPhase = 1;
        }
        // animFrame runs 0 to 7 and indexes frameX, frameWidth and offsetX for the plate animation.
        if (++this.animFrame >= 8) {
            this.animFrame = 0;
        }
        --this.bgOffsetX;
        if (this.bgOffsetX <= 0) {
            this.bgOffsetX = (byte)LevelScreen.backgroundTileWidth;
        }
        --this.bgOffsetY;
        if (this.bgOffsetY <= 0) {
            this.bgOffsetY = (byte)LevelScreen.backgroundTileHeight;
        }
        // The level starts on the third call after loadGame, because frameCount is tested before
        // it is incremented. Starting clears busy and the loading screen and runs pendingScript.
        if (!this.started && LevelScreen.frameCount > 1) {
            this.started = true;
            LevelScreen.busy = false;
            this.canvas.setScreen(null);
            this.canvas.serviceRepaints();
            if (this.pendingScript >= 0) {
                setScript(this.pendingScript, null);
            }
        }
        // Scripts pause while a message that waits for input is shown.
        if (this.messageLines == null || this.textPaused) {
            for (int i = 0; i < LevelScreen.scripts.length; ++i) {
                this.stepScript(i);
            }
        }
        final long currentTimeMillis = System.currentTimeMillis();
        ++LevelScreen.frameCount;
        if (!this.paused) {
            if (this.messageLines != null) {
                if (!this.textPaused) {
                    boolean b = false;
                    // Keys count only once dialogAnim reaches twice messageHeight, so the box is
                    // fully open before paging; e.g. a 65-row box needs 130, which is seven
                    // paints. One action is taken per press, with up checked before down and down
                    // before close.
                    if (this.actions != 0 && LevelScreen.dialogAnim >= this.messageHeight << 1) {
                        if ((this.actions & 0x2) != 0x0) {
                            this.messageTop -= 4;
                            if (this.messageTop < 0) {
                                this.messageTop = 0;
                            }
                        }
                        else if ((this.actions & 0x1) != 0x0) {
                            if (this.messageTop + 4 < this.messageLines.length) {
                                this.messageTop += 4;
                            }
                        }
                        else if ((this.actions & 0x4) != 0x0) {
                            b = true;
                        }
                        this.messageHeight = -1;
                        this.actions = 0;
                    }
                    if (b) {
                        this.messageLines = null;
                        this.messageTop = 0;
                        this.messageHeight = -1;
                        if (this.pauseStartTick > 0L) {
                            this.playMillis += LevelScreen.currentTick - this.pauseStartTick;
                            this.pauseStartTick = 0L;
                        }
                    }
                    // While a waiting message is up, the tick ends here with a repaint and a 70 ms
                    // wait. Actors, countdowns and the camera stay frozen.
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    synchronized (this) {
                        try {
                            this.wait(70L);
                        }
                        catch (Exception ex) {
                        }
                    }
                    return false;
                }
                // A textPaused message lets play go on but discards input, so keys cannot act
                // while it shows.
                this.actions = 0;
            }
            // Action 0x20 starts a round when none is running. During a round it stops the round
            // and resets. It is ignored while busy, at the goal, carrying or already in a transition.
            if (!LevelScreen.busy && (this.actions & 0x20) != 0x0 && !this.goalReached && !this.carrying && !this.transitioning) {
                // Stopping a round early freezes all actors in animation 14 and starts a 48-tick
                // countdown. busy stays set until resetEntities runs at its end.
                if (this.roundRunning && !this.transitioning) {
                    GMIDlet.playSound(3);
                    this.roundRunning = false;
                    this.transitioning = true;
                    for (int j = this.playerCount - 1; j >= 0; --j) {
                        LevelScreen.players[j].setMoveOffset(0, 0);
                        LevelScreen.players[j].setAnim(14, false);
                    }
                    for (int k = this.enemyCount - 1; k >= 0; --k) {
                        LevelScreen.enemies[k].setMoveOffset(0, 0);
                        LevelScreen.enemies[k].setAnim(14, false);
                    }
                    this.transitionTicks = 48;
                    LevelScreen.busy = true;
                    this.planning = false;
                    this.actions = 0;
                }
                else {
                    // Starting a round sets every actor walking from its start direction and ends
                    // planning.
                    GMIDlet.playSound(7);
                    for (int l = this.playerCount - 1; l >= 0; --l) {
                        this.startMove(LevelScreen.players[l]);
                    }
                    for (int n = this.enemyCount - 1; n >= 0; --n) {
                        this.startMove(LevelScreen.enemies[n]);
                    }
                    this.planning = false;
                    this.actions = 0;
                    this.roundRunning = true;
                    this.transitioning = false;
                    this.allIdle = false;
                }
            }
            if (this.transitioning && !this.goalReached) {
                // The post-decrement makes the reset run on the tick the counter is found at 0,
                // which is 48 ticks after a start of 48. Planning then resumes.
                if (this.transitionTicks-- <= 0) {
                    this.transitioning = false;
                    this.resetEntities(true);
                    LevelScreen.busy = false;
                    this.planning = true;
                }
                // The failed-round path at the end of update sets 78, so 30 ticks later the
                // counter passes 48 and the actors freeze here. The early-stop path set 48 itself
                // and has already moved past it, so this block does not repeat for that path.
                if (this.transitionTicks == 48) {
                    GMIDlet.playSound(3);
                    for (int n2 = this.playerCount - 1; n2 >= 0; --n2) {
                        LevelScreen.players[n2].setMoveOffset(0, 0);
                        LevelScreen.players[n2].setAnim(14, false);
                    }
                    for (int n3 = this.enemyCount - 1; n3 >= 0; --n3) {
                        LevelScreen.enemies[n3].setMoveOffset(0, 0);
                        LevelScreen.enemies[n3].setAnim(14, false);
                    }
                    LevelScreen.busy = true;
                    this.planning = false;
                    this.actions = 0;
                }
                // At 31 the miss text appears only if allIdle is set, chosen by pickTextIndex from
                // player 0's startArg. Showing it halts the countdown until the message is closed,
                // because update returns early while it is up. At 30 all actors switch to
                // animation 15.
                if (this.transitionTicks == 31 && this.allIdle) {
                    this.textPaused = false;
                    final int textIndex = this.pickTextIndex(this.startArg, false);
                    this.showMessage(MainCanvas.missTexts[textIndex], this.startArg);
                }
                if (this.transitionTicks == 30) {
                    for (int n4 = this.playerCount - 1; n4 >= 0; --n4) {
                        LevelScreen.players[n4].setMoveOffset(0, 0);
                        LevelScreen.players[n4].setAnim(15, false);
                    }
                    for (int n5 = this.enemyCount - 1; n5 >= 0; --n5) {
                        LevelScreen.enemies[n5].setMoveOffset(0, 0);
                        LevelScreen.enemies[n5].setAnim(15, false);
                    }
                }
            }
            if (this.goalReached) {
                // The goal countdown also runs from 48. Its message appears after 17 ticks.
                // When the count runs out, runState becomes 3 and the level exits.
                if (this.transitionTicks-- <= 0) {
                    LevelScreen.busy = false;
                    MainCanvas.runState = 3;
                    this.endGame();
                }
                // The goal text is chosen from crateArg, while the icon code passed is startArg.
                if (this.transitionTicks == 31) {
                    this.textPaused = false;
                    final int textIndex = this.pickTextIndex(this.crateArg, true);
                    this.showMessage(MainCanvas.goalTexts[textIndex], this.startArg);
                }
                if (this.transitionTicks == 30) {
                    for (int n6 = this.playerCount - 1; n6 >= 0; --n6) {
                        LevelScreen.players[n6].setMoveOffset(0, 0);
                        LevelScreen.players[n6].setAnim(13, false);
                    }
                    for (int n7 = this.enemyCount - 1; n7 >= 0; --n7) {
                        LevelScreen.enemies[n7].setMoveOffset(0, 0);
                        LevelScreen.enemies[n7].setAnim(13, false);
                    }
                }
            }
            // Tile effects are tried on every tick but act only when an actor is exactly on a
            // cell.
            if (this.roundRunning) {
                for (int n8 = this.playerCount - 1; n8 >= 0; --n8) {
                    this.applyTileEffects(LevelScreen.players[n8], n8);
                }
                for (int n9 = this.enemyCount - 1; n9 >= 0; --n9) {
                    this.applyTileEffects(LevelScreen.enemies[n9], n9);
                }
            }
            if (!LevelScreen.busy && this.planning) {
                this.updateCursorAnim();
                this.handleInput();
            }
            if (this.messageTimer > 0 && !this.carrying) {
                --this.messageTimer;
            }
            if (this.messageTimer == 0) {
                this.justMoved = false;
            }
            // moveDelay resets to 0 on any tick when a moving actor sits on a cell boundary along
            // its moving axis. The code below treats such a tick as a cell step for every actor.
            if (this.roundRunning && !this.goalReached) {
                ++this.moveDelay;
                for (int n10 = 0; n10 < LevelScreen.players.length + LevelScreen.enemies.length; ++n10) {
                    Animation animation;
                    if (n10 < LevelScreen.players.length) {
                        animation = LevelScreen.players[n10];
                    }
                    else {
                        animation = LevelScreen.enemies[n10 - LevelScreen.players.length];
                    }
                    if ((animation.moveX != 0 && (animation.posX - 8) % 16 == 0) || (animation.moveY != 0 && (animation.posY - 14) % 16 == 0)) {
                        this.moveDelay = 0;
                        break;
                    }
                }
                if (this.moveDelay == 0) {
                    // At a cell step each item finishes its push. A moving item that was not
                    // removed is enabled again and its motion stops. The actor in pushedBy,
                    // players as 0 to 15 and enemies as 16 plus index, walks on.
                    for (int n11 = this.itemCount - 1; n11 >= 0; --n11) {
                        final Animation animation2;
                        if (((animation2 = this.items[n11]).moveX != 0 || animation2.moveY != 0) && animation2.lift > -5) {
                            animation2.enabled = true;
                        }
                        animation2.setMoveOffset(0, 0);
                        final byte pushedBy = animation2.pushedBy;
                        if (pushedBy < 16 && pushedBy > -1) {
                            this.walk(LevelScreen.players[pushedBy]);
                        }
                        if (pushedBy >= 16) {
                            this.walk(LevelScreen.enemies[pushedBy - 16]);
                        }
                        animation2.pushedBy = -1;
                        final int n12 = animation2.posX - 8 >> 4;
                        final int n13 = animation2.posY - 14 >> 4;
                        final int n14 = n13 * LevelScreen.mapWidth + n12;
                        // An item resting on a 0x1000 switch toggles it at every cell step.
                        if ((LevelScreen.tileFlags[n14] & 0x1000) >> 12 == 1) {
                            this.toggleSwitch(n12, n13);
                        }
                        final int flag;
                        // An enabled item on a plain cell drops to ground level, and an item on a
                        // raised cell (32) is lifted by 5.
                        if ((flag = LevelScreen.map.tileAt(animation2.posX - 8, animation2.posY - 14)) == 0 && animation2.enabled) {
                            animation2.raised = false;
                            animation2.lift = 0;
                        }
                        // An item that arrives on an armed 0x4000 cell whose field is above 0
                        // lowers the field by one, arms 0x20, and is removed. The value -5 in
                        // lift is the marker tryMove and the item loop use to keep the item
                        // disabled until resetEntities.
                        if ((LevelScreen.tileFlags[n14] & 0x4000) >> 14 == 1 && (LevelScreen.tileFlags[n14] & 0x6) >> 1 > 0 && (LevelScreen.tileFlags[n14] & 0x20) >> 5 == 0) {
                            LevelScreen.tileFlags[n14] ^= 0x20;
                            LevelScreen.tileFlags[n14] -= 2;
                            animation2.enabled = false;
                            animation2.lift = -5;
                            LevelScreen.map.markDirty(n12, n13);
                        }
                        if (flag == 32) {
                            animation2.raised = true;
                            animation2.lift = 5;
                        }
                    }
                }
                this.allIdle = true;
                for (int n16 = this.playerCount - 1; n16 >= 0; --n16) {
                    final StreamRecord streamRecord = LevelScreen.players[n16];
                    boolean tryMove = false;
                    // Players are checked against the next cell only at a cell step, and not after
                    // the goal.
                    if (this.moveDelay == 0 && !this.goalReached) {
                        tryMove = this.tryMove(streamRecord, n16, true);
                    }
                    // Only the sign of climb matters here: it steps lift toward 4, or back
                    // toward 0, by one per tick.
                    if (streamRecord.climb > 0 && streamRecord.lift < 4) {
                        ++streamRecord.lift;
                    }
                    else if (streamRecord.climb < 0 && streamRecord.lift > 0) {
                        --streamRecord.lift;
                    }
                    // A player that had stopped but may now move is set walking and then checked
                    // again with its new velocity.
                    if (tryMove && this.moveDelay == 0 && !this.goalReached && streamRecord.moveX == 0 && streamRecord.moveY == 0) {
                        this.walk(streamRecord);
                        this.tryMove(streamRecord, n16, true);
                    }
                    if (streamRecord.moveX != 0 || streamRecord.moveY != 0) {
                        this.allIdle = false;
                    }
                    // Actors of kind 11 that are raised are held at lift 5.
                    if (streamRecord.kind == 11 && streamRecord.raised) {
                        streamRecord.lift = 5;
                    }
                }
                for (int n17 = this.enemyCount - 1; n17 >= 0; --n17) {
                    final StreamRecord streamRecord2 = LevelScreen.enemies[n17];
                    boolean tryMove2 = true;
                    // Enemies clear their push target at each cell step. tryMove may set a player
                    // to push, and on every tick that player is then shifted by the enemy's pushX
                    // and pushY.
                    if (this.moveDelay == 0) {
                        streamRecord2.blockerIndex = -1;
                        streamRecord2.pushX = 0;
                        streamRecord2.pushY = 0;
                        tryMove2 = this.tryMove(streamRecord2, n17, false);
                    }
                    if (streamRecord2.climb > 0 && streamRecord2.lift < 4) {
                        ++streamRecord2.lift;
                    }
                    else if (streamRecord2.climb < 0 && streamRecord2.lift > 0) {
                        --streamRecord2.lift;
                    }
                    if (streamRecord2.blockerIndex >= 0) {
                        LevelScreen.players[streamRecord2.blockerIndex].posX += streamRecord2.pushX;
                        LevelScreen.players[streamRecord2.blockerIndex].posY += streamRecord2.pushY;
                    }
                    if (tryMove2 && this.moveDelay == 0 && !this.goalReached && streamRecord2.moveX == 0 && streamRecord2.moveY == 0) {
                        this.walk(streamRecord2);
                    }
                    if (streamRecord2.moveX != 0 || streamRecord2.moveY != 0) {
                        this.allIdle = false;
                    }
                }
            }
            for (int n18 = this.enemyCount - 1; n18 >= 0; --n18) {
                LevelScreen.enemies[n18].update();
            }
            for (int n19 = this.playerCount - 1; n19 >= 0; --n19) {
                LevelScreen.players[n19].update();
            }
            for (int n20 = this.itemCount - 1; n20 >= 0; --n20) {
                this.items[n20].update();
            }
            LevelScreen.effectSprite.update();
            // The camera follows horizontally only when the map is wider than the view. It moves
            // cameraSpeed pixels per tick and snaps once closer than that; e.g. from 100 toward
            // 130 at speed 8 it goes 108, 116, 124, then 130, and the result is then clamped.
            if (LevelScreen.map.pixelWidth > LevelScreen.screenWidth) {
                if (this.cameraTarget == 0) {
                    this.targetX = LevelScreen.players[0].posX;
                }
                else if (this.cameraTarget == 1) {
                    this.targetX = LevelScreen.cursorSprite.posX;
                }
                int n21;
                if ((n21 = this.targetX - LevelScreen.focusX) != 0) {
                    if (Math.abs(n21) < LevelScreen.cameraSpeed) {
                        LevelScreen.focusX = this.targetX;
                    }
                    else if (n21 > 0) {
                        LevelScreen.focusX += LevelScreen.cameraSpeed;
                    }
                    else {
                        LevelScreen.focusX -= LevelScreen.cameraSpeed;
                    }
                    if (LevelScreen.focusX < this.minFocusX) {
                        LevelScreen.focusX = this.minFocusX;
                    }
                    else if (LevelScreen.focusX > this.maxFocusX) {
                        LevelScreen.focusX = this.maxFocusX;
                    }
                }
            }
            if (LevelScreen.map.pixelHeight > LevelScreen.screenHeight) {
                if (this.cameraTarget == 0) {
                    this.targetY = LevelScreen.players[0].posY;
                }
                else if (this.cameraTarget == 1) {
                    this.targetY = LevelScreen.cursorSprite.posY;
                }
                int n22;
                if ((n22 = this.targetY - LevelScreen.focusY) != 0) {
                    if (Math.abs(n22) < LevelScreen.cameraSpeed) {
                        LevelScreen.focusY = this.targetY;
                    }
                    else if (n22 > 0) {
                        LevelScreen.focusY += LevelScreen.cameraSpeed;
                    }
                    else {
                        LevelScreen.focusY -= LevelScreen.cameraSpeed;
                    }
                    if (LevelScreen.focusY < this.minFocusY) {
                        LevelScreen.focusY = this.minFocusY;
                    }
                    else if (LevelScreen.focusY > this.maxFocusY) {
                        LevelScreen.focusY = this.maxFocusY;
                    }
                }
            }
        }
        // The map's scroll origin is the view's top-left world pixel, and it is set even while
        // paused.
        LevelScreen.map.scrollTo(LevelScreen.focusX - (LevelScreen.screenWidth >> 1), LevelScreen.focusY - (LevelScreen.screenHeight >> 1));
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // When every actor has stopped during a round, the round ends and the 78-tick miss
        // countdown begins.
        if (this.allIdle && !this.transitioning && this.roundRunning && !this.goalReached) {
            this.roundRunning = false;
            this.transitioning = true;
            this.transitionTicks = 78;
        }
        // Waits out the remainder of a 70 ms tick measured from this tick's start; if the tick
        // overran, it only yields.
        final long n23 = currentTimeMillis + 70L - System.currentTimeMillis();
        if (n23 > 0L) {
            synchronized (this) {
                try {
                    this.wait(n23);
                }
                catch (Exception ex2) {
                }
            }
        }
        else {
            Thread.yield();
        }
        // Gaps of a second or more between ticks are not added to elapsedTime.
        if (this.timing && !this.paused) {
            final long n24 = currentTimeMillis - this.lastTickMillis;
            if (n24 < 1000L) {
                this.elapsedTime += n24;
            }
            this.lastTickMillis = currentTimeMillis;
        }
        return this.exitRequested;
    }

    /**
     * Picks a text index for a miss (b false) or the goal (b true). talkCode gives 1 at the goal
     * and a random index taken modulo 3 on a miss. examineCode gives 0 and 2, and any other code
     * gives 1 and 0.
     */
    private final int pickTextIndex(final int n, final boolean b) {
        if (n == MainCanvas.talkCode) {
            if (b) {
                return 1;
            }
            return Math.abs(MainCanvas.random.nextInt()) % 3;
        }
        else if (n == MainCanvas.examineCode) {
            if (b) {
                return 0;
            }
            return 2;
        }
        else {
            if (b) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Draws players, enemies and crates in order of posY, smallest first, so lower sprites overlap
     * higher ones. Each pass picks the unvisited sprite with the smallest posY, draws it if
     * enabled and marks it visited, and n4 passes draw each once. On equal posY the first found
     * wins, scanning players, then enemies, then crates, each from the highest index down.
     */
    private final void drawActors(final int n, final int n2) {
        int n3 = 0;
        final int n4 = this.playerCount + this.enemyCount + this.crateCount;
        for (int i = 0; i < this.playerCount; ++i) {
            LevelScreen.players[i].visited = false;
        }
        for (int j = 0; j < this.enemyCount; ++j) {
            LevelScreen.enemies[j].visited = false;
        }
        for (int k = 0; k < this.crateCount; ++k) {
            this.crates[k].visited = false;
        }
        while (n3 < n4) {
            int n5 = -1;
            int n6 = this.worldHeight;
            for (int l = this.playerCount - 1; l >= 0; --l) {
                if (!LevelScreen.players[l].visited) {
                    if (LevelScreen.players[l].posY < n6 && n5 < 48) {
                        n5 = l;
                        n6 = LevelScreen.players[l].posY;
                    }
                    if (n5 >= 48 && (LevelScreen.players[l].posY < n6 - 16 || LevelScreen.players[l].posY >= n6 || !LevelScreen.players[l].raised) && !LevelScreen.players[l].raised) {
                        n5 = l;
                        n6 = LevelScreen.players[l].posY;
                    }
                }
            }
            for (int n7 = this.enemyCount - 1; n7 >= 0; --n7) {
                if (!LevelScreen.enemies[n7].visited) {
                    if (LevelScreen.enemies[n7].posY < n6 && n5 < 48) {
                        n5 = n7 + 16;
                        n6 = LevelScreen.enemies[n7].posY;
                    }
                    if (n5 >= 48 && (LevelScreen.enemies[n7].posY < n6 - 16 || LevelScreen.enemies[n7].posY >= n6 || !LevelScreen.enemies[n7].raised) && !LevelScreen.enemies[n7].raised) {
                        n5 = n7 + 16;
                        n6 = LevelScreen.enemies[n7].posY;
                    }
                }
            }
            for (int n8 = this.crateCount - 1; n8 >= 0; --n8) {
                if (!this.crates[n8].visited && this.crates[n8].posY < n6) {
                    n5 = n8 + 32;
                    n6 = this.crates[n8].posY;
                }
            }
            // n5 encodes the choice: players as 0 to 15, enemies as 16 plus index, crates as 32
            // plus index.
            Animation animation = null;
            if (n5 < 16) {
                animation = LevelScreen.players[n5];
            }
            if (n5 >= 16 && n5 < 32) {
                animation = LevelScreen.enemies[n5 - 16];
            }
            if (n5 >= 32 && n5 < 48) {
                animation = this.crates[n5 - 32];
            }
            if (n5 >= 48) {
                animation = this.items[n5 - 48];
            }
            if (animation.enabled) {
                animation.draw(-n, -n2);
            }
            // For a sprite that is not raised, the cell below is redrawn so its overlay covers the
            // sprite's feet. A sprite between columns also redraws the next cell to the right.
            // Kind 11 always covers the cell to the right, plus one more cell on the side it
            // faces.
            if (!animation.raised) {
                this.drawCell(animation.posX - 8, animation.posY - 14 + 16, true);
                if ((animation.posX - 8) % 16 != 0 || animation.kind == 11) {
                    this.drawCell(animation.posX - 8 + 16, animation.posY - 14 + 16, true);
                }
                if (animation.kind == 11 && animation.dir == 3) {
                    this.drawCell(animation.posX - 8 - 16, animation.posY - 14 + 16, true);
                }
                if (animation.kind == 11 && animation.dir == 1) {
                    this.drawCell(animation.posX - 8 + 32, animation.posY - 14 + 16, true);
                }
            }
            animation.visited = true;
            ++n3;
        }
    }

    /**
     * Decides whether actor streamRecord, index n, may enter the cell ahead; b is true for players
     * and false for enemies. It returns false after stopping the actor in place facing dir, or
     * true when the move may go on, possibly after setting up a push or spending a plate. It is
     * called at cell steps, when the position less (8, 14) is a cell corner.
     */
    private boolean tryMove(final StreamRecord streamRecord, final int n, final boolean b) {
        final int posX = streamRecord.posX - 8;
        final int posY = streamRecord.posY - 14;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        // dir 0 is up, 1 right, 2 down and 3 left. n2 and n3 hold the pixel step, and n4 and n5
        // the cell step.
        switch (streamRecord.dir) {
            case 0: {
                n3 = -16;
                n5 = -1;
                break;
            }
            case 1: {
                n2 = 16;
                n4 = 1;
                break;
            }
            case 2: {
                n3 = 16;
                n5 = 1;
                break;
            }
            case 3: {
                n2 = -16;
                n4 = -1;
                break;
            }
        }
        final int n6 = posX >> 4;
        final int n7 = posY >> 4;
        final int n8 = n7 + n5;
        final int n9 = n6 + n4;
        short n10 = 0;
        boolean b2 = false;
        // b2 records that the target is inside the map, so its tileFlags entry n10 can be read.
        if (n9 >= 0 && n9 <= LevelScreen.mapWidth - 1 && n8 >= 0 && n8 <= LevelScreen.mapHeight - 1) {
            n10 = LevelScreen.tileFlags[n8 * LevelScreen.mapWidth + n9];
            b2 = true;
        }
        if (n6 + n4 < 0 || n6 + n4 >= LevelScreen.mapWidth || n7 + n5 < 0 || n7 + n5 >= LevelScreen.mapHeight) {
            streamRecord.moveX = 0;
            streamRecord.moveY = 0;
            streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
            return false;
        }
        final int flag = LevelScreen.map.tileAt(posX + n2, posY + n3);
        // Scripts get one more step at every move check, besides the step in update.
        if (this.messageLines == null || this.textPaused) {
            for (int i = 0; i < LevelScreen.scripts.length; ++i) {
                this.stepScript(i);
            }
        }
        // After the goal no actor moves, and none is stopped here either.
        if (this.goalReached) {
            return false;
        }
        // Map codes with bit 1 set block every actor.
        if ((flag & 0x1) != 0x0) {
            streamRecord.moveX = 0;
            streamRecord.moveY = 0;
            streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
            return false;
        }
        // A 0x400 cell stops actors that are not raised while its 0x20 bit is clear. A 0x200 cell
        // with 0x20 clear costs one plate, after which 0x20 is set and the actor passes; with no
        // plates left the actor stops.
        if ((n10 & 0x1) == 0x1 && b2) {
            if ((n10 & 0x400) >> 10 == 1 && (n10 & 0x20) >> 5 == 0 && !streamRecord.raised) {
                streamRecord.moveX = 0;
                streamRecord.moveY = 0;
                streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                return false;
            }
            if ((n10 & 0x200) >> 9 == 1 && (n10 & 0x20) >> 5 == 0 && !streamRecord.raised) {
                if (this.plateCount > 0) {
                    GMIDlet.playSound(9);
                    --this.plateCount;
                    LevelScreen.tileFlags[n8 * LevelScreen.mapWidth + n9] ^= 0x20;
                    LevelScreen.map.markDirty(LevelScreen.map.lastX, LevelScreen.map.lastY);
                    return true;
                }
                streamRecord.moveX = 0;
                streamRecord.moveY = 0;
                streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                return false;
            }
            else if ((n10 & 0x8000) >> 15 == 1 && b) {
                if ((this.crates[0].raised && streamRecord.raised) || (!this.crates[0].raised && !streamRecord.raised)) {
                    this.reachGoal();
                }
                else {
                    streamRecord.setMoveOffset(0, 0);
                    streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                }
                return false;
            }
            else if ((n10 & 0x8000) >> 15 == 1 && !b) {
                streamRecord.setMoveOffset(0, 0);
                streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                return false;
            }
            else if ((n10 & 0x4000) >> 14 == 1 && (n10 & 0x6) >> 1 == 1 && (n10 & 0x20) >> 5 == 0) {
                streamRecord.setMoveOffset(0, 0);
                streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                return false;
            }
            else if ((n10 & 0x4000) >> 14 == 1 && (n10 & 0x6) >> 1 == 3 && (n10 & 0x20) >> 5 == 0) {
                streamRecord.setMoveOffset(0, 0);
                streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                return false;
            }
        }
        boolean b3 = false;
        boolean b4 = false;
        boolean b5 = false;
        boolean b6 = false;
        // Flags 8 and 16 can be entered only vertically, and the move sets or clears raised by
        // direction. Flags -128 (0x80 read as a signed byte) and 64 below work the same way for
        // horizontal moves.
        if (flag == 8) {
            if (n2 != 0) {
                streamRecord.moveX = 0;
                streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                return false;
            }
            if (n3 > 0) {
                streamRecord.raised = false;
            }
            else if (n3 < 0) {
                streamRecord.raised = true;
            }
        }
        if (flag == 16) {
            if (n2 != 0) {
                streamRecord.moveX = 0;
                streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                return false;
            }
            if (n3 > 0) {
                streamRecord.raised = true;
            }
            else if (n3 < 0) {
                streamRecord.raised = false;
            }
        }
        if (flag == -128) {
            if (n3 != 0) {
                streamRecord.moveY = 0;
                streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                return false;
            }
            if (n2 > 0) {
                streamRecord.raised = true;
                b3 = true;
            }
            else if (n2 < 0) {
                streamRecord.raised = false;
                b4 = true;
            }
        }
        if (flag == 64) {
            if (n3 != 0) {
                streamRecord.moveY = 0;
                streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                return false;
            }
            if (n2 > 0) {
                streamRecord.raised = false;
                b6 = true;
            }
            else if (n2 < 0) {
                streamRecord.raised = true;
                b5 = true;
            }
        }
        // Map code 32 is a raised cell. An actor can enter it only while raised, which a slope
        // check above may just have set.
        if ((flag & 0x20) != 0x0 && !streamRecord.raised) {
            streamRecord.moveX = 0;
            streamRecord.moveY = 0;
            streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
            return false;
        }
        // peer records the actor that blocked this one. applyTileEffects does not start an arrow's
        // motion while it is set.
        streamRecord.peer = null;
        // A moving player stops when the target is an enemy's cell or, for a moving enemy, the
        // cell that enemy is heading to. A standing player is not blocked here.
        if (b) {
            for (int j = this.enemyCount - 1; j >= 0; --j) {
                final StreamRecord streamRecord2 = LevelScreen.enemies[j];
                final int n11 = streamRecord2.posX - 8;
                final int n12 = streamRecord2.posY - 14;
                int n13 = 0;
                int n14 = 0;
                if (streamRecord2.moveX != 0 || streamRecord2.moveY != 0) {
                    switch (streamRecord2.dir) {
                        case 0: {
                            n14 = -16;
                            break;
                        }
                        case 1: {
                            n13 = 16;
                            break;
                        }
                        case 2: {
                            n14 = 16;
                            break;
                        }
                        case 3: {
                            n13 = -16;
                            break;
                        }
                    }
                }
                if ((posX + n2 == n11 && posY + n3 == n12 && (streamRecord.moveX != 0 || streamRecord.moveY != 0)) || (posX + n2 == n11 + n13 && posY + n3 == n12 + n14 && (streamRecord.moveX != 0 || streamRecord.moveY != 0))) {
                    streamRecord.peer = streamRecord2;
                    streamRecord.moveX = 0;
                    streamRecord.moveY = 0;
                    streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                    return false;
                }
            }
        }
        // Enemies push. When an enemy meets a standing player, or a player's next cell, it tries
        // to shove that player one cell on. It stops instead if that cell is off the map or the
        // player is already blocked by this enemy.
        if (!b) {
            for (int k = this.playerCount - 1; k >= 0; --k) {
                final StreamRecord streamRecord3 = LevelScreen.players[k];
                final int n15 = streamRecord3.posX - 8;
                final int n16 = streamRecord3.posY - 14;
                int n17 = 0;
                int n18 = 0;
                if (streamRecord3.moveX != 0 || streamRecord3.moveY != 0 || streamRecord3.peer == streamRecord) {
                    switch (streamRecord3.dir) {
                        case 0: {
                            n18 = -16;
                            break;
                        }
                        case 1: {
                            n17 = 16;
                            break;
                        }
                        case 2: {
                            n18 = 16;
                            break;
                        }
                        case 3: {
                            n17 = -16;
                            break;
                        }
                    }
                }
                if ((posX + n2 == n15 && posY + n3 == n16 && streamRecord3.moveX == 0 && streamRecord3.moveY == 0) || (posX + n2 == n15 + n17 && posY + n3 == n16 + n18)) {
                    final int n19 = streamRecord3.posX - 8;
                    final int n20 = streamRecord3.posY - 14;
                    final int n21 = n19 + n2;
                    final int n22 = n20 + n3;
                    final int n23 = n21 >> 4;
                    final int n24 = n22 >> 4;
                    if (n23 < 0 || n23 >= LevelScreen.mapWidth || n24 < 0 || n24 >= LevelScreen.mapHeight || streamRecord3.peer == streamRecord) {
                        streamRecord.peer = streamRecord3;
                        streamRecord.moveX = 0;
                        streamRecord.moveY = 0;
                        streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                        return false;
                    }
                    final int flag2;
                    // The push goes ahead onto a plain cell, or onto a raised cell when both
                    // actors are raised. blockerIndex and pushX, pushY then make update move the
                    // pushed actor by the enemy's speed each tick; e.g. an enemy moving right at
                    // speed 4 sets pushX 4 and pushY 0.
                    if ((flag2 = LevelScreen.map.tileAt(n21, n22)) == 0) {
                        streamRecord.blockerIndex = (byte)k;
                        streamRecord.pushX = (byte)(n4 * LevelScreen.moveSpeed);
                        streamRecord.pushY = (byte)(n5 * LevelScreen.moveSpeed);
                    }
                    if (streamRecord.raised && streamRecord3.raised && flag2 == 32) {
                        streamRecord.blockerIndex = (byte)k;
                        streamRecord.pushX = (byte)(n4 * LevelScreen.moveSpeed);
                        streamRecord.pushY = (byte)(n5 * LevelScreen.moveSpeed);
                    }
                    if (streamRecord.blockerIndex >= 0) {
                        return true;
                    }
                    System.out.println("blocked");
                    streamRecord.moveX = 0;
                    streamRecord.moveY = 0;
                    streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                    return false;
                }
            }
            // Other enemies are checked the same way, skipping the enemy itself.
            for (int l = this.enemyCount - 1; l >= 0; --l) {
                if (l != n) {
                    final StreamRecord streamRecord4 = LevelScreen.enemies[l];
                    final int n25 = streamRecord4.posX - 8;
                    final int n26 = streamRecord4.posY - 14;
                    int n27 = 0;
                    int n28 = 0;
                    if (streamRecord4.moveX != 0 || streamRecord4.moveY != 0 || streamRecord4.peer == streamRecord) {
                        switch (streamRecord4.dir) {
                            case 0: {
                                n28 = -16;
                                break;
                            }
                            case 1: {
                                n27 = 16;
                                break;
                            }
                            case 2: {
                                n28 = 16;
                                break;
                            }
                            case 3: {
                                n27 = -16;
                                break;
                            }
                        }
                    }
                    if ((posX + n2 == n25 && posY + n3 == n26 && streamRecord4.moveX == 0 && streamRecord4.moveY == 0) || (posX + n2 == n25 + n27 && posY + n3 == n26 + n28)) {
                        final int n29 = streamRecord4.posX - 8;
                        final int n30 = streamRecord4.posY - 14;
                        final int n31 = n29 + n2;
                        final int n32 = n30 + n3;
                        final int n33 = n31 >> 4;
                        final int n34 = n32 >> 4;
                        if (n33 < 0 || n33 >= LevelScreen.mapWidth || n34 < 0 || n34 >= LevelScreen.mapHeight || streamRecord4.peer == streamRecord) {
                            streamRecord.peer = streamRecord4;
                            streamRecord.moveX = 0;
                            streamRecord.moveY = 0;
                            streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                            return false;
                        }
                        final int flag3;
                        if ((flag3 = LevelScreen.map.tileAt(n31, n32)) == 0) {
                            streamRecord.blockerIndex = (byte)l;
                            streamRecord.pushX = (byte)(n4 * LevelScreen.moveSpeed);
                            streamRecord.pushY = (byte)(n5 * LevelScreen.moveSpeed);
                        }
                        if (streamRecord.raised && streamRecord4.raised && flag3 == 32) {
                            streamRecord.blockerIndex = (byte)l;
                            streamRecord.pushX = (byte)(n4 * LevelScreen.moveSpeed);
                            streamRecord.pushY = (byte)(n5 * LevelScreen.moveSpeed);
                        }
                        if (streamRecord.blockerIndex >= 0) {
                            return true;
                        }
                        System.out.println("blocked");
                        streamRecord.moveX = 0;
                        streamRecord.moveY = 0;
                        streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                        return false;
                    }
                }
            }
        }
        for (int n35 = this.itemCount - 1; n35 >= 0; --n35) {
            final Animation animation;
            // Every check re-enables items that were not removed. lift 5 marks a raised item,
            // matching how resetLevel treats crates on flag-32 cells.
            if ((animation = this.items[n35]).lift > -5) {
                animation.enabled = true;
                animation.lift = 0;
            }
            if (animation.raised) {
                animation.lift = 5;
            }
            final int n36 = animation.posX - 8;
            final int n37 = animation.posY - 14;
            // An enabled item in the target cell is pushed to the cell beyond it (n38, n39). If
            // that cell is off the map, the actor stops.
            if (posX + n2 == n36 && posY + n3 == n37 && animation.enabled) {
                final int n38 = n36 + n2;
                final int n39 = n37 + n3;
                final int n40 = n38 >> 4;
                final int n41 = n39 >> 4;
                if (n40 < 0 || n40 >= LevelScreen.mapWidth || n41 < 0 || n41 >= LevelScreen.mapHeight) {
                    streamRecord.moveX = 0;
                    streamRecord.moveY = 0;
                    streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                    return false;
                }
                // A raised actor walks over an item that is not raised without pushing it.
                if (!animation.raised && streamRecord.raised) {
                    return true;
                }
                // b8 is true when the cell two ahead is a crate cell; items are never pushed onto
                // one.
                final boolean b8 = (LevelScreen.tileFlags[(n7 + (n5 << 1)) * LevelScreen.mapWidth + (n6 + (n4 << 1))] & 0x8000) >> 15 == 1;
                final int flag4;
                // A push onto a plain cell needs no other item there. When the actor is entering a
                // slope (b3 to b6) it plays a slope push animation; otherwise pushItem picks an
                // animation by direction. The item is disabled, moves with the actor, and pushedBy
                // records the pusher.
                if ((flag4 = LevelScreen.map.tileAt(n38, n39)) == 0 && !b8) {
                    for (int n42 = this.itemCount - 1; n42 >= 0; --n42) {
                        if (this.items[n42].posX - 8 == n38 && this.items[n42].posY - 14 == n39) {
                            streamRecord.moveX = 0;
                            streamRecord.moveY = 0;
                            streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                            return false;
                        }
                    }
                    if (b3) {
                        streamRecord.setAnim(17, false);
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    else if (b4) {
                        streamRecord.setAnim(19, false);
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    else if (b5) {
                        streamRecord.setAnim(17, false);
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    else if (b6) {
                        streamRecord.setAnim(19, false);
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    else {
                        this.pushItem(streamRecord, animation);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    return true;
                }
                // A raised item can be pushed onto a raised cell, with the same animations.
                if (flag4 == 32 && animation.raised && !b8) {
                    if (b3) {
                        streamRecord.setAnim(17, false);
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    else if (b4) {
                        streamRecord.setAnim(19, false);
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    else if (b5) {
                        streamRecord.setAnim(17, false);
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    else if (b6) {
                        streamRecord.setAnim(19, false);
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    else {
                        this.pushItem(streamRecord, animation);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                    }
                    return true;
                }
                // When the cell beyond is a slope, the item's raised state follows the slope, as
                // an actor's does. Pushing right onto -128 or left onto 64 raises it, and the
                // opposite direction lowers it. Any other direction falls through to the next item
                // without a decision.
                if (flag4 == -128) {
                    if (streamRecord.moveX < 0 && animation.raised) {
                        streamRecord.setAnim(19, false);
                        animation.raised = false;
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                        return true;
                    }
                    if (streamRecord.moveX > 0 && !animation.raised) {
                        streamRecord.setAnim(16, false);
                        animation.raised = true;
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                        return true;
                    }
                }
                else if (flag4 == 64) {
                    if (streamRecord.moveX > 0 && animation.raised) {
                        streamRecord.setAnim(18, false);
                        animation.raised = false;
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                        return true;
                    }
                    if (streamRecord.moveX < 0 && !animation.raised) {
                        streamRecord.setAnim(16, false);
                        animation.raised = true;
                        animation.enabled = false;
                        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                        return true;
                    }
                }
                else if (flag4 == 16) {
                    // On 16 and 8 slopes the same holds vertically: pushing down onto 16 or up
                    // onto 8 raises the item, and the reverse lowers it.
                    if (streamRecord.moveY < 0 && animation.raised) {
                        animation.raised = false;
                        this.pushItem(streamRecord, animation);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                        return true;
                    }
                    if (streamRecord.moveY > 0 && !animation.raised) {
                        animation.raised = true;
                        this.pushItem(streamRecord, animation);
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                        return true;
                    }
                }
                else if (flag4 == 8) {
                    if (streamRecord.moveY > 0 && animation.raised) {
                        animation.raised = false;
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                        this.pushItem(streamRecord, animation);
                        return true;
                    }
                    if (streamRecord.moveY < 0 && !animation.raised) {
                        animation.raised = true;
                        animation.pushedBy = (byte)n;
                        if (!b) {
                            animation.pushedBy += 16;
                        }
                        this.pushItem(streamRecord, animation);
                        return true;
                    }
                }
                else {
                    // Any other cell beyond, such as a wall, a crate cell, or a raised cell for an
                    // item that is not raised, stops the actor.
                    streamRecord.moveX = 0;
                    streamRecord.moveY = 0;
                    streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
                    return false;
                }
            }
        }
        // A raised actor cannot step down onto a plain cell; only slopes lower it.
        if (flag == 0 && streamRecord.raised) {
            streamRecord.moveX = 0;
            streamRecord.moveY = 0;
            streamRecord.setAnim(StreamRecord.convertCode(streamRecord.dir), false);
            return false;
        }
        return true;
    }

    /**
     * Drops references to level data. players is kept unless requestExit ran, while the other
     * references are always cleared.
     */
    public final void unload() {
        if (LevelScreen.unloadRequested) {
            LevelScreen.players = null;
        }
        LevelScreen.enemies = null;
        LevelScreen.map = null;
        this.blocks = null;
        this.sprites = null;
        LevelScreen.instance = null;
        Thread.yield();
    }

    /**
     * Starts one actor for a round: clears its push target, turns it to startDir, sets moveDelay
     * to moveDelayFrames and sets it walking.
     */
    private void startMove(final StreamRecord streamRecord) {
        streamRecord.blockerIndex = -1;
        streamRecord.pushX = 0;
        streamRecord.pushY = 0;
        // The camera follows player 0 during a round.
        this.cameraTarget = 0;
        this.moveDelay = this.moveDelayFrames;
        streamRecord.dir = streamRecord.startDir;
        this.walk(streamRecord);
        this.actions = 0;
    }

    /**
     * Applies the cell an actor stands on, but only when it is exactly on a cell. Slopes set
     * climb, whose sign update uses to step lift. An arrow with 0x20 clear turns the actor, a
     * plate adds to plateCount, a 0x1000 switch toggles, and a 0x4000 cell flips its field.
     */
    private void applyTileEffects(final StreamRecord streamRecord, final int n) {
        if ((streamRecord.posX - 8) % 16 != 0 || (streamRecord.posY - 14) % 16 != 0) {
            return;
        }
        final int flag;
        // climb is positive when the move goes up a slope: right onto -128, left onto 64, up onto
        // 8 or down onto 16.
        if ((flag = LevelScreen.map.tileAt(streamRecord.posX - 8, streamRecord.posY - 14)) == -128) {
            if (streamRecord.moveX > 0) {
                streamRecord.climb = 3;
            }
            if (streamRecord.moveX < 0) {
                streamRecord.climb = -3;
            }
        }
        if (flag == 64) {
            if (streamRecord.moveX < 0) {
                streamRecord.climb = 4;
            }
            if (streamRecord.moveX > 0) {
                streamRecord.climb = -4;
            }
        }
        if (flag == 8) {
            if (streamRecord.moveY < 0) {
                streamRecord.climb = 1;
            }
            if (streamRecord.moveY > 0) {
                streamRecord.climb = -1;
            }
        }
        if (flag == 16) {
            if (streamRecord.moveY > 0) {
                streamRecord.climb = 2;
            }
            if (streamRecord.moveY < 0) {
                streamRecord.climb = -2;
            }
        }
        final int n2 = streamRecord.posX - 8 >> 4;
        final int n3 = streamRecord.posY - 14 >> 4;
        final int n4 = n3 * LevelScreen.mapWidth + n2;
        final int n5 = (LevelScreen.tileFlags[n4] & 0x100) >> 8;
        final int n6 = (LevelScreen.tileFlags[n4] & 0x20) >> 5;
        // An arrow (0x100) with 0x20 clear sets dir from its field: 0 up, 1 down, 2 left, 3 right.
        // Unless peer is set, it also sets the matching velocity and walk animation.
        if ((LevelScreen.tileFlags[n4] & 0x1) == 0x1 && n6 == 0 && n5 == 1) {
            final int n7 = (LevelScreen.tileFlags[n4] & 0x6) >> 1;
            final int n8 = (LevelScreen.tileFlags[n4] & 0x8) >> 3;
            int n9 = 8;
            switch (n7) {
                case 0: {
                    if (streamRecord.peer == null) {
                        streamRecord.moveX = 0;
                        streamRecord.moveY = -LevelScreen.moveSpeed;
                        n9 = 6;
                    }
                    streamRecord.dir = 0;
                    break;
                }
                case 1: {
                    if (streamRecord.peer == null) {
                        streamRecord.moveX = 0;
                        streamRecord.moveY = LevelScreen.moveSpeed;
                        n9 = 4;
                    }
                    streamRecord.dir = 2;
                    break;
                }
                case 2: {
                    if (streamRecord.peer == null) {
                        streamRecord.moveX = -LevelScreen.moveSpeed;
                        streamRecord.moveY = 0;
                    }
                    streamRecord.dir = 3;
                    break;
                }
                case 3: {
                    if (streamRecord.peer == null) {
                        streamRecord.moveX = LevelScreen.moveSpeed;
                        streamRecord.moveY = 0;
                    }
                    streamRecord.dir = 1;
                    break;
                }
            }
            if (streamRecord.peer == null) {
                streamRecord.setAnim(n9, false);
            }
            // Arrows without 0x8 set 0x20 after turning an actor, so each works once per round.
            // Level arrows with 0x8 keep working.
            if (n8 == 0) {
                LevelScreen.tileFlags[n4] ^= 0x20;
            }
        }
        // A plate counts once per round; 0x20 marks it used.
        if ((LevelScreen.tileFlags[n4] & 0x40) >> 6 == 1 && (LevelScreen.tileFlags[n4] & 0x20) >> 5 == 0) {
            GMIDlet.playSound(11);
            ++this.plateCount;
            LevelScreen.tileFlags[n4] ^= 0x20;
        }
        if ((LevelScreen.tileFlags[n4] & 0x1000) >> 12 == 1) {
            this.toggleSwitch(n2, n3);
        }
        // A 0x4000 cell with 0x20 clear flips its field's low bit on each visit, and the effect
        // sprite plays at the actor's position.
        if ((LevelScreen.tileFlags[n4] & 0x4000) >> 14 == 1 && (LevelScreen.tileFlags[n4] & 0x20) >> 5 == 0) {
            GMIDlet.playSound(10);
            LevelScreen.tileFlags[n4] ^= 0x2;
            LevelScreen.map.markDirty(n2, n3);
            LevelScreen.effectSprite.reset();
            LevelScreen.effectSprite.clearState();
            LevelScreen.effectSprite.enabled = true;
            LevelScreen.effectSprite.posX = streamRecord.posX;
            LevelScreen.effectSprite.posY = streamRecord.posY;
            LevelScreen.effectSprite.setAnim(0, false);
        }
    }

    /**
     * Flips the 0x20 bit of the switch at cell (n, n2) and changes the cell each matching switch
     * links to. A 0x400 link flips its 0x20 bit, which tryMove reads to let actors pass. A 0x800
     * link flips 0x20 and sets the cell below it to 0x823. The touched cells are marked dirty.
     */
    private final void toggleSwitch(final int n, final int n2) {
        GMIDlet.playSound(8);
        final int n3 = n2 * LevelScreen.mapWidth + n;
        LevelScreen.tileFlags[n3] ^= 0x20;
        for (int i = this.switchCount - 1; i >= 0; --i) {
            if (this.switchX[i] == n && this.switchY[i] == n2) {
                final int n4 = i;
                final byte b = this.linkX[n4];
                final byte b2 = this.linkY[n4];
                final short n5 = LevelScreen.tileFlags[b2 * LevelScreen.mapWidth + b];
                LevelScreen.map.markDirty(n, n2);
                if ((n5 & 0x400) >> 10 == 1) {
                    LevelScreen.tileFlags[b2 * LevelScreen.mapWidth + b] ^= 0x20;
                    LevelScreen.map.markDirty(b, b2 - 1);
                    LevelScreen.map.markDirty(b, b2);
                }
                else if ((n5 & 0x800) >> 11 == 1) {
                    LevelScreen.tileFlags[b2 * LevelScreen.mapWidth + b] ^= 0x20;
                    // 0x821 plus 2 is 0x823: kind 0x800 with bit 0x20 set, field 1 and bit 0x1.
                    LevelScreen.tileFlags[(b2 + 1) * LevelScreen.mapWidth + b] = 2081;
                    LevelScreen.tileFlags[(b2 + 1) * LevelScreen.mapWidth + b] += 2;
                    LevelScreen.map.markDirty(b, b2);
                    LevelScreen.map.markDirty(b, b2 + 1);
                }
            }
        }
    }

    /**
     * Chooses the cursor animation: 0 free, 1 over an arrow that can be taken, 2 blocked;
     * animation 3, carrying, is left alone. It runs only when the cursor is on a cell or half-cell
     * boundary. While sliding, the map and flag tests use the cell being entered, while the sprite
     * checks use the cursor's current cell.
     */
    private final void updateCursorAnim() {
        if ((LevelScreen.cursorSprite.posX % 16 != 0 && LevelScreen.cursorSprite.posX % 16 != this.halfTile) || (LevelScreen.cursorSprite.posY % 16 != 0 && LevelScreen.cursorSprite.posY % 16 != this.halfTile)) {
            return;
        }
        final int kind = LevelScreen.cursorSprite.kind;
        int n = -1;
        int posX = LevelScreen.cursorSprite.posX;
        int posY = LevelScreen.cursorSprite.posY;
        // Right and down probe 16 pixels ahead, and left and up probe 8 back, which lands in the
        // cell being entered once the cursor is mid-cell.
        if (this.moving) {
            switch (this.moveDir) {
                case 1: {
                    posX += 16;
                    break;
                }
                case 2: {
                    posX -= this.halfTile;
                    break;
                }
                case 4: {
                    posY -= this.halfTile;
                    break;
                }
                case 8: {
                    posY += 16;
                    break;
                }
            }
        }
        if (kind != 3) {
            n = 0;
        }
        final int cellIndex = this.cellIndex(posX, posY);
        final int n2 = (LevelScreen.tileFlags[cellIndex] & 0x10) >> 4;
        final int n3 = (LevelScreen.tileFlags[cellIndex] & 0x40) >> 6;
        if ((LevelScreen.tileFlags[cellIndex] & 0x100) >> 8 == 1) {
            n = 1;
        }
        // Level arrows (0x10), plates, any entry with a value of 512 or more, and map codes other
        // than plain or raised all mark the cell blocked.
        if (n2 == 1 || LevelScreen.tileFlags[cellIndex] >= 512 || n3 == 1) {
            n = 2;
        }
        if (LevelScreen.map.tileAt(posX, posY) != 0 && LevelScreen.map.tileAt(posX, posY) != 32) {
            n = 2;
        }
        for (int i = this.playerCount - 1; i >= 0; --i) {
            if (LevelScreen.players[i].posX - 8 == LevelScreen.cursorSprite.posX && LevelScreen.players[i].posY - 14 == LevelScreen.cursorSprite.posY) {
                n = 2;
            }
        }
        for (int j = this.enemyCount - 1; j >= 0; --j) {
            if (LevelScreen.enemies[j].posX - 8 == LevelScreen.cursorSprite.posX && LevelScreen.enemies[j].posY - 14 == LevelScreen.cursorSprite.posY) {
                n = 2;
            }
        }
        for (int k = this.crateCount - 1; k >= 0; --k) {
            if (this.crates[k].posX - 8 == LevelScreen.cursorSprite.posX && this.crates[k].posY - 14 == LevelScreen.cursorSprite.posY) {
                n = 2;
            }
        }
        for (int l = this.itemCount - 1; l >= 0; --l) {
            if (this.items[l].posX - 8 == LevelScreen.cursorSprite.posX && this.items[l].posY - 14 == LevelScreen.cursorSprite.posY) {
                n = 2;
            }
        }
        // While carrying, the carry animation stays.
        if (kind != n && !this.carrying) {
            LevelScreen.cursorSprite.setAnim(n, false);
        }
    }

    /**
     * Handles planning input. When the cursor is still, a direction key either places an arrow
     * (when carrying) or starts a 4-pixel-per-tick slide to the next cell inside the map. The
     * pick/place key then takes back a player-placed arrow or toggles carrying. Because direction
     * keys place while carrying, the cursor cannot move until an arrow is placed or carrying is
     * cancelled.
     */
    private final void handleInput() {
        if (this.planning && !this.moving) {
            if ((this.actions & 0x1) != 0x0) {
                if (this.carrying) {
                    if (this.rightArrows > 0) {
                        this.hudOffset = 18;
                        // Placing with the right key writes 0x107, a player arrow with field 3,
                        // using rightArrows. The other keys do the same with fields 2, 0 and 1, so
                        // a placed arrow's field (0 up, 1 down, 2 left, 3 right) always names the
                        // counter it came from.
                        LevelScreen.tileFlags[this.cellIndex(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY)] = 263;
                        if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 32) {
                            LevelScreen.tileFlags[this.cellIndex(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY)] += 128;
                        }
                        --this.rightArrows;
                        this.carrying = false;
                        this.justMoved = false;
                        this.messageTimer = 16;
                        this.actions = 0;
                        GMIDlet.playSound(12);
                    }
                }
                else if (LevelScreen.cursorSprite.posX < this.worldWidth - 16) {
                    this.moving = true;
                    this.moveDir = 1;
                }
            }
            if ((this.actions & 0x2) != 0x0) {
                if (this.carrying) {
                    if (this.leftArrows > 0) {
                        this.hudOffset = 18;
                        LevelScreen.tileFlags[this.cellIndex(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY)] = 261;
                        if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 32) {
                            LevelScreen.tileFlags[this.cellIndex(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY)] += 128;
                        }
                        --this.leftArrows;
                        this.carrying = false;
                        this.justMoved = false;
                        this.messageTimer = 16;
                        this.actions = 0;
                        GMIDlet.playSound(12);
                    }
                }
                else if (LevelScreen.cursorSprite.posX > 0) {
                    this.moving = true;
                    this.moveDir = 2;
                }
            }
            if ((this.actions & 0x4) != 0x0) {
                if (this.carrying) {
                    if (this.upArrows > 0) {
                        this.hudOffset = 18;
                        LevelScreen.tileFlags[this.cellIndex(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY)] = 257;
                        if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 32) {
                            LevelScreen.tileFlags[this.cellIndex(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY)] += 128;
                        }
                        --this.upArrows;
                        this.carrying = false;
                        this.justMoved = false;
                        this.messageTimer = 16;
                        this.actions = 0;
                        GMIDlet.playSound(12);
                    }
                }
                else if (LevelScreen.cursorSprite.posY > 0) {
                    this.moving = true;
                    this.moveDir = 4;
                }
            }
            if ((this.actions & 0x8) != 0x0) {
                if (this.carrying) {
                    if (this.downArrows > 0) {
                        this.hudOffset = 18;
                        LevelScreen.tileFlags[this.cellIndex(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY)] = 259;
                        if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 32) {
                            LevelScreen.tileFlags[this.cellIndex(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY)] += 128;
                        }
                        --this.downArrows;
                        this.carrying = false;
                        this.justMoved = false;
                        this.messageTimer = 16;
                        this.actions = 0;
                        GMIDlet.playSound(12);
                    }
                }
                else if (LevelScreen.cursorSprite.posY < this.worldHeight - 16) {
                    this.moving = true;
                    this.moveDir = 8;
                }
            }
            // A player-placed arrow (0x1 set, with 0x10 and 0x8 clear) under a cursor showing
            // animation 1 goes back to the counter for its field, and the cell is emptied.
            if (this.actionBit == 16) {
                this.updateCursorAnim();
                final int cellIndex5 = this.cellIndex(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY);
                final int n = (LevelScreen.tileFlags[cellIndex5] & 0x10) >> 4;
                final int n3 = (LevelScreen.tileFlags[cellIndex5] & 0x8) >> 3;
                if ((LevelScreen.tileFlags[cellIndex5] & 0x1) == 0x1 && n == 0 && n3 == 0 && LevelScreen.cursorSprite.kind == 1) {
                    switch ((LevelScreen.tileFlags[cellIndex5] & 0x6) >> 1) {
                        case 0: {
                            ++this.upArrows;
                            break;
                        }
                        case 1: {
                            ++this.downArrows;
                            break;
                        }
                        case 2: {
                            ++this.leftArrows;
                            break;
                        }
                        case 3: {
                            ++this.rightArrows;
                            break;
                        }
                    }
                    LevelScreen.tileFlags[cellIndex5] = 0;
                    this.actionBit = 0;
                    this.justMoved = true;
                    this.messageTimer = 16;
                }
                else {
                    // Otherwise the key toggles carrying: it cancels if carrying, starts carrying
                    // on a free cell (animation 0), or plays sound 13 on a blocked one.
                    this.actionBit = 0;
                    if (this.carrying) {
                        this.carrying = false;
                        this.justMoved = false;
                        this.messageTimer = 16;
                        LevelScreen.cursorSprite.setAnim(0, false);
                    }
                    else if (LevelScreen.cursorSprite.kind == 0) {
                        this.carrying = true;
                        this.justMoved = true;
                        this.messageTimer = 16;
                        LevelScreen.cursorSprite.setAnim(3, false);
                    }
                    else if (LevelScreen.cursorSprite.kind == 2) {
                        GMIDlet.playSound(13);
                    }
                }
            }
        }
        // The slide moves 4 pixels per tick and ends on the next cell boundary, 4 ticks after it
        // starts. Crossing a slope half a cell ahead changes cursorLift by one per step, up when
        // climbing and down when descending.
        if (this.moving) {
            switch (this.moveDir) {
                case 1: {
                    if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX + this.halfTile, LevelScreen.cursorSprite.posY) == -128) {
                        ++this.cursorLift;
                    }
                    if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX + this.halfTile, LevelScreen.cursorSprite.posY) == 64) {
                        --this.cursorLift;
                    }
                    LevelScreen.cursorSprite.posX += 4;
                    if (LevelScreen.cursorSprite.posX % 16 == 0) {
                        this.moving = false;
                        return;
                    }
                    break;
                }
                case 2: {
                    if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX - this.halfTile, LevelScreen.cursorSprite.posY) == -128) {
                        --this.cursorLift;
                    }
                    if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX - this.halfTile, LevelScreen.cursorSprite.posY) == 64) {
                        ++this.cursorLift;
                    }
                    LevelScreen.cursorSprite.posX -= 4;
                    if (LevelScreen.cursorSprite.posX % 16 == 0) {
                        this.moving = false;
                        return;
                    }
                    break;
                }
                case 4: {
                    if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 8) {
                        ++this.cursorLift;
                    }
                    if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 16) {
                        --this.cursorLift;
                    }
                    LevelScreen.cursorSprite.posY -= 4;
                    if (LevelScreen.cursorSprite.posY % 16 == 0) {
                        this.moving = false;
                        return;
                    }
                    break;
                }
                case 8: {
                    if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 8) {
                        --this.cursorLift;
                    }
                    if (LevelScreen.map.tileAt(LevelScreen.cursorSprite.posX, LevelScreen.cursorSprite.posY) == 16) {
                        ++this.cursorLift;
                    }
                    LevelScreen.cursorSprite.posY += 4;
                    if (LevelScreen.cursorSprite.posY % 16 == 0) {
                        this.moving = false;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets the velocity on dir's axis to moveSpeed and picks the walk animation: 6 up, 4 down, 8
     * sideways. The other axis keeps its value.
     */
    private final void walk(final StreamRecord streamRecord) {
        int n2 = 8;
        switch (streamRecord.dir) {
            case 0: {
                streamRecord.moveY = -LevelScreen.moveSpeed;
                n2 = 6;
                break;
            }
            case 1: {
                n2 = 8;
                streamRecord.moveX = LevelScreen.moveSpeed;
                break;
            }
            case 2: {
                streamRecord.moveY = LevelScreen.moveSpeed;
                n2 = 4;
                break;
            }
            case 3: {
                streamRecord.moveX = -LevelScreen.moveSpeed;
                n2 = 8;
                break;
            }
        }
        streamRecord.setAnim(n2, false);
    }

    /**
     * Plays the push animation for the actor's direction (10 up, 9 down, 11 sideways) and gives
     * the item the actor's velocity. The item stays disabled until the next cell step enables it
     * again.
     */
    private final void pushItem(final StreamRecord streamRecord, final Animation animation) {
        int n = 11;
        switch (streamRecord.dir) {
            case 0: {
                n = 10;
                break;
            }
            case 2: {
                n = 9;
                break;
            }
        }
        streamRecord.setAnim(n, false);
        animation.enabled = false;
        animation.setMoveOffset(streamRecord.moveX, streamRecord.moveY);
    }

    public final void reachGoal() {
        // The goal stops every actor and starts a 48-tick countdown that update runs down to the
        // level exit.
        GMIDlet.playSound(2);
        this.goalReached = true;
        this.allIdle = true;
        for (int i = this.playerCount - 1; i >= 0; --i) {
            final Animation animation;
            (animation = LevelScreen.players[i]).setMoveOffset(0, 0);
            animation.setAnim(12, false);
        }
        for (int j = this.enemyCount - 1; j >= 0; --j) {
            final Animation animation2;
            (animation2 = LevelScreen.enemies[j]).setMoveOffset(0, 0);
            animation2.setAnim(12, false);
        }
        this.transitionTicks = 48;
    }

    /**
     * Marks the level for exit. update returns true from its next tick, and unload will also
     * release players.
     */
    public final void requestExit() {
        LevelScreen.unloadRequested = true;
        this.exitRequested = true;
    }

    /**
     * Allocates one extraData slot per level and copies MainCanvas.jumpData into saveData,
     * creating saveData on first use. It must run before readHeader, which fills saveData to its
     * length, and before readSlotData, which fills extraData.
     */
    public final void initSaveData() {
        this.extraData = new byte[MainCanvas.levelCount][];
        if (LevelScreen.saveData == null) {
            LevelScreen.saveData = new byte[MainCanvas.jumpData.length];
        }
        System.arraycopy(MainCanvas.jumpData, 0, LevelScreen.saveData, 0, MainCanvas.jumpData.length);
    }

    /**
     * Reads a save header: the level number; an int, a long, a string and an int that are skipped;
     * then flagByte and exactly saveData.length bytes. With a null stream it only records
     * slotIndex and zeroes MainCanvas.lastTick.
     */
    public static final void readHeader(final DataInputStream dataInputStream, final int slotIndex) throws IOException {
        LevelScreen.slotIndex = slotIndex;
        if (dataInputStream == null) {
            MainCanvas.lastTick = 0L;
            return;
        }
        MainCanvas.currentLevel = dataInputStream.readShort();
        dataInputStream.readInt();
        dataInputStream.readLong();
        dataInputStream.readUTF();
        dataInputStream.readInt();
        LevelScreen.flagByte = dataInputStream.readByte();
        dataInputStream.readFully(LevelScreen.saveData);
    }

    /**
     * Without an image, only frameSet is dropped; otherwise kind becomes -1 and the image
     * reference is cleared.
     */
    public final void releaseSprite(final Animation animation) {
        if (animation.image == null) {
            animation.frameSet = null;
            return;
        }
        animation.kind = -1;
        animation.image = null;
    }

    /**
     * Starts script n unless it is already running or n is out of range. The read position 4 skips
     * the three state slots and the loop limit. A wait of 0 lets the next stepScript run the first
     * opcode at once.
     */
    public static final void setScript(final int n, final Object o) {
        if (n >= 0 && n < LevelScreen.scripts.length && !isScriptRunning(LevelScreen.scripts[n])) {
            LevelScreen.scriptOwners[n] = o;
            (LevelScreen.scripts[n])[0] = 4;
            (LevelScreen.scripts[n])[2] = 0;
            (LevelScreen.scripts[n])[1] = 0;
        }
    }

    /**
     * A script runs while its read position is above 0; setScript sets it to 4 and finishing sets
     * it to 0.
     */
    public static final boolean isScriptRunning(final short[] array) {
        return array != null && array[0] > 0;
    }

    // Runs the opcodes of script n that are due this tick; slot 0 is the read position, 1 the wait counter, 2 the loop count.
    public final void stepScript(final int n) {
        final short[] array;
        if ((array = LevelScreen.scripts[n]) != null && array[0] > 0) {
            // Each call lowers the wait once. When it goes from 0 to -1, the next opcode runs and
            // sets a new wait from the short after it, so a wait of w runs the next opcode w calls
            // later, and a wait of 0 runs it in the same call.
            while (--array[1] == -1) {
                // A textPaused message closes as soon as the next opcode runs.
                if (this.textPaused) {
                    this.messageLines = null;
                    this.textPaused = false;
                    if (this.pauseStartTick > 0L) {
                        this.playMillis += LevelScreen.currentTick - this.pauseStartTick;
                        this.pauseStartTick = 0L;
                    }
                }
                // At the end of the array the loop count rises. With a limit above 0 in slot 3,
                // the script stops after that many passes, and a script named by winScriptA or
                // winScriptB then ends the game. A limit of 0 repeats forever.
                if (array[0] == array.length) {
                    if (++array[2] >= array[3] && array[3] > 0) {
                        array[0] = 0;
                        if (n == this.winScriptA || n == this.winScriptB) {
                            this.winScriptA = -1;
                            this.winScriptB = -1;
                            this.endGame();
                        }
                        return;
                    }
                    array[0] = 4;
                    array[1] = 0;
                }
                final short opcode = array[array[0]++];
                array[1] = array[array[0]++];
                switch (opcode) {
                    // Opcode 0 moves the camera to the point x, y at a given speed; opcode 1 puts
                    // the camera back on player 0 at a given speed.
                    case 0: {
                        this.cameraTarget = 2;
                        this.targetX = array[array[0]++];
                        this.targetY = array[array[0]++];
                        LevelScreen.cameraSpeed = array[array[0]++];
                        if (LevelScreen.cameraSpeed <= 0) {
                            LevelScreen.cameraSpeed = Integer.MAX_VALUE;
                        }
                        continue;
                    }
                    case 1: {
                        this.cameraTarget = 0;
                        LevelScreen.cameraSpeed = array[array[0]++];
                        if (LevelScreen.cameraSpeed <= 0) {
                            LevelScreen.cameraSpeed = Integer.MAX_VALUE;
                        }
                        continue;
                    }
                    // Opcode 2 blocks input and freezes every player with animation -1; opcode 3
                    // gives input back.
                    case 2: {
                        LevelScreen.busy = true;
                        this.actions = 0;
                        for (int i = 0; i < this.playerCount; ++i) {
                            LevelScreen.players[i].setAnim(-1, false);
                            LevelScreen.players[i].setMoveOffset(0, 0);
                        }
                        continue;
                    }
                    case 3: {
                        LevelScreen.busy = false;
                        continue;
                    }
                    // Opcode 5 takes an enemy index and a state, where 0 enables the enemy;
                    // indexes beyond the list are ignored.
                    case 5: {
                        final short n16 = array[array[0]++];
                        final short n17 = array[array[0]++];
                        if (n16 < this.enemyCount) {
                            LevelScreen.enemies[n16].enabled = (n17 == 0);
                        }
                        continue;
                    }
                    // Opcode 6 takes a text index, a pause mode (0 waits for a key, 1 lets play
                    // continue), and one skipped short.
                    case 6: {
                        final short n6 = array[array[0]++];
                        switch (array[array[0]++]) {
                            case 0: {
                                this.textPaused = false;
                                break;
                            }
                            case 1: {
                                this.textPaused = true;
                                break;
                            }
                        }
                        array[0]++;
                        int n9 = n6;
                        // A message index of 0 is replaced by an offset from the current level.
                        // For example, with firstPartLevels 5 on level 7 it shows scriptTexts[2].
                        if (n6 == 0) {
                            n9 = n6 + MainCanvas.currentLevel - MainCanvas.firstPartLevels;
                        }
                        this.inScript = true;
                        this.showMessage(MainCanvas.scriptTexts[n9], MainCanvas.talkCode);
                        this.inScript = false;
                        continue;
                    }
                    // Opcode 8 sets map tile x, y to its value plus 3 and records the change.
                    case 8: {
                        recordTileChange(array[array[0]++], array[array[0]++], (byte)(array[array[0]++] + 3));
                        continue;
                    }
                    // Opcode 10 skips three operands and then, like opcode 25, records the map
                    // code at the next two operands.
                    case 10: {
                        array[0]++;
                        array[0]++;
                        array[0]++;
                        break;
                    }
                    case 25: {
                        break;
                    }
                    case 44: {
                        final short n10 = array[array[0]++];
                        final short n11 = array[array[0]++];
                        if (this.sprites != null && n10 < this.spriteCount) {
                            this.sprites[n10].enabled = (n11 == 0);
                        }
                        continue;
                    }
                    case 52: {
                        final short n4 = array[array[0]++];
                        final short n5 = array[array[0]++];
                        if (this.blocks != null && n4 < this.blocks.length) {
                            this.blocks[n4].enabled = (n5 == 0);
                        }
                        continue;
                    }
                    case 54: {
                        final short n14 = array[array[0]++];
                        final short n15 = array[array[0]++];
                        if (this.blocks != null && n14 < this.blocks.length && n15 < this.blocks[n14].frames.length) {
                            this.blocks[n14].setAnim(n15, false);
                        }
                        continue;
                    }
                    // Other opcodes read only the opcode and its wait.
                    default: {
                        continue;
                    }
                }
                this.recordFlag(array[array[0]++], array[array[0]++]);
            }
        }
    }

    /**
     * Shows text s in the message box, wrapped to screenWidth - 64 with font 2, and starts pause
     * timing if it is not already running. The box reopens from size 0, and any held keys are
     * dropped.
     */
    public final void showMessage(final String s, final int n) {
        if (this.pauseStartTick == 0L) {
            this.pauseStartTick = LevelScreen.currentTick;
        }
        this.messageHeight = -1;
        LevelScreen.dialogAnim = 0;
        this.actions = 0;
        this.messageLines = ListMenu.wrapText(s, LevelScreen.screenWidth - 64, 2);
        // The icon is 12 by default. talkCode at the goal or in a script uses 13, and examineCode
        // at the goal uses 14.
        this.iconIndex = 12;
        if (n == MainCanvas.talkCode && (this.goalReached || this.inScript)) {
            this.iconIndex = 13;
        }
        if (n == MainCanvas.examineCode && this.goalReached) {
            this.iconIndex = 14;
        }
    }

    /**
     * Reads a save: the header, which sets slotIndex to -1, then one block per level, each a short
     * length followed by that many bytes. A length of 0 or less is stored as null. initSaveData
     * must have sized extraData and saveData first.
     */
    public final void readSlotData(final DataInputStream dataInputStream) throws IOException {
        readHeader(dataInputStream, -1);
        for (int i = 0; i < this.extraData.length; ++i) {
            final short short1;
            if ((short1 = dataInputStream.readShort()) > 0) {
                this.extraData[i] = new byte[short1];
                dataInputStream.readFully(this.extraData[i]);
            }
            else {
                this.extraData[i] = null;
            }
        }
    }

    /**
     * Sets a map tile and remembers the change as an (x, y, value) triple. A triple already stored
     * for the cell is updated in place. Otherwise one is appended, and the array first grows by
     * six shorts when tileChangeCount, which counts shorts, reaches a third of its length.
     */
    private static final void recordTileChange(final int n, final int n2, final byte b) {
        LevelScreen.map.setTile(n, n2, b, false);
        final int length = LevelScreen.tileChanges.length;
        for (int n3 = 0; n3 < length; n3 += 3) {
            if (LevelScreen.tileChanges[n3] == n && LevelScreen.tileChanges[n3 + 1] == n2) {
                if (LevelScreen.tileChanges[n3 + 2] != b) {
                    LevelScreen.tileChanges[n3 + 2] = b;
                }
                return;
            }
        }
        if (LevelScreen.tileChangeCount >= length / 3) {
            final short[] tileChanges = LevelScreen.tileChanges;
            LevelScreen.tileChanges = new short[length + 6];
            System.arraycopy(tileChanges, 0, LevelScreen.tileChanges, 0, length);
        }
        LevelScreen.tileChanges[LevelScreen.tileChangeCount++] = (short)n;
        LevelScreen.tileChanges[LevelScreen.tileChangeCount++] = (short)n2;
        LevelScreen.tileChanges[LevelScreen.tileChangeCount++] = b;
    }

    /**
     * Adds the map code at (n, n2) to tileFlagList unless the map returns -1 or the code is
     * already listed. The list grows by six entries when full.
     */
    private final void recordFlag(final int n, final int n2) {
        final byte b;
        if ((b = LevelScreen.map.codeAt(n, n2)) == -1) {
            return;
        }
        final int length = LevelScreen.tileFlagList.length;
        for (int i = 0; i < length; ++i) {
            if (LevelScreen.tileFlagList[i] == b) {
                return;
            }
        }
        if (LevelScreen.tileFlagCount >= length) {
            final byte[] tileFlagList = LevelScreen.tileFlagList;
            LevelScreen.tileFlagList = new byte[length + 6];
            System.arraycopy(tileFlagList, 0, LevelScreen.tileFlagList, 0, length);
        }
        LevelScreen.tileFlagList[LevelScreen.tileFlagCount++] = b;
    }

    static {
        // Runs at class load, so GMIDlet.images must already hold image 11 for the background
        // size.
        LevelScreen.moveSpeed = 4;
        dirDy = new byte[] { 1, -1, 0, 0 };
        dirDx = new byte[] { 0, 0, 1, -1 };
        backgroundTileWidth = GMIDlet.images[11].getWidth();
        backgroundTileHeight = GMIDlet.images[11].getHeight();
    }
}
