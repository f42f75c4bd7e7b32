import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * SKELETON - to be filled in.
 */
public class TileMap {
    public static byte[][] tiles;
    public static byte[] currentSheet;
    public static Image levelImage;
    public static int sheetCols;
    public int scrollLock;
    public int tilesWide;
    public int tilesHigh;
    public int pixelWidth;
    public int pixelHeight;
    public int viewCols;
    public int viewRows;
    public int lastX;
    public int lastY;

    public TileMap(int width, int height) {
    }

    public static final void resize(int width, int height) {
    }

    public final void load(DataInputStream stream) throws IOException {
    }

    public final void setRegion(int x, int y, int w, int h) {
    }

    public final int tileAt(int x, int y) {
        return 0;
    }

    public final int iconAt(int x, int y) {
        return 0;
    }

    public final byte codeAt(int col, int row) {
        return -1;
    }

    public final void scrollTo(int x, int y) {
    }

    public final void centerOn(int x, int y) {
    }

    public final void markDirty(int col, int row) {
    }

    public final void refresh() {
    }

    public final void setTile(int col, int row, byte tile, boolean b) {
    }
}
