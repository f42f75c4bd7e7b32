import javax.microedition.lcdui.Graphics;

/**
 * SKELETON - to be filled in.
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

    public final boolean isSelectable() {
        return false;
    }

    public final void paint(Graphics g, int itemWidth) {
    }

    public final int getHeight() {
        return 0;
    }

    public final int measure() {
        return 0;
    }
}
