import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level's map: tilesWide x tilesHigh cells, each a tile of the level's stage (16 x 16 pixels
 * from levelImage, flags and front-edge icon from currentSheet). The visible cells are kept in an
 * off-screen buffer of viewCols x viewRows cells; a cell is drawn into it again only when the view
 * moves to another cell, when viewKey no longer matches, or when it was marked dirty. Doors,
 * switches and toggles are drawn over their tile from LevelScreen.tileFlags.
 */
public class TileMap {
    /** One table per stage: flags (2 * tile) and icon row (2 * tile + 1) of each tile. */
    public static byte[][] tiles;
    public static byte[] currentSheet;
    public static Image levelImage;
    public static int sheetCols;
    /** The view's top-left cell the buffer holds, as (row << 16 | col); any other value forces a full redraw. */
    public int viewKey = -1073741824;
    public int tilesWide;
    public int tilesHigh;
    public int pixelWidth;
    public int pixelHeight;
    public int viewCols;
    public int viewRows;
    /** The cell of the last tileAt. */
    public int lastX;
    public int lastY;
    private byte[] cells;
    private boolean[] dirty;
    private boolean anyDirty;
    private int originX;
    private int originY;
    private Image buffer;

    public TileMap(int width, int height) {
        this.setView(width, height);
    }

    /** The view of the current map is now width x height pixels. */
    public static final void resize(int width, int height) {
        if (LevelScreen.map != null) {
            LevelScreen.map.setView(width, height);
        }
    }

    private final void setView(int width, int height) {
        // A view starting inside a cell shows part of one more cell.
        this.viewCols = (width + 15 >> 4) + 1;
        this.viewRows = (height + 15 >> 4) + 1;
        this.buffer = null;
    }

    public final void load(DataInputStream stream) throws IOException {
        this.tilesWide = stream.readUnsignedByte();
        this.tilesHigh = stream.readUnsignedByte();
        this.cells = new byte[this.tilesWide * this.tilesHigh];
        stream.readFully(this.cells);
        this.dirty = new boolean[this.cells.length];
        this.pixelWidth = this.tilesWide << 4;
        this.pixelHeight = this.tilesHigh << 4;
    }

    /** Marks the cols x rows cells from (col, row) for redrawing. */
    public final void setRegion(int col, int row, int cols, int rows) {
        for (int r = row; r < row + rows; ++r) {
            for (int c = col; c < col + cols; ++c) {
                this.markDirty(c, r);
            }
        }
    }

    /** The flags of the tile under pixel (x, y); outside the map a wall (1). */
    public final int tileAt(int x, int y) {
        this.lastX = x >> 4;
        this.lastY = y >> 4;
        final int tile = this.codeAt(this.lastX, this.lastY);
        return tile < 0 ? 1 : TileMap.currentSheet[tile << 1];
    }

    /** The icon row of the tile under pixel (x, y); outside the map none (0). */
    public final int iconAt(int x, int y) {
        final int tile = this.codeAt(x >> 4, y >> 4);
        return tile < 0 ? 0 : TileMap.currentSheet[(tile << 1) + 1];
    }

    /** The tile of cell (col, row), -1 outside the map. */
    public final byte codeAt(int col, int row) {
        if (col < 0 || row < 0 || col >= this.tilesWide || row >= this.tilesHigh) {
            return -1;
        }
        return this.cells[row * this.tilesWide + col];
    }

    /** Sets the map pixel shown at the view's top-left corner. */
    public final void scrollTo(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /** Draws the map on GMIDlet.graphics with map pixel (x, y) at the origin. */
    public final void draw(int x, int y) {
        this.scrollTo(x, y);
        this.refresh();
        final Graphics g = GMIDlet.graphics;
        g.clipRect(-x, -y, this.pixelWidth, this.pixelHeight);
        g.drawImage(this.buffer, ((x >> 4) << 4) - x, ((y >> 4) << 4) - y, Graphics.TOP | Graphics.LEFT);
    }

    public final void markDirty(int col, int row) {
        if (this.codeAt(col, row) >= 0) {
            this.dirty[row * this.tilesWide + col] = true;
            this.anyDirty = true;
        }
    }

    /** Draws into the buffer every cell of the view that needs it. */
    public final void refresh() {
        final int col0 = this.originX >> 4;
        final int row0 = this.originY >> 4;
        final int key = row0 << 16 | (col0 & 0xFFFF);
        boolean all = this.viewKey != key;
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.viewCols << 4, this.viewRows << 4);
            all = true;
        }
        if (!all && !this.anyDirty) {
            return;
        }
        final Graphics g = this.buffer.getGraphics();
        for (int r = 0; r < this.viewRows; ++r) {
            for (int c = 0; c < this.viewCols; ++c) {
                final int tile = this.codeAt(col0 + c, row0 + r);
                final int index = (row0 + r) * this.tilesWide + col0 + c;
                if (tile >= 0 && (all || this.dirty[index])) {
                    this.drawCell(g, tile, index, c << 4, r << 4);
                }
            }
        }
        for (int i = this.dirty.length - 1; i >= 0; --i) {
            this.dirty[i] = false;
        }
        this.anyDirty = false;
        this.viewKey = key;
    }

    private final void drawCell(Graphics g, int tile, int index, int x, int y) {
        g.drawRegion(TileMap.levelImage, tile % TileMap.sheetCols << 4, tile / TileMap.sheetCols << 4, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
        final short f = LevelScreen.tileFlags[index];
        if ((f & 0x1) == 0) {
            return;
        }
        int row = -1;
        if ((f & 0xE00) != 0) {
            // doors and gates: closed, or open once bit 0x20 is set
            row = 256 + ((f & 0x20) >> 1);
        }
        else if ((f & 0x1000) != 0) {
            row = 304 - ((f & 0x20) >> 1);
        }
        else if ((f & 0x4000) != 0 && (f & 0x20) == 0) {
            // a toggle shows its direction field's low bit until an item fills it (0x20)
            row = 320 + ((f & 0x2) << 3);
        }
        if (row >= 0) {
            g.drawRegion(GMIDlet.images[8], 0, row, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Puts tile into cell (col, row); with now set the view is redrawn at once. */
    public final void setTile(int col, int row, byte tile, boolean now) {
        if (this.codeAt(col, row) >= 0) {
            this.cells[row * this.tilesWide + col] = tile;
            this.markDirty(col, row);
            if (now) {
                this.refresh();
            }
        }
    }
}
