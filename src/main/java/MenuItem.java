import javax.microedition.lcdui.Graphics;

/**
 * One row of a ListMenu: type 0 a button or option, 1 a text row, 3 a link whose data is the
 * ListMenu to show, 8 and 9 further selectable kinds. Its text is the String data, else
 * MainCanvas.texts[textIds[0]]. An option cycles through several values, the Object[] data or
 * several textIds; the one shown is choice. Rows are drawn in font 1 with the anchor ListMenu
 * keeps in its itemWidth (24 TOP|RIGHT by default, 20 TOP|LEFT for text pages, 17 TOP|HCENTER on
 * the loading screen) at the origin ListMenu has translated to.
 */
public class MenuItem {
    public static MenuItem lastItem;
    public int type;
    public int[] textIds;
    public Object data;
    public int choice;
    public int width;
    public int spacing;
    public int highlight;
    public int iconId = -1;
    public boolean fixed;
    public ListMenu owner;

    public MenuItem(int type, int textId) {
        this(type, textId, null);
    }

    public MenuItem(int type, int textId, Object data) {
        this(type, textId < 0 ? null : new int[] { textId }, data);
    }

    public MenuItem(int type, int[] textIds, Object data) {
        this.type = type;
        this.textIds = textIds;
        this.data = data;
    }

    /** The types ListMenu selects, draws the cursor at and activates. */
    public final boolean isSelectable() {
        return this.type == 0 || this.type == 3 || this.type == 8 || this.type == 9;
    }

    /** How many values an option cycles through, 0 for a plain row. */
    private int valueCount() {
        if (this.data instanceof Object[]) {
            return ((Object[])this.data).length;
        }
        return this.textIds != null && this.textIds.length > 1 ? this.textIds.length : 0;
    }

    private String value(int n) {
        if (this.data instanceof Object[]) {
            return String.valueOf(((Object[])this.data)[n]);
        }
        return MainCanvas.texts[this.textIds[n]];
    }

    /** The row's own text; an option whose values are its textIds has none. */
    private String label() {
        if (this.data instanceof String) {
            return (String)this.data;
        }
        return this.textIds != null && this.textIds.length == 1 ? MainCanvas.texts[this.textIds[0]] : "";
    }

    /** The value column: at least width, as wide as the widest value. */
    private int columnWidth() {
        int column = this.width;
        for (int n = this.valueCount() - 1; n >= 0; --n) {
            column = Math.max(column, GMIDlet.stringWidth(1, this.value(n)));
        }
        return column;
    }

    /**
     * Draws the text and, for an option, "<", the current value centred in its column and ">".
     * A row with highlight set lies on a light band.
     */
    public final void paint(Graphics g, int itemWidth) {
        int rowWidth = this.measure();
        int x = (itemWidth & Graphics.RIGHT) != 0 ? -rowWidth : (itemWidth & Graphics.HCENTER) != 0 ? -(rowWidth >> 1) : 0;
        if (this.iconId >= 0) {
            GMIDlet.drawImage(this.iconId, x, 0, 20);
            return;
        }
        if (this.highlight != 0) {
            g.setColor(16777215);
            g.fillRect(x - 1, 0, rowWidth + 2, this.getHeight());
        }
        GMIDlet.drawString(1, this.label(), x, 0, 20);
        if (this.valueCount() > 0) {
            int column = this.columnWidth();
            int arrow = GMIDlet.stringWidth(1, ">") + 2;
            x += rowWidth - column - (arrow << 1);
            GMIDlet.drawString(1, "<", x, 0, 20);
            x += arrow;
            GMIDlet.drawString(1, this.value(this.choice), x + (column >> 1), 0, 17);
            GMIDlet.drawString(1, ">", x + column + 2, 0, 20);
        }
    }

    /** Font 1's line height, or the icon's height for a row with an icon. */
    public final int getHeight() {
        return this.iconId >= 0 ? GMIDlet.imageHeight(this.iconId) : GMIDlet.textHeight(1);
    }

    /** The width paint uses: the text, plus an option's arrows and value column. */
    public final int measure() {
        if (this.iconId >= 0) {
            return GMIDlet.imageWidth(this.iconId);
        }
        int textWidth = GMIDlet.stringWidth(1, this.label());
        if (this.valueCount() > 0) {
            textWidth += (textWidth > 0 ? 4 : 0) + this.columnWidth() + (GMIDlet.stringWidth(1, ">") + 2 << 1);
        }
        return textWidth;
    }
}
