import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite: a template loaded from a SPRITE record (its image cut into cells and a table
 * of animations), or a copy that shares a template's image and table and keeps its own place,
 * direction, lift and motion (menu cursors, the level cursor, walkers, items, crates, blocks).
 */
public class Animation {
    public static Animation[] sprites;
    /**
     * One row per animation: { firstCell, cellCount, loop (1 loops, 0 holds the last cell), pos
     * (the cell shown, counted from firstCell), tick (updates spent on that cell), delay (updates
     * per cell) }. Copies share their template's rows, so pos and tick are shared too.
     */
    public short[][] frames;
    public Image image;
    /** The template whose cells and cell geometry this sprite draws with (itself once loaded). */
    public Animation frameSet;
    /** Number of the template in sprites. */
    public int index;
    /** The animation shown, -1 none. */
    public int kind = -1;
    /** 1 while the game loads: prepare() then cuts the sprite's own image into cells. */
    public int mode;
    /** Not 0: every animation loops, also one whose row says hold. */
    public int repeat;
    /** A locked sprite keeps the cell it was given: update() and animate() do not advance it. */
    public boolean locked;
    public boolean enabled = true;
    public int posX;
    public int posY;
    public int startX;
    public int startY;
    /** 0 up, 1 right, 2 down, 3 left; facing left draws the cell mirrored. */
    public byte dir;
    public byte startDir;
    /** Standing on raised ground, drawn lift pixels higher. */
    public boolean raised;
    public boolean startRaised;
    /** Pixels the sprite is drawn above posY; -5 marks a removed item, which is not drawn. */
    public int lift;
    /** On a ramp: above 0 the lift rises, below 0 it sinks. */
    public int climb;
    public int moveX;
    public int moveY;
    public int pushX;
    public int pushY;
    public byte pushedBy = -1;
    public int blockerIndex = -1;
    public boolean visited;
    public int startArg;
    /** StreamRecord's leading type byte. */
    public byte type;
    private int cellW;
    private int cellH;
    private int originX;
    private int originY;
    private Image[] cells;

    public Animation() {
    }

    public Animation(Animation template) {
        this.use(template);
    }

    private final void use(Animation template) {
        this.frameSet = template;
        this.image = template.image;
        this.frames = template.frames;
        this.index = template.index;
    }

    public static final void allocate(int count) {
        sprites = new Animation[count];
    }

    /**
     * Reads a SPRITE record: its image, cell width and height, origin, then per animation
     * firstCell, cellCount, loop and delay.
     */
    public final void load(DataInputStream stream) throws IOException {
        this.image = GMIDlet.loadImage(stream, -1);
        this.cellW = stream.readShort();
        this.cellH = stream.readShort();
        this.originX = stream.readShort();
        this.originY = stream.readShort();
        this.frames = new short[stream.readShort()][6];
        for (int i = 0; i < this.frames.length; ++i) {
            final short[] row = this.frames[i];
            row[0] = stream.readShort();
            row[1] = stream.readShort();
            row[2] = stream.readShort();
            row[5] = stream.readShort();
        }
        this.frameSet = this;
    }

    /**
     * Reads a level object: sprite id, cell column and row, direction, raised flag and startArg.
     * Its start is where it was read, and it shows animation 0 from its first cell.
     */
    public void readData(DataInputStream stream) throws IOException {
        this.use(sprites[stream.readByte()]);
        this.posX = stream.readByte() * 16 + 8;
        this.posY = stream.readByte() * 16 + 14;
        this.dir = stream.readByte();
        this.raised = stream.readByte() != 0;
        this.lift = this.raised ? 5 : 0;
        this.startArg = stream.readByte();
        this.enabled = true;
        this.pushedBy = -1;
        this.setup();
        this.setAnim(0, true);
    }

    /** One game tick: the animation advances and the sprite moves by moveX, moveY. */
    public void update() {
        this.animate();
        this.posX += this.moveX;
        this.posY += this.moveY;
    }

    /** Advances the animation by one tick, unless locked. */
    public final void animate() {
        if (this.locked || this.kind < 0) {
            return;
        }
        final short[] row = this.frames[this.kind];
        if (++row[4] >= row[5]) {
            row[4] = 0;
            if (row[3] < row[1] - 1) {
                ++row[3];
            }
            else if (row[2] == 1 || this.repeat != 0) {
                row[3] = 0;
            }
        }
    }

    /**
     * Shows animation anim (-1 or out of range: nothing). It starts from its first cell when it
     * is not the one shown already or when restart is set; otherwise it runs on.
     */
    public final void setAnim(int anim, boolean restart) {
        if (anim >= this.frames.length) {
            anim = -1;
        }
        if (anim != this.kind || restart) {
            this.kind = anim;
            if (anim >= 0) {
                this.frames[anim][3] = 0;
                this.frames[anim][4] = 0;
            }
        }
    }

    /** Shows cell frame of animation anim (the loading bar's progress). */
    public final void setProgress(int anim, int frame) {
        this.kind = anim;
        this.frames[anim][3] = (short)frame;
        this.frames[anim][4] = 0;
    }

    public final void setMoveOffset(int mx, int my) {
        this.moveX = mx;
        this.moveY = my;
    }

    /**
     * Draws the current cell with its origin at (posX + dx, posY + dy - lift). Nothing is
     * drawn without an animation or image, or for a removed item (lift -5). enabled is left to
     * the callers: a pushed item is disabled while it slides and must still show.
     */
    public final void draw(int dx, int dy) {
        final Animation t = this.frameSet;
        if (this.kind < 0 || this.image == null || this.lift == -5 || t == null || t.cells == null) {
            return;
        }
        final short[] row = this.frames[this.kind];
        final boolean mirror = this.dir == 3;
        final int x = this.posX + dx - (mirror ? t.cellW - t.originX : t.originX);
        final int y = this.posY + dy - this.lift - t.originY;
        GMIDlet.graphics.drawRegion(t.cells[row[0] + row[3]], 0, 0, t.cellW, t.cellH,
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the enabled blocks of one layer, advancing their animations: raised blocks
     * in front of the actors (behind false), the others behind them (behind true).
     */
    public static final void drawAll(Animation[] list, int dx, int dy, boolean behind) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; ++i) {
            final Animation a = list[i];
            if (a.enabled && a.raised != behind) {
                a.animate();
                a.draw(dx, dy);
            }
        }
    }

    public final int getOriginY() {
        return this.frameSet.originY;
    }

    public final int getFrameHeight() {
        return this.frameSet.cellH;
    }

    /** Back to the start place, direction and lift, the current animation from its first cell. */
    public final void reset() {
        this.posX = this.startX;
        this.posY = this.startY;
        this.dir = this.startDir;
        this.raised = this.startRaised;
        this.lift = this.raised ? 5 : 0;
        this.setAnim(this.kind, true);
    }

    /** Clears motion, pushes, the turn and the draw-order mark. */
    public final void clearState() {
        this.moveX = 0;
        this.moveY = 0;
        this.pushX = 0;
        this.pushY = 0;
        this.pushedBy = -1;
        this.blockerIndex = -1;
        this.climb = 0;
        this.visited = false;
    }

    /** Afresh for a screen: enabled, unlifted, no animation until setAnim starts one from its first cell. */
    public final void init() {
        this.kind = -1;
        this.lift = 0;
        this.enabled = true;
    }

    /** Takes the current place, direction and raised state as the start reset() goes back to. */
    public final void setup() {
        this.startX = this.posX;
        this.startY = this.posY;
        this.startDir = this.dir;
        this.startRaised = this.raised;
    }

    /**
     * Readies the sprite for drawing: in mode 1 it cuts its own image into cells (row-major,
     * cellW x cellH); a copy takes its template's image back (after releaseSprite or unload).
     */
    public final void prepare() {
        if (this.mode == 1) {
            final int cols = this.image.getWidth() / this.cellW;
            this.cells = new Image[cols * (this.image.getHeight() / this.cellH)];
            for (int i = 0; i < this.cells.length; ++i) {
                this.cells[i] = Image.createImage(this.image, i % cols * this.cellW, i / cols * this.cellH,
                        this.cellW, this.cellH, Sprite.TRANS_NONE);
            }
        }
        else {
            this.image = this.frameSet.image;
        }
    }

    /** Drops the image and its cells; the sprite draws nothing after. */
    public final void unload() {
        this.image = null;
        this.cells = null;
        this.kind = -1;
    }
}
