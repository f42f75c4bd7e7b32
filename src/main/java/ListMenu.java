/*
 * Builds and drives a scrollable vertical menu of MenuItem rows on a MIDP canvas. Items are
 * appended first, with plain text wrapped into type 1 rows. updateSelection then picks the first
 * selectable visible row and sets the soft-key labels. handleKey moves the selection, cycles
 * multi-choice items, or activates an item, which reports it to the listener or switches the
 * shared display to a submenu. paint draws the header, title, soft-key labels, scroll arrows and
 * the window of rows starting at firstVisible, whose length computeVisibleCount recalculates
 * whenever the window scrolls. The static renderThread, display and cursor are shared by every
 * menu, and run repaints on a timer while a menu is animating.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ListMenu implements Runnable {
    /**
     * Shared by all menus: paint starts a thread when an animating menu has none, and clears this
     * field when a non-animating menu paints, which makes run exit on its next wake-up.
     */
    public static Thread renderThread;
    public MainCanvas listener;
    /**
     * Shared display used for repaints, screen changes and the clip size; handleKey and paint
     * dereference it without a check, so it must be set before either runs.
     */
    public static MainCanvas display;
    /**
     * Shared cursor animation; when null, paint neither updates nor draws a selection cursor.
     */
    public static Animation cursor;
    public boolean disabled;
    public MenuItem owner;
    public MenuItem defaultItem;
    private String leftLabel;
    private String rightLabel;
    public int itemWidth = 24;
    /**
     * Horizontal translation applied before rows are drawn; the constructor replaces this default
     * with width - 1.
     */
    public int offsetX = -20;
    public int offsetY = 20;
    public Vector items = new Vector();
    public MenuItem selectedItem;
    /**
     * Index of selectedItem in items, or -1 after updateSelection finds no rows.
     */
    public int selectedIndex = -1;
    /**
     * Index of the top row of the scroll window; moveSelection shifts it by one row, or jumps it
     * on wrap-around.
     */
    private int firstVisible;
    /**
     * Number of rows from firstVisible that fit in the list area, recomputed after each change to
     * firstVisible; -1 until first computed.
     */
    private int visibleCount = -1;
    public int width;
    public int height;
    /**
     * When positive, replaces height - offsetY as the pixel height available for rows.
     */
    public int limitHeight = -1;
    public boolean animating;
    public int headerIcon = -1;
    public int headerText = -1;
    /**
     * Bit 2 gives every actionable row highlight 1 instead of 0, bit 256 suppresses the cursor,
     * and bit 512 stops the selection from wrapping between the first and last rows.
     */
    public int flags;
    public boolean hasLeftArrow;
    public boolean hasRightArrow;
    /**
     * Shared by all menus; when non-null it is centered two font-1 rows above the bottom edge.
     */
    public static String title;
    public static ListMenu lastMenu;
    public boolean showTime;

    /**
     * The stored height excludes the header, so after paint translates below the header, y =
     * height - 1 is still the bottom row of the screen. For example, height 200 with a 20-pixel
     * icon and a 12-pixel text header leaves 200 - 20 - 12 - 4 = 164. A negative id means that
     * header part is absent.
     */
    public ListMenu(int width, int height, int headerIcon, int headerText) {
        this.width = width;
        this.height = height;
        if (headerIcon >= 0) {
            this.headerIcon = headerIcon;
            this.height -= GMIDlet.imageHeight(headerIcon);
        }
        if (headerText >= 0) {
            this.headerText = headerText;
            this.height -= GMIDlet.textHeight(0);
        }
        if (headerText >= 0 || headerIcon >= 0) {
            this.height -= 4;
        }
        // Overrides the field default, so every constructed menu translates its rows to x = width
        // - 1.
        this.offsetX = width - 1;
    }

    /**
     * Unlike the text rows made by appendItem, the added item gets this menu as its owner.
     */
    public final void addItem(MenuItem item) {
        this.items.addElement(item);
        item.owner = this;
    }

    /**
     * For type 2 with a non-null value, turns a String or String[] into type 1 text rows with
     * spacing 2 and the given highlight, and returns null; these rows get no owner. Any other
     * type, or a null value, yields one item of that type, owned by this menu and returned.
     */
    public final MenuItem appendItem(int type, Object value, int highlight) {
        if (type == 2 && value != null) {
            if (value instanceof String) {
                String text;
                // An empty string still takes one row, holding a single space.
                if ((text = (String)value).length() == 0) {
                    MenuItem item;
                    (item = new MenuItem(1, null, " ")).spacing = 2;
                    item.highlight = highlight;
                    this.items.addElement(item);
                    return null;
                }

                // Splits at each newline and wraps each segment to width - 10 in font 1. For
                // "Hi\nthere" the first segment is [0,2); lineStart 3 with no further newline
                // gives [3,8); lineStart 9 then ends the loop. A trailing newline adds no extra
                // row.
                int lineStart = 0;
                int lineEnd;
                if ((lineEnd = text.indexOf("\n")) < 0) {
                    lineEnd = text.length();
                }

                while (lineStart < text.length()) {
                    String[] lines = wrapText(text.substring(lineStart, lineEnd), this.width - 10, 1);

                    for (int n = 0; n < lines.length; ++n) {
                        MenuItem item;
                        (item = new MenuItem(1, null, lines[n])).spacing = 2;
                        item.highlight = highlight;
                        this.items.addElement(item);
                    }

                    lineStart = lineEnd + 1;
                    if ((lineEnd = text.indexOf("\n", lineStart)) < 0) {
                        lineEnd = text.length();
                    }
                }
            } else {
                // Each array element is appended as its own string, so elements never share a row
                // and an empty element yields a blank row.
                int count = ((String[])value).length;

                for (int n = 0; n < count; ++n) {
                    this.appendItem(2, ((String[])value)[n], highlight);
                }
            }

            return null;
        } else {
            MenuItem item = new MenuItem(type, null, value);
            this.items.addElement(item);
            item.owner = this;
            return item;
        }
    }

    /**
     * Resets the window to the top and selects the first selectable row among those that fit; if
     * none is selectable, the last visible row is selected instead. With no rows, selectedIndex
     * ends at -1 and selectedItem keeps its previous value. Call after filling items and before
     * the first paint or key.
     */
    public final void updateSelection() {
        this.firstVisible = 0;
        this.selectedIndex = -1;
        this.computeVisibleCount();

        int limit;
        // The loop body is empty: the increment inside the condition advances selectedIndex until
        // it reaches limit or a selectable row.
        for (limit = Math.min(this.visibleCount, this.items.size()); ++this.selectedIndex < limit && !((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable(); ) {
        }

        if (this.selectedIndex == limit) {
            this.selectedIndex = limit - 1;
        }

        if (this.selectedIndex >= 0) {
            this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
        }

        this.updateLabels();
    }

    /**
     * Counts how many rows from firstVisible fit, summing each row's height plus spacing and
     * stopping at the first row that would overflow; textHeight(1) - 1 pixels stay free at the
     * bottom. Example: 100 pixels available and rows of height 30 with spacing 2 give totals 32,
     * 64, 96, then 128 > 100, so three rows are visible.
     */
    private void computeVisibleCount() {
        int total = 0;
        int count = this.items.size();
        int available = this.height - this.offsetY;
        if (this.limitHeight > 0) {
            available = this.limitHeight;
        }

        available -= GMIDlet.textHeight(1) - 1;

        int index;
        MenuItem item;
        for (index = this.firstVisible; index < count; ++index) {
            if ((total += (item = (MenuItem)this.items.elementAt(index)).getHeight() + item.spacing) > available) {
                break;
            }
        }

        this.visibleCount = index - this.firstVisible;
    }

    /**
     * Moves the selection one step in the given direction and scrolls the window by at most one
     * row. limit is one row beyond the visible window on that side, clamped to the list, so one
     * call moves the selection at most one row past the window edge.
     */
    private void moveSelection(boolean up) {
        MenuItem previous = this.selectedItem;
        int limit;
        if (up) {
            limit = Math.max(0, this.firstVisible - 1);
            // Unless flag 512 is set, moving up from limit (row 0 when the window is at the top)
            // jumps to the last row and scrolls it to the bottom of the window; this path returns
            // before the labels are refreshed and before any sound.
            if (this.selectedIndex == limit && (this.flags & 512) == 0) {
                this.selectedIndex = this.items.size() - 1;
                this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
                // Uses visibleCount from the current window, before computeVisibleCount
                // recalculates it for the new one.
                this.firstVisible = this.items.size() - this.visibleCount;
                this.computeVisibleCount();
                return;
            }

            // Stops on a selectable row. If the row stepped onto is not selectable but the row
            // below it is, the step is undone, so an upward move passes a non-selectable row only
            // when the starting row is not selectable either.
            while (this.selectedIndex > limit) {
                --this.selectedIndex;
                if (((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
                    break;
                }

                if (((MenuItem)this.items.elementAt(this.selectedIndex + 1)).isSelectable()) {
                    ++this.selectedIndex;
                    break;
                }
            }

            // A selection just above the window scrolls it up one row.
            if (this.selectedIndex < this.firstVisible) {
                --this.firstVisible;
                this.computeVisibleCount();
            }
        } else {
            limit = Math.min(this.items.size() - 1, this.firstVisible + this.visibleCount);
            // Unless flag 512 is set, moving down from limit returns to row 0 with the window at
            // the top, again without refreshing labels or playing a sound.
            if (this.selectedIndex == limit && (this.flags & 512) == 0) {
                this.selectedIndex = 0;
                this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
                this.firstVisible = 0;
                this.computeVisibleCount();
                return;
            }

            // Skips forward over non-selectable rows, stopping at limit even if that row is not
            // selectable.
            while (this.selectedIndex < limit) {
                ++this.selectedIndex;
                if (((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
                    break;
                }
            }

            // A selection past the last visible row scrolls the window down one row.
            if (this.selectedIndex >= this.firstVisible + this.visibleCount) {
                ++this.firstVisible;
                this.computeVisibleCount();
            }
        }

        this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
        this.updateLabels();
        // The move sound plays only when the old and new rows differ and both are selectable.
        if (previous != null && previous.isSelectable()) {
            if (this.selectedItem != previous && this.selectedItem.isSelectable()) {
                GMIDlet.playSound(4);
            }
        }
    }

    /**
     * Sets the left soft-key text from the selected row's type, falling back to the owner's label,
     * and the right one from defaultItem unless the selected row is fixed. texts[15] goes to types
     * 3 and 8 and to type 0 rows with String, MenuItem or textIds data and no icon; other type 0
     * rows get texts[16].
     */
    public final void updateLabels() {
        this.leftLabel = null;
        this.rightLabel = null;
        if (this.selectedItem != null) {
            if (this.selectedItem.type == 0) {
                if ((this.selectedItem.data instanceof String || this.selectedItem.data instanceof MenuItem || this.selectedItem.textIds != null) && this.selectedItem.iconId == -1) {
                    this.leftLabel = MainCanvas.texts[15];
                } else {
                    this.leftLabel = MainCanvas.texts[16];
                }
            } else if (this.selectedItem.type == 8 || this.selectedItem.type == 3) {
                this.leftLabel = MainCanvas.texts[15];
            }
        }

        if (this.leftLabel == null) {
            this.leftLabel = labelFor(this.owner);
        }

        // rightLabel was just cleared, so only the fixed check decides here.
        if (this.rightLabel == null && (this.selectedItem == null || !this.selectedItem.fixed)) {
            this.rightLabel = labelFor(this.defaultItem);
        }

    }

    /**
     * Label of an item: for type 0, its String data or else the text of textIds[0]; for type 3,
     * the text of textIds[0]; for a null item or any other type, null.
     */
    private static String labelFor(MenuItem item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.data instanceof String) {
                    return (String)item.data;
                }

                return MainCanvas.texts[item.textIds[0]];
            }

            if (item.type == 3) {
                return MainCanvas.texts[item.textIds[0]];
            }
        }

        return null;
    }

    /**
     * Handles one key: up and down move the selection, activation keys act on the selected row,
     * and unhandled activation keys then fall back to owner, with keyCodes[12] falling back to
     * defaultItem.
     */
    public final void handleKey(int key) {
        MenuItem activated = null;
        // keyCodes[8] or the '8' key moves down, and keyCodes[7] or '2' moves up. Both
        // are ignored while disabled.
        if (key != GMIDlet.keyCodes[8] && key != Canvas.KEY_NUM8 || this.disabled) {
            if (key != GMIDlet.keyCodes[7] && key != Canvas.KEY_NUM2 || this.disabled) {
                if (this.selectedItem != null && (this.selectedItem.type == 0 || this.selectedItem.type == 3 || this.selectedItem.type == 8)) {
                    if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[4] || key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == Canvas.KEY_NUM5) {
                        activated = this.selectedItem;
                        // On a type 0 row holding an Object[], keyCodes[9] steps choice back and
                        // any other activation key steps it forward, wrapping at both ends: with 3
                        // entries, choice 0 goes to 2 and choice 2 goes to 0. The row is still
                        // reported as activated.
                        if (this.selectedItem.data instanceof Object[] && this.selectedItem.type == 0) {
                            if (key == GMIDlet.keyCodes[9]) {
                                --this.selectedItem.choice;
                                if (this.selectedItem.choice < 0) {
                                    this.selectedItem.choice = ((Object[])this.selectedItem.data).length - 1;
                                }
                            } else {
                                ++this.selectedItem.choice;
                                if (this.selectedItem.choice == ((Object[])this.selectedItem.data).length) {
                                    this.selectedItem.choice = 0;
                                }
                            }
                        } else if (this.selectedItem.textIds != null && this.selectedItem.textIds.length > 1 && this.selectedItem.type == 0) {
                            if (key == GMIDlet.keyCodes[9]) {
                                --this.selectedItem.choice;
                                if (this.selectedItem.choice < 0) {
                                    this.selectedItem.choice = this.selectedItem.textIds.length - 1;
                                }
                            } else {
                                ++this.selectedItem.choice;
                                if (this.selectedItem.choice >= this.selectedItem.textIds.length) {
                                    this.selectedItem.choice = 0;
                                }
                            }
                        } else if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10]) {
                            activated = null;
                        }
                    }

                    display.repaint();
                }
            } else {
                this.moveSelection(true);
                display.repaint();
            }
        } else {
            this.moveSelection(false);
            display.repaint();
        }

        // Activation keys with nothing else to act on go to the owner. Key '5' does this only
        // while enabled.
        if (activated == null && (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4] || !this.disabled && key == Canvas.KEY_NUM5) && this.owner != null) {
            activated = this.owner;
        }

        // keyCodes[12] activates defaultItem only while enabled and when the selected row is not
        // fixed, the same conditions under which updateLabels shows its label.
        if (activated == null && key == GMIDlet.keyCodes[12] && this.defaultItem != null && !this.disabled && (this.selectedItem == null || !this.selectedItem.fixed)) {
            activated = this.defaultItem;
        }

        // Switching screens consumes the activation, so a type 3 item is reported to the listener
        // once and plays no confirm sound.
        if (activated != null && activated.type == 3) {
            if (this.listener != null) {
                this.listener.onButton(activated, this);
            }

            display.setScreen((ListMenu)activated.data);
            activated = null;
        }

        if (activated != null) {
            if (this.listener != null) {
                this.listener.onButton(activated, this);
            }

            GMIDlet.playSound(5);
        }

    }

    /**
     * Draws relative to g's current translation and leaves g translated to just below the last
     * painted row.
     */
    public final void paint(Graphics g) {
        // Starting the repaint thread here, and clearing it when not animating, ties its lifetime
        // to paints of an animating menu.
        if (this.animating) {
            if (renderThread == null) {
                (renderThread = new Thread(this)).start();
            }
        } else {
            renderThread = null;
        }

        if (cursor != null) {
            cursor.update();
        }

        // Header parts shift everything below by their height plus 4 pixels, matching what the
        // constructor subtracted from height. Anchor 17 is TOP | HCENTER.
        if (this.headerIcon >= 0) {
            GMIDlet.drawImage(this.headerIcon, this.width >> 1, 4, 17);
            g.translate(0, GMIDlet.imageHeight(this.headerIcon));
        }

        if (this.headerText >= 0) {
            g.setColor(16711680);
            GMIDlet.drawString(0, MainCanvas.texts[this.headerText], this.width >> 1, 4, 17);
            g.translate(0, GMIDlet.textHeight(0));
        }

        if (this.headerIcon >= 0 || this.headerText >= 0) {
            g.translate(0, 4);
        }

        if (title != null) {
            GMIDlet.drawString(1, title, this.width >> 1, this.height - 1 - (GMIDlet.textHeight(1) << 1), 17);
        }

        if (this.leftLabel != null || this.rightLabel != null) {
            // leftX cancels the horizontal translation, so the left label starts one pixel from
            // the screen edge.
            int leftX = -g.getTranslateX() + 1;
            int leftAnchor = Graphics.BOTTOM | Graphics.LEFT;
            int rightX = g.getTranslateX() + this.width - 1;
            int rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
            // soft keys are swapped on some devices
            if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                // Swapping the anchors as well keeps each label growing inward from its new edge.
                int swap = leftX;
                leftX = rightX;
                rightX = swap;
                leftAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                rightAnchor = Graphics.BOTTOM | Graphics.LEFT;
            }

            if (this.leftLabel != null) {
                GMIDlet.drawString(1, this.leftLabel, leftX, this.height - 1, leftAnchor);
            }

            if (this.rightLabel != null) {
                GMIDlet.drawString(1, this.rightLabel, rightX, this.height - 1, rightAnchor);
            }
        }

        int centerX = this.width >> 1;
        // The below and above arrows share the space under the list: when both are shown they sit
        // left and right of center, and one alone is centered on centerX. The left and right
        // arrows sit half an arrow width higher, outside that pair.
        boolean below = this.hasItemsBelow();
        boolean above = this.hasItemsAbove();
        if (below || above || this.hasLeftArrow || this.hasRightArrow) {
            int arrowWidth = GMIDlet.imageWidth(3);
            int arrowY = this.height - (GMIDlet.imageHeight(3) >> 1) - 2;
            if (below) {
                GMIDlet.drawFrame(3, centerX + (above ? -arrowWidth : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 1);
            }

            if (above) {
                GMIDlet.drawFrame(3, centerX + (below ? 0 : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 0);
            }

            arrowY -= arrowWidth >> 1;
            if (this.hasLeftArrow) {
                GMIDlet.drawFrame(3, centerX - (arrowWidth << 1), arrowY, 2, 1, 0, 0);
            }

            if (this.hasRightArrow) {
                GMIDlet.drawFrame(3, centerX + arrowWidth + (arrowWidth >> 1), arrowY, 2, 1, 1, 0);
            }
        }

        // Rows are drawn from this origin, and the cursor code uses the resulting translation to
        // find each row's screen position.
        g.translate(this.offsetX, this.offsetY);
        int remaining = this.visibleCount;

        for (int index = this.firstVisible; index < this.items.size(); ++index) {
            MenuItem item = (MenuItem)this.items.elementAt(index);
            boolean selected = this.selectedItem != null && item == this.selectedItem && (item.type == 0 || item.type == 8 || item.type == 9 || item.type == 3);
            if (cursor != null) {
                // The cursor is drawn in absolute coordinates shifted by scrollOffset. g is moved
                // to that origin, the cursor is placed using the recorded translateY plus the
                // spacing and a quarter of the row height (plus half a font-1 row for icon rows),
                // and the previous translation is then restored exactly.
                if (selected && (this.flags & 256) == 0) {
                    int translateX = g.getTranslateX();
                    int translateY = g.getTranslateY();
                    g.translate(MainCanvas.scrollOffset - translateX, -translateY);
                    int cursorOffset = this.selectedItem.spacing + (this.selectedItem.getHeight() >> 2);
                    if (this.selectedItem.iconId != -1) {
                        cursorOffset += GMIDlet.textHeight(1) - 1 >> 1;
                    }

                    cursor.draw((this.width >> 1) - 6, translateY + cursorOffset + 2);
                    g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
                }
            }

            // For actionable types, highlight depends only on flag 2, so the selected row gets the
            // same value as the others.
            if (item.type == 0 || item.type == 8 || item.type == 3 || item.type == 9) {
                if (index == this.selectedIndex) {
                    if ((this.flags & 2) != 0) {
                        item.highlight = 1;
                    } else {
                        item.highlight = 0;
                    }
                } else if ((this.flags & 2) != 0) {
                    item.highlight = 1;
                } else {
                    item.highlight = 0;
                }
            }

            // The clip is set in absolute screen coordinates because the origin has been
            // translated.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), display.getWidth(), display.getHeight());
            item.paint(g, this.itemWidth);

            // level state markers in the level selection menus
            if (display.currentScreen == display.firstPartMenu || display.currentScreen == display.secondPartMenu) {
                int level = index;
                // Rows of secondPartMenu map to levels starting at firstPartLevels. Rows of
                // firstPartMenu map to levels starting at 0.
                if (display.currentScreen == display.secondPartMenu) {
                    level = index + MainCanvas.firstPartLevels;
                }

                // levelProgress 2 draws the upper 16x12 cell of image 18 and 0 draws the lower
                // one, maxLabelWidth plus 18 pixels left of the row origin and centered on the row
                // height; anchor 20 is TOP | LEFT. Any other value draws nothing.
                if (MainCanvas.levelProgress[level] == 2) {
                    GMIDlet.graphics.drawRegion(GMIDlet.images[18], 0, 0, 16, 12, 0, -16 - MainCanvas.maxLabelWidth - 2, item.getHeight() - 12 >> 1, 20);
                }

                if (MainCanvas.levelProgress[level] == 0) {
                    GMIDlet.graphics.drawRegion(GMIDlet.images[18], 0, 12, 16, 12, 0, -16 - MainCanvas.maxLabelWidth - 2, item.getHeight() - 12 >> 1, 20);
                }
            }

            // Advancing the origin here is what places the next row; remaining stops the loop
            // after visibleCount rows.
            g.translate(0, item.spacing + item.getHeight());
            --remaining;
            if (remaining == 0) {
                break;
            }
        }

    }

    // Splits text into lines no wider than maxWidth in the given font, breaking at spaces where possible
    public static final String[] wrapText(String text, int maxWidth, int font) {
        // Text that fits is returned as one line. Otherwise lineStart marks the current line's
        // start, wordEnd the end of the next word considered, and cut the last end known to fit;
        // words are added until a candidate line is at least maxWidth wide.
        if (GMIDlet.stringWidth(font, text) > maxWidth) {
            Vector lines = new Vector();
            int lineStart = 0;
            int wordEnd = 1;
            int cut = 1;

            while (lineStart < wordEnd) {
                // On overflow, cut is pulled back one character at a time until the line is
                // narrower than maxWidth. If another space follows, the line ends at cut and the
                // next one starts one character after it. For the final word, the line ends just
                // after the last space in it when that space lies more than one character past
                // lineStart; otherwise the word is split at cut.
                if (GMIDlet.stringWidth(font, text.substring(lineStart, wordEnd)) >= maxWidth) {
                    for (; GMIDlet.stringWidth(font, text.substring(lineStart, cut)) >= maxWidth; --cut) {
                    }

                    int nextSpace;
                    if ((nextSpace = text.indexOf(32, cut + 1)) == -1) {
                        int back = cut;

                        while (back > lineStart) {
                            --back;
                            if (text.charAt(back) == ' ') {
                                break;
                            }
                        }

                        if (back > lineStart + 1) {
                            cut = back + 1;
                        }

                        lines.addElement(text.substring(lineStart, cut));
                        lineStart = cut;
                    } else {
                        lines.addElement(text.substring(lineStart, cut));
                        lineStart = cut + 1;
                    }
                } else if (wordEnd == text.length()) {
                    lines.addElement(text.substring(lineStart, wordEnd));
                    break;
                }

                // Advances to the next space-delimited word; when no space remains, both cut and
                // wordEnd move to the end of the text.
                cut = wordEnd;
                if ((wordEnd = text.indexOf(32, wordEnd + 1)) == -1) {
                    cut = wordEnd = text.length();
                }
            }

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } else {
            return new String[]{text};
        }
    }

    /**
     * True when the window has scrolled down from the first row; paint draws a scroll arrow for
     * it.
     */
    public final boolean hasItemsAbove() {
        if (this.firstVisible > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when rows remain after the visible window.
     */
    public final boolean hasItemsBelow() {
        if (this.firstVisible + this.visibleCount < this.items.size()) {
            return true;
        }
        return false;
    }

    /**
     * Repaints the shared display every 100 ms for as long as renderThread is non-null; the check
     * after sleeping exits without a final repaint once a paint has cleared it.
     */
    public final void run() {
        while (renderThread != null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            if (renderThread == null) {
                return;
            }

            display.repaint();
        }

    }
}
