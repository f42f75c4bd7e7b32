/*
 * Checks Animation against the sprites the game itself loads: each test builds level objects from
 * hand-made byte streams, drives them through update, animate, setAnim, reset and drawAll, and
 * reads the results back from fields or from pixels. Drawing goes to a fresh white 64 x 64 image
 * installed as GMIDlet.graphics before every test, so any non-white pixel comes from the sprite
 * under test. Copies share their template's frame rows, so cell and tick changes made by one test
 * stay on the shared templates unless the test puts them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Animation's rules on the game's own sprites, as the game loaded them from "/spr" and "/l0"
 * (ids per "/spr": 7 walker, 9 item, 11 block). The game is stopped after loading so nothing
 * else paints.
 */
public class AnimationTest {
    private static final int WALKER = 7, ITEM = 9, BLOCK = 11;
    private Image canvas;

    @BeforeClass
    public static void load() throws Exception {
        // Loading fills Animation.sprites and MainCanvas.loadingSprite, which every test here
        // uses.
        GameHarness.start();
        GameHarness.stop();
    }

    @Before
    public void blank() {
        this.canvas = Image.createImage(64, 64);
        GMIDlet.graphics = this.canvas.getGraphics();
        GMIDlet.graphics.setColor(0xFFFFFF);
        GMIDlet.graphics.fillRect(0, 0, 64, 64);
    }

    /** A level object as readLevel reads it: sprite, cell x, cell y, dir, raised, startArg. */
    private static Animation object(int sprite, int x, int y, int dir, int raised) throws Exception {
        final Animation a = new Animation();
        // readData places the object at cell centre bottom: posX = x * 16 + 8, posY = y * 16 + 14,
        // so cell (1, 1) gives (24, 30).
        a.readData(stream(new byte[] {(byte)sprite, (byte)x, (byte)y, (byte)dir, (byte)raised, 3}));
        return a;
    }

    private static DataInputStream stream(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /** The top row the sprite covers in column x, -1 none. */
    private int top(int x) {
        // Scans one column from the top down and stops at the first pixel that is not white.
        final int[] px = new int[1];
        for (int y = 0; y < 64; ++y) {
            this.canvas.getRGB(px, 0, 1, x, y, 1, 1);
            if ((px[0] & 0xFFFFFF) != 0xFFFFFF) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void walkerMovesByItsOffsetEachTickAndReturnsToItsStart() throws Exception {
        final StreamRecord w = new StreamRecord();
        // StreamRecord: type 5, skip one byte, then the level object.
        w.readData(stream(new byte[] {5, 0, 1, 99, WALKER, 2, 3, 1, 0, 3}));
        // Cell (2, 3) gives 2 * 16 + 8 = 40 and 3 * 16 + 14 = 62.
        assertEquals(40, w.posX);
        assertEquals(62, w.posY);
        assertEquals(3, w.startArg);
        w.setMoveOffset(4, 0);
        for (int i = 0; i < 4; ++i) {
            w.update();
        }
        assertEquals("one cell in four ticks at speed 4", 56, w.posX);
        assertEquals(62, w.posY);
        w.dir = 2;
        // reset restores startX and startDir but leaves moveX, so clearState must follow for the
        // last update to stay at 40.
        w.reset();
        w.clearState();
        assertEquals(40, w.posX);
        assertEquals(1, w.dir);
        assertEquals(0, w.moveX);
        w.update();
        assertEquals(40, w.posX);
    }

    @Test
    public void loopingAnimationWrapsAndHoldingOneStays() throws Exception {
        final Animation w = object(WALKER, 1, 1, 1, 0);
        final short[] walk = w.frames[8];
        assertEquals("walking loops", 1, walk[2]);
        w.setAnim(8, false);
        // Each cell lasts delay ticks, so after cellCount * delay - 1 ticks the last cell still
        // shows and the next tick wraps.
        final int ticks = walk[1] * walk[5];
        for (int i = 1; i < ticks; ++i) {
            w.update();
        }
        assertEquals(walk[1] - 1, walk[3]);
        w.update();
        assertEquals("back to its first cell", 0, walk[3]);
        w.update();
        w.setAnim(8, false);
        // This assumes walk's delay is above 1; otherwise that tick would already have moved to
        // the next cell.
        assertEquals("the same animation runs on", 1, walk[4]);
        w.setAnim(8, true);
        assertEquals("unless restarted", 0, walk[4]);
        final Animation effect = new Animation(Animation.sprites[MainCanvas.effectSpriteId]);
        final short[] burst = effect.frames[0];
        assertEquals("the effect holds", 0, burst[2]);
        effect.setAnim(0, true);
        // This tick count is a multiple of delay, so tick ends at 0 on the held last cell and
        // exactly delay more ticks reach the wrap.
        for (int i = 0; i < 4 * burst[1] * burst[5]; ++i) {
            effect.update();
        }
        assertEquals(burst[1] - 1, burst[3]);
        effect.repeat = 1;
        for (int i = 0; i < burst[5]; ++i) {
            effect.update();
        }
        assertEquals("repeat loops it anyway", 0, burst[3]);
    }

    @Test
    public void lockedSpriteKeepsTheCellItWasGiven() {
        final Animation bar = MainCanvas.loadingSprite;
        assertTrue(bar.locked);
        bar.setProgress(0, 12);
        for (int i = 0; i < 5; ++i) {
            bar.animate();
            bar.update();
        }
        // Locked, animate returns before touching tick, so tick stays at 0 as setProgress left it.
        assertEquals(12, bar.frames[0][3]);
        bar.locked = false;
        bar.animate();
        // One tick advancing the cell needs this row's delay to be at most 1 and more than 13
        // cells.
        assertEquals(13, bar.frames[0][3]);
        bar.locked = true;
        // loadingSprite is shared static state, so its lock and progress are put back.
        bar.setProgress(0, 0);
    }

    @Test
    public void raisedObjectIsDrawnFivePixelsHigher() throws Exception {
        final Animation ground = object(ITEM, 0, 0, 0, 0);
        final Animation raised = object(ITEM, 2, 0, 0, 1);
        assertTrue(raised.raised);
        ground.draw(0, 20);
        raised.draw(0, 20);
        // Both copies share one frame row and so draw the same cell; only the lift of 5 subtracted
        // from y differs.
        assertEquals(5, this.top(ground.posX) - this.top(raised.posX));
        ground.setAnim(-1, false);
        raised.lift = -5;
        this.blank();
        ground.draw(0, 20);
        raised.draw(0, 20);
        assertEquals("no animation, removed item: nothing", -1, this.top(ground.posX));
        assertEquals(-1, this.top(raised.posX));
    }

    @Test
    public void raisedBlocksAreDrawnInFrontOfActorsTheOthersBehind() throws Exception {
        final Animation[] blocks = {object(BLOCK, 0, 0, 0, 0), object(BLOCK, 2, 0, 0, 1),
                object(BLOCK, 1, 1, 0, 0)};
        blocks[2].enabled = false;
        // drawAll draws only enabled blocks whose raised flag differs from behind, and animates
        // the shared rows of those it draws.
        Animation.drawAll(blocks, 0, 10, true);
        assertTrue(this.top(blocks[0].posX) >= 0);
        assertEquals(-1, this.top(blocks[1].posX));
        assertEquals("disabled blocks are not drawn", -1, this.top(blocks[2].posX));
        this.blank();
        Animation.drawAll(blocks, 0, 10, false);
        assertEquals(-1, this.top(blocks[0].posX));
        assertTrue(this.top(blocks[1].posX) >= 0);
    }
}
