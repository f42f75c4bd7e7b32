import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Level play, scripts and level completion through the canvas's keys on the shipped levels, and
 * the cell rules play rests on. Levels: 0 start script, 1 ramps and fixed arrows, 2 plates and doors, 4 enemy.
 */
public class LevelTest {
    private GameHarness g;

    @Before
    public void start() throws Exception {
        this.g = GameHarness.start();
        // the fast speed (8 pixels a tick) keeps rounds short; applied when a level loads
        GMIDlet.setOption(96, 2);
    }

    @After
    public void stop() throws Exception {
        GMIDlet.setOption(96, 1);
        GameHarness.stop();
    }

    private static void waitFor(final String what, final BooleanSupplier condition) {
        GameHarness.waitFor(what, 30000, condition);
    }

    private static Object field(final Object owner, final String name) throws Exception {
        final Field f = LevelScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Main menu, Levels, the level's part page, the level; returns once it is played. */
    private LevelScreen open(final int level) {
        if (this.g.screen() != this.g.canvas.mainMenu) {
            this.g.role(12);
        }
        waitFor("main menu", () -> this.g.screen() == this.g.canvas.mainMenu);
        this.g.role(3);
        waitFor("level select", () -> this.g.screen() == this.g.canvas.levelsSelectMenu);
        final ListMenu page = level < MainCanvas.firstPartLevels ? this.g.canvas.firstPartMenu : this.g.canvas.secondPartMenu;
        while (this.g.canvas.levelsSelectMenu.selectedItem.data != page) {
            this.g.role(8);
        }
        this.g.role(3);
        waitFor("level page", () -> this.g.screen() == page);
        for (int i = level % MainCanvas.firstPartLevels; i > 0; --i) {
            this.g.role(8);
        }
        this.g.role(3);
        // a story screen before the level: turn its pages
        for (int i = 0; i < 10 && MainCanvas.runState == 3; ++i) {
            GameHarness.sleep(400);
            if (MainCanvas.runState == 3) {
                this.g.role(3);
            }
        }
        waitFor("play", () -> MainCanvas.game != null && MainCanvas.game.started && this.g.canvas.screenState == 1 && !LevelScreen.busy);
        assertEquals(level, MainCanvas.currentLevel);
        return MainCanvas.game;
    }

    /** Holds a key until the condition holds. */
    private void hold(final int role, final BooleanSupplier until) {
        this.g.canvas.keyPressed(GMIDlet.keyCodes[role]);
        waitFor("key " + role, until);
        this.g.canvas.keyReleased(GMIDlet.keyCodes[role]);
    }

    /** Moves the level cursor one cell with a direction key. */
    private void step(final int role) {
        final Animation c = LevelScreen.cursorSprite;
        final int x = c.posX;
        final int y = c.posY;
        this.hold(role, () -> c.posX != x || c.posY != y);
        waitFor("cursor on a cell", () -> c.posX % 16 == 0 && c.posY % 16 == 0);
        GameHarness.sleep(150);
    }

    private void cursorTo(final int col, final int row) {
        final Animation c = LevelScreen.cursorSprite;
        while (c.posX != col * 16) {
            this.step(c.posX < col * 16 ? 10 : 9);
        }
        while (c.posY != row * 16) {
            this.step(c.posY < row * 16 ? 8 : 7);
        }
    }

    private void select() {
        this.g.canvas.keyPressed(GMIDlet.keyCodes[3]);
        this.g.canvas.keyReleased(GMIDlet.keyCodes[3]);
        GameHarness.sleep(250);
    }

    private static short cell(final int col, final int row) {
        return LevelScreen.tileFlags[row * LevelScreen.mapWidth + col];
    }

    /** Select on an empty cell, then a direction key (7 up, 8 down, 9 left, 10 right) places an arrow. */
    private void place(final int col, final int row, final int role) {
        this.cursorTo(col, row);
        this.select();
        waitFor("carrying", () -> LevelScreen.cursorSprite.kind == 3);
        this.hold(role, () -> (cell(col, row) & 0x100) != 0);
        GameHarness.sleep(150);
    }

    /** The go key starts the round; returns once it ends with a message. */
    private void go(final LevelScreen game) {
        this.hold(1, () -> LevelScreen.players[0].moveX != 0 || LevelScreen.players[0].moveY != 0);
        waitFor("round end message", () -> game.messageLines != null);
    }

    private void close(final LevelScreen game) {
        GameHarness.sleep(500);
        this.hold(1, () -> game.messageLines == null);
    }

    /** The message shown, without the spaces its wrapping may drop. */
    private static String text(final LevelScreen game) {
        return String.join("", game.messageLines).replace(" ", "");
    }

    private static String wrapped(final String message) {
        return message.replace(" ", "");
    }

    @Test
    public void levelPlayedToItsGoalIsCompletedAndUnlocksTheNext() throws Exception {
        assertEquals(1, MainCanvas.levelProgress[4]);
        assertEquals(0, MainCanvas.levelProgress[5]);
        final LevelScreen game = this.open(4);
        // the start script's message (scriptTexts[level - firstPartLevels]) shows, then closes by itself
        waitFor("script message", () -> game.messageLines != null);
        assertEquals(wrapped(MainCanvas.scriptTexts[0]), text(game));
        waitFor("script message over", () -> game.messageLines == null);
        assertEquals(0, game.upArrows + game.downArrows + game.leftArrows);
        assertEquals(1, game.rightArrows);
        // a right arrow turns the enemy out of the corridor before it blocks the walker
        this.place(5, 3, 10);
        assertEquals(0, game.rightArrows);
        this.go(game);
        assertTrue("the walker reached the goal", game.goalReached);
        // the crate's startArg 0 is neither talkCode nor examineCode: goalTexts[1]
        assertEquals(wrapped(MainCanvas.goalTexts[1]), text(game));
        assertEquals(8, (LevelScreen.players[0].posX - 8) / 16);
        this.close(game);
        waitFor("level completed", () -> MainCanvas.levelProgress[4] == 2);
        assertEquals(1, MainCanvas.levelProgress[5]);
        waitFor("next level", () -> MainCanvas.game != null && MainCanvas.game != game && MainCanvas.game.started);
        assertEquals(5, MainCanvas.currentLevel);
    }

    @Test
    public void roundThatMissesShowsItsMessageAndResetsToThePlan() throws Exception {
        final LevelScreen game = this.open(2);
        // the walker turns up too early: the door is shut, no plate was crossed
        this.place(2, 8, 7);
        assertEquals(1, game.upArrows);
        this.go(game);
        assertFalse(game.goalReached);
        // player 0's startArg is examineCode: missTexts[2]
        assertEquals(wrapped(MainCanvas.missTexts[2]), text(game));
        assertEquals(2, (LevelScreen.players[0].posX - 8) / 16);
        assertEquals(5, (LevelScreen.players[0].posY - 14) / 16);
        this.close(game);
        waitFor("reset", () -> !LevelScreen.busy && LevelScreen.players[0].posX == LevelScreen.players[0].startX);
        assertEquals(8, (LevelScreen.players[0].posY - 14) / 16);
        // the plan stays: the placed arrow is armed again, the door still shut
        assertEquals(0x101, cell(2, 8));
        assertEquals(0x201, cell(2, 4));
        // select on a placed arrow takes it back to its counter
        this.cursorTo(2, 8);
        this.select();
        waitFor("taken back", () -> cell(2, 8) == 0);
        assertEquals(2, game.upArrows);
    }

    @Test
    public void startScriptMovesTheCameraAndShowsItsMessage() throws Exception {
        final LevelScreen game = this.open(0);
        final int topY = LevelScreen.screenHeight >> 1;
        waitFor("script message", () -> game.messageLines != null);
        // the camera went down to the goal (clamped to the map's bottom edge) before the message
        final int maxY = LevelScreen.map.pixelHeight - topY;
        assertTrue(topY < maxY);
        assertEquals(maxY, ((Integer) field(null, "focusY")).intValue());
        assertEquals(wrapped(MainCanvas.scriptTexts[1]), text(game));
        this.close(game);
        // then it follows the walker back up
        waitFor("camera back", () -> {
            try {
                return ((Integer) field(null, "focusY")).intValue() == topY;
            } catch (final Exception e) {
                return false;
            }
        });
        assertEquals(0, ((Integer) field(game, "cameraTarget")).intValue());
    }

    @Test
    public void cursorPlacesOnlyOnOpenOrRaisedGroundAndTakesBackOnlyPlacedArrows() throws Exception {
        final LevelScreen game = this.open(1);
        // the fixed arrow at (1,8) stays put
        this.cursorTo(1, 8);
        assertEquals(2, LevelScreen.cursorSprite.kind);
        this.select();
        assertEquals(2, LevelScreen.cursorSprite.kind);
        assertEquals(0x117, cell(1, 8));
        // a ramp takes no arrow, raised ground does (drawn lifted: 0x80)
        this.cursorTo(6, 4);
        assertEquals(2, LevelScreen.cursorSprite.kind);
        this.place(6, 3, 10);
        assertEquals(0x187, cell(6, 3));
        assertEquals(0, game.rightArrows);
        this.select();
        waitFor("taken back", () -> cell(6, 3) == 0);
        assertEquals(1, game.rightArrows);
    }

    @Test
    public void walkerClimbsRampsTurnsOnArrowsAndUsesUpOneShotArrows() throws Exception {
        final LevelScreen game = this.open(1);
        this.place(6, 2, 10);
        this.go(game);
        assertTrue(game.goalReached);
        // it went up the ramp: raised at the goal, which stands on raised ground
        assertTrue(LevelScreen.players[0].raised);
        // the one-shot fixed arrow and the placed one are used up (0x20), the lasting one is not
        assertEquals(0x20, cell(1, 8) & 0x20);
        assertEquals(0x20, cell(6, 2) & 0x20);
        assertEquals(0, cell(6, 8) & 0x20);
    }

    @Test
    public void mapGivesTileFlagsAndRedrawsOnlyMarkedCells() throws Exception {
        TileMap.currentSheet = TileMap.tiles[0];
        TileMap.levelImage = GMIDlet.images[22];
        TileMap.sheetCols = TileMap.levelImage.getWidth() / 16;
        final TileMap map = new TileMap(40, 20);
        assertEquals(4, map.viewCols);
        assertEquals(3, map.viewRows);
        map.load(new DataInputStream(new ByteArrayInputStream(new byte[] {3, 2, 0, 1, 3, 2, 0, 7})));
        assertEquals(48, map.pixelWidth);
        assertEquals(1, map.tileAt(20, 5));
        assertEquals(8, map.tileAt(47, 15));
        assertEquals(2, map.lastX);
        assertEquals(32, map.tileAt(0, 16));
        assertEquals(1, map.tileAt(-1, 0));
        assertEquals(1, map.tileAt(48, 0));
        assertEquals(7, map.codeAt(2, 1));
        assertEquals(-1, map.codeAt(3, 1));
        assertEquals(0, map.iconAt(0, 0));
        LevelScreen.tileFlags = new short[6];
        LevelScreen.tileFlags[4] = 0x201;
        map.scrollTo(0, 0);
        map.refresh();
        final Field f = TileMap.class.getDeclaredField("buffer");
        f.setAccessible(true);
        final Image buffer = (Image) f.get(map);
        final int wall = pixel(TileMap.levelImage, 24, 8);
        assertEquals(wall, pixel(buffer, 24, 8));
        final int shut = pixel(GMIDlet.images[8], 8, 256 + 8);
        assertEquals(shut, pixel(buffer, 24, 24));
        // the door opens: its cell changes only once marked dirty
        LevelScreen.tileFlags[4] |= 0x20;
        map.setTile(0, 0, (byte) 1, false);
        map.refresh();
        assertEquals(shut, pixel(buffer, 24, 24));
        assertEquals(wall, pixel(buffer, 8, 8));
        map.markDirty(1, 1);
        map.refresh();
        assertEquals(pixel(GMIDlet.images[8], 8, 272 + 8), pixel(buffer, 24, 24));
        // a forced full redraw (as setViewport does) draws the whole view again
        LevelScreen.tileFlags[4] = 0x201;
        map.viewKey = -1073741824;
        map.refresh();
        assertEquals(shut, pixel(buffer, 24, 24));
    }

    private static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
