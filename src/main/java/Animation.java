import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * SKELETON - to be filled in.
 */
public class Animation {
    public static Animation[] sprites;
    public short[][] frames;
    public Image image;
    public Animation frameSet;
    public int index;
    public int kind = -1;
    public int mode;
    public int repeat;
    public boolean locked;
    public boolean enabled = true;
    public int posX;
    public int posY;
    public int startX;
    public int startY;
    public byte dir;
    public byte startDir;
    public boolean flipped;
    public boolean startFlipped;
    public int animStep;
    public int turnSpeed;
    public int moveX;
    public int moveY;
    public int pushX;
    public int pushY;
    public byte pushedBy = -1;
    public int blockerIndex;
    public boolean visited;
    public int startArg;
    public byte type;

    public Animation() {
    }

    public Animation(Animation template) {
    }

    public static final void allocate(int count) {
        sprites = new Animation[count];
    }

    public final void load(DataInputStream stream) throws IOException {
    }

    public void readData(DataInputStream stream) throws IOException {
    }

    public void update() {
    }

    public final void beginFrame() {
    }

    public final void setAnim(int anim, boolean b) {
    }

    public final void setProgress(int anim, int frame) {
    }

    public final void setMoveOffset(int mx, int my) {
    }

    public final void draw(int dx, int dy) {
    }

    public static final void drawAll(Animation[] list, int dx, int dy, boolean behind) {
    }

    public final int getOriginY() {
        return 0;
    }

    public final int getFrameHeight() {
        return 0;
    }

    public final void reset() {
    }

    public final void clearState() {
    }

    public final void init() {
    }

    public final void setup() {
    }

    public final void prepare() {
    }

    public final void unload() {
    }
}
