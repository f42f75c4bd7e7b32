/*
 * Drives the game from a fresh start through GameHarness key roles and checks what each menu
 * shows: the first language menu, the main menu's wrap and soft-key labels, settings, the two help
 * pages, about, the two-part level select with its locked marker, story screens, the pause menu
 * and the # ... * key sequences. saved() and exists() read the record stores the game writes. The
 * last two tests build ListMenu objects directly with list() and call handleKey without the game
 * thread, which makes each key act at once. These tests check wrapping, flag 512, text-row
 * skipping, scrolling, line splitting and option cycling. Each test starts its own game, and
 * @After stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The menus, help, about, level select, story screens, pause and key sequences through the
 * canvas's keys, and the ListMenu rules they rest on.
 */
public class MenuTest {
    /**
     * Set by open() or by the test itself; stop() works on the harness's static state, so it needs
     * no instance.
     */
    private GameHarness game;

    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    /** First start, Back out of the language menu, then main menu item n (0 Levels .. 3 About). */
    private void open(final int item) throws Exception {
        // Role 12 backs out of the language menu shown at first start, role 8 steps down from
        // Levels, and role 3 selects; for example, open(2) steps down twice and opens Help.
        this.game = GameHarness.start();
        this.game.role(12);
        for (int i = 0; i < item; ++i) {
            this.game.role(8);
        }
        this.game.role(3);
    }

    private ListMenu screen() {
        return this.game.screen();
    }

    private static String row(final ListMenu menu, final int n) {
        // The cast holds only for rows whose data is a String, such as the text rows of help,
        // about and the level pages.
        return (String) ((MenuItem) menu.items.elementAt(n)).data;
    }

    private static String label(final ListMenu menu, final String side) throws Exception {
        // The private field is named side + "Label", so side is "left" or "right".
        final Field field = ListMenu.class.getDeclaredField(side + "Label");
        field.setAccessible(true);
        return (String) field.get(menu);
    }

    private static byte[] saved() throws Exception {
        // Opens without create, so this throws if the game has not saved yet. Record 1 holds the
        // save, and the tests read its first byte as the language index.
        final RecordStore store = RecordStore.openRecordStore("op", false);
        final byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    private static boolean exists(final String name) {
        final String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check.
        for (int i = 0; names != null && i < names.length; ++i) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** From the level select (Puzzles selected): the Story list (the first part), then its row n. */
    private void pickFirstPartLevel(final int n) {
        // One step down from Puzzles reaches Story; select opens the first part, n steps down pick
        // the row, and the last select opens it.
        this.game.role(8);
        this.game.role(3);
        for (int i = 0; i < n; ++i) {
            this.game.role(8);
        }
        this.game.role(3);
    }

    private void waitForPlay() {
        // Play is screenState 1 together with runState 5; either alone may hold while a level is
        // still loading or paused.
        GameHarness.waitFor("play", 15000, () -> this.game.canvas.screenState == 1 && MainCanvas.runState == 5);
    }

    @Test
    public void languageMenuCyclesAndReloadsTextsAndLevelPages() throws Exception {
        this.game = GameHarness.start();
        final ListMenu menu = this.screen();
        final ListMenu levels = this.game.canvas.firstPartMenu;
        // Right on the language menu advances the language: 0 to 1, which is Deutsch.
        this.game.role(10);
        assertEquals(1, MainCanvas.languageIndex);
        assertEquals("Deutsch", MainCanvas.texts[12]);
        assertEquals("soft key reloaded", MainCanvas.texts[15], label(menu, "left"));
        // The level pages are built anew for the new texts, so the old object is left behind.
        assertNotSame("level pages rebuilt", levels, this.game.canvas.firstPartMenu);
        this.game.role(9);
        // From index 1, the first left gives 0 and the second wraps to the last index, which the
        // assert expects to be 1.
        this.game.role(9); // back past the first language wraps to the last
        assertEquals(1, MainCanvas.languageIndex);
        this.game.role(12);
        assertSame(this.game.canvas.mainMenu, this.screen());
        // Leaving with Back writes the language to record 1 of "op".
        assertEquals("saved", 1, saved()[0]);
    }

    @Test
    public void mainMenuSlidesInWrapsAndLabelsItsSoftKeys() throws Exception {
        this.game = GameHarness.start();
        final ListMenu main = this.game.canvas.mainMenu;
        // keyPressed alone, without press() and its sleeps, so the slide-in can be caught before
        // scrollOffset reaches 0.
        this.game.canvas.keyPressed(GMIDlet.keyCodes[12]);
        GameHarness.waitFor("main menu", 3000, () -> this.game.canvas.currentScreen == main);
        assertTrue("starts off to the right", MainCanvas.scrollOffset > 0);
        GameHarness.waitFor("slid in", 3000, () -> MainCanvas.scrollOffset == 0);
        assertEquals(5, main.items.size());
        assertEquals(MainCanvas.texts[15], label(main, "left"));
        assertNull("no back item", label(main, "right"));
        // Up from Levels, the first item, wraps to Exit, the fifth.
        this.game.role(7);
        assertSame("up wraps", this.game.canvas.exitButton, main.selectedItem);
        this.game.role(8);
        assertSame("down wraps", this.game.canvas.levelsButton, main.selectedItem);
        this.game.role(8);
        assertSame(this.game.canvas.settingsButton, main.selectedItem);
    }

    @Test
    public void settingsLanguageOptionReloadsAtOnceAndBackSaves() throws Exception {
        this.open(1);
        final ListMenu settings = this.screen();
        assertEquals("sound, speed, language", 3, settings.items.size());
        // Two steps down reach the language option, and right changes it at once, without leaving
        // the menu.
        this.game.role(8);
        this.game.role(8);
        this.game.role(10);
        assertEquals("Deutsch", MainCanvas.texts[12]);
        assertEquals(MainCanvas.texts[14], label(settings, "right"));
        this.game.role(12);
        assertSame(this.game.canvas.mainMenu, this.screen());
        assertEquals(1, saved()[0]);
    }

    @Test
    public void helpTurnsTwoPagesWithArrowsOrDigits() throws Exception {
        this.open(2);
        final ListMenu help = this.screen();
        final Vector first = help.items;
        // Each arrow flag is set only when a page lies that way: on the first page only the right
        // one.
        assertTrue(help.hasRightArrow && !help.hasLeftArrow);
        this.game.role(10);
        final Vector second = help.items;
        assertNotSame(first, second);
        assertTrue(help.hasLeftArrow && !help.hasRightArrow);
        // Digits turn pages as the arrows do: '6' forward, '4' back; at either end the same page
        // stays.
        this.game.press('6'); // no third page
        assertSame(second, help.items);
        this.game.press('4');
        assertSame(first, help.items);
        this.game.role(9); // no page before the first
        assertSame(first, help.items);
        this.game.role(12);
        assertSame(this.game.canvas.mainMenu, this.screen());
    }

    @Test
    public void aboutEndsWithTheVersionLine() throws Exception {
        this.open(3);
        final ListMenu about = this.screen();
        // The last row joins texts[25] with the version, which the harness takes from the
        // descriptor's MIDlet-Version.
        assertEquals(MainCanvas.texts[25] + ": 1.0.0", row(about, about.items.size() - 1));
        this.game.role(12);
        assertSame(this.game.canvas.mainMenu, this.screen());
    }

    @Test
    public void levelSelectHasTwoPartsMarkersAndLockedLevelsDoNothing() throws Exception {
        this.open(0);
        assertSame(this.game.canvas.levelsSelectMenu, this.screen());
        this.game.role(8);
        this.game.role(3); // Story: the first part
        final ListMenu part = this.screen();
        assertSame(this.game.canvas.firstPartMenu, part);
        assertEquals(MainCanvas.firstPartLevels, part.items.size());
        // Rows count levels from 1: row 3 is texts[28] followed by " 4".
        assertEquals(MainCanvas.texts[28] + " 4", row(part, 3));
        int widest = 0;
        for (int i = 0; i < part.items.size(); ++i) {
            widest = Math.max(widest, GMIDlet.stringWidth(1, row(part, i)));
        }
        // maxLabelWidth is the widest row width in font 1, and the marker is placed from it.
        assertEquals(widest, MainCanvas.maxLabelWidth);
        // the locked marker (images[18], lower cell) left of the widest label, on row 3
        GameHarness.waitFor("slid in", 3000, () -> MainCanvas.scrollOffset == 0);
        final MainCanvas canvas = this.game.canvas;
        final int[] got = new int[1];
        final int[] want = new int[1];
        final int rowHeight = GMIDlet.textHeight(1);
        GMIDlet.images[18].getRGB(want, 0, 1, 8, 18, 1, 1);
        for (int i = 0; i < 5 && got[0] != want[0]; ++i) { // the host may paint at the same time
            // Each try paints a fresh image and samples one pixel, so a paint by the host at the
            // same moment cannot spoil the result.
            final Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
            canvas.paint(shot.getGraphics());
            // x is 5 + offsetX - 10 - widest, just left of the widest label; y is half a row into
            // row 3 (offsetY + 3.5 row heights).
            shot.getRGB(got, 0, 1, 5 + part.offsetX - 10 - widest, part.offsetY + 3 * rowHeight + (rowHeight >> 1), 1, 1);
        }
        // Compared as hex strings so a mismatch prints readable colours.
        assertEquals(Integer.toHexString(want[0]), Integer.toHexString(got[0]));
        // Progress 0 marks Level 4 as locked.
        assertEquals(0, MainCanvas.levelProgress[3]);
        this.game.role(7); // up wraps to Level 4
        this.game.role(3);
        // Selecting a locked level changes neither the screen nor MainCanvas.game.
        assertSame("locked: nothing", part, this.screen());
        assertNull(MainCanvas.game);
        // Back to the level select, where Story is still selected; up moves to Puzzles.
        this.game.role(12);
        this.game.role(7);
        this.game.role(3); // Puzzles: the second part
        assertSame(this.game.canvas.secondPartMenu, this.screen());
        assertEquals(MainCanvas.levelCount - MainCanvas.firstPartLevels, this.screen().items.size());
        this.game.role(12);
        // Two Backs: part page to level select, then level select to main menu.
        this.game.role(12);
        assertSame(this.game.canvas.mainMenu, this.screen());
    }

    @Test
    public void storyScreensBeforeALevelAndAfterThePart() throws Exception {
        this.open(0);
        // Row 1 is Level 2, whose story record shows before the level.
        this.pickFirstPartLevel(1); // Level 2 has a story record
        final ListMenu story = this.screen();
        assertTrue("drawn as a story scene", (story.flags & 0x40) != 0);
        // Pages before the last have questionButton as owner; the last has continueButton.
        assertSame(this.game.canvas.questionButton, story.owner);
        final String page = row(story, 0);
        this.game.role(3);
        // Select turns the story page, so row 0 holds new text.
        assertFalse(page.equals(row(story, 0)));
        this.game.role(3);
        assertSame("last page leads on", this.game.canvas.continueButton, story.owner);
        this.game.role(3);
        this.waitForPlay();
        assertEquals(1, MainCanvas.currentLevel);
        // Role 0 during play opens the pause menu; three steps down reach Info, the first select
        // opens it, and the second answers yes.
        this.game.role(0);
        this.game.press(GMIDlet.keyCodes[8], GMIDlet.keyCodes[8], GMIDlet.keyCodes[8]);
        this.game.press(GMIDlet.keyCodes[3], GMIDlet.keyCodes[3]); // Info, quit
        // the last level of the first part, ended by #56*, leads to the closing story
        MainCanvas.levelProgress[3] = 1;
        // Quitting lands on the main menu with Levels selected, and the level select still has
        // Story selected.
        this.game.press(GMIDlet.keyCodes[3], GMIDlet.keyCodes[3]); // Levels, Story still selected
        // Two steps down from the remembered Level 2 reach Level 4, unlocked just above.
        this.game.press(GMIDlet.keyCodes[8], GMIDlet.keyCodes[8], GMIDlet.keyCodes[3]); // Level 2 to 4
        this.waitForPlay();
        // #56* ends the running level as completed.
        this.game.type("#56*");
        GameHarness.waitFor("closing story", 15000, () -> this.screen() != null && (this.screen().flags & 0x40) != 0);
        // Progress 2 marks the level completed.
        assertEquals(2, MainCanvas.levelProgress[3]);
        this.game.role(3);
        // Two selects pass the closing story and return to the main menu.
        this.game.role(3);
        assertSame(this.game.canvas.mainMenu, this.screen());
        // finishing Level 1 leads to the story before Level 2, in the menu loop
        this.game.press(GMIDlet.keyCodes[3], GMIDlet.keyCodes[3]);
        // Steps up until row 0 (Level 1) is selected, whatever row the page remembered.
        while (this.screen().selectedIndex != 0) {
            this.game.role(7);
        }
        this.game.role(3);
        this.waitForPlay();
        this.game.type("#56*");
        GameHarness.waitFor("story before Level 2", 15000, () -> this.screen() != null && (this.screen().flags & 0x40) != 0);
        // The story before Level 2 runs in the menu loop (runState 3), not in play.
        assertEquals(3, MainCanvas.runState);
        // Three selects: through the story pages and then Continue into Level 2.
        this.game.press(GMIDlet.keyCodes[3], GMIDlet.keyCodes[3], GMIDlet.keyCodes[3]);
        this.waitForPlay();
        assertEquals(1, MainCanvas.currentLevel);
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndQuitsAfterAsking() throws Exception {
        this.open(0);
        this.pickFirstPartLevel(0);
        this.waitForPlay();
        final ListMenu pause = this.game.canvas.pauseMenu;
        // Role 0 pauses, and role 3 on the first item (Play) resumes.
        this.game.role(0);
        assertSame(pause, this.screen());
        this.game.role(3); // Play
        this.waitForPlay();
        this.game.role(0);
        this.game.role(8);
        this.game.role(3); // Settings, without the language
        // Settings opened from the pause menu has two items: sound and speed, without language.
        assertEquals(2, this.screen().items.size());
        this.game.role(12);
        assertSame(pause, this.screen());
        this.game.role(8);
        this.game.role(8);
        this.game.role(3); // Info
        assertEquals(MainCanvas.texts[5], row(this.screen(), 0));
        // Back on the Info question means no and returns to the pause menu.
        this.game.role(12); // no: back to the pause menu
        assertSame(pause, this.screen());
        this.game.role(3);
        // Select opens Info and the second select answers yes, which ends the level and clears
        // MainCanvas.game.
        this.game.role(3); // yes: quit the level
        assertSame(this.game.canvas.mainMenu, this.screen());
        assertNull(MainCanvas.game);
    }

    @Test
    public void keySequences() throws Exception {
        this.game = GameHarness.start();
        // Leaving the language menu saves, which creates "op".
        this.game.role(12); // saves
        assertTrue(exists("op"));
        // #57* deletes "op".
        this.game.type("#57*");
        assertFalse(exists("op"));
        RecordStore.openRecordStore("op", true).closeRecordStore();
        RecordStore.openRecordStore("le", true).closeRecordStore();
        // #58* deletes both "op" and "le", which are created empty here first.
        this.game.type("#58*");
        assertFalse(exists("op") || exists("le"));
        final ListMenu levels = this.game.canvas.firstPartMenu;
        // #59* steps to the next language and rebuilds the level pages, as the language menu does.
        this.game.type("#59*");
        assertEquals("Deutsch", MainCanvas.texts[12]);
        assertNotSame(levels, this.game.canvas.firstPartMenu);
        this.game.type("#59*"); // past the last language: the first again
        assertEquals(0, MainCanvas.languageIndex);
        assertEquals("English", MainCanvas.texts[12]);
        this.game.role(3);
        this.pickFirstPartLevel(0); // level 0 opens a message from its start script
        this.waitForPlay();
        // This sequence sets each arrow counter; the assert reads the four counters joined as
        // "9999".
        this.game.type("#746636673*");
        final LevelScreen level = MainCanvas.game;
        assertEquals("9999", "" + level.upArrows + level.downArrows + level.leftArrows + level.rightArrows);
        final Field message = LevelScreen.class.getDeclaredField("messageLines");
        message.setAccessible(true);
        // messageLines is private, so it is read by reflection through get().
        GameHarness.waitFor("the start message", 15000, () -> get(message, level) != null);
        this.game.type("#56*"); // ends the level once the message is closed
        // Select is held 300 ms at a time so the game thread sees it; the loop stops once the
        // level changes or after 20 tries.
        for (int i = 0; i < 20 && MainCanvas.currentLevel == 0; ++i) {
            this.game.canvas.keyPressed(GMIDlet.keyCodes[3]);
            GameHarness.sleep(300);
            this.game.canvas.keyReleased(GMIDlet.keyCodes[3]);
        }
        assertEquals("completed", 2, MainCanvas.levelProgress[0]);
        // This sequence marks every level as completed (progress 2).
        this.game.type("#865625255*");
        for (int i = 0; i < MainCanvas.levelCount; ++i) {
            assertEquals(2, MainCanvas.levelProgress[i]);
        }
    }

    /**
     * Wraps the checked IllegalAccessException, which a BooleanSupplier lambda cannot throw.
     */
    private static Object get(final Field field, final Object on) {
        try {
            return field.get(on);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // ListMenu's rules, on lists built here ('b' a button, 't' a text row)

    private static ListMenu list(final int flags, final String rows, final int visible) {
        final ListMenu menu = new ListMenu(166, 208, -1, -1);
        menu.flags = flags;
        // With visible 5 this is 6 text heights less one pixel; the scrolling test below expects
        // rows 0 to 4 shown before any scroll.
        menu.limitHeight = (visible + 1) * GMIDlet.textHeight(1) - 1;
        for (int i = 0; i < rows.length(); ++i) {
            // 'b' makes a type 0 item and anything else a type 1 item; each row's data is "r" plus
            // its index.
            menu.addItem(new MenuItem(rows.charAt(i) == 'b' ? 0 : 1, -1, "r" + i));
        }
        // Selects the first selectable row: with "tbtb" this is row 1.
        menu.updateSelection();
        return menu;
    }

    private static void keys(final ListMenu menu, final int role, final int times) {
        for (int i = 0; i < times; ++i) {
            // handleKey acts on the list at once, with no game thread or pending key between.
            menu.handleKey(GMIDlet.keyCodes[role]);
        }
    }

    @Test
    public void wrapAroundFlag512TextRowsAndPaging() throws Exception {
        this.game = GameHarness.start();
        ListMenu menu = list(0, "bbb", 5);
        keys(menu, 7, 1);
        assertEquals("up wraps", 2, menu.selectedIndex);
        keys(menu, 8, 1);
        assertEquals("down wraps", 0, menu.selectedIndex);
        // Flag 512 turns wrapping off: up at row 0 stays, and three downs stop at row 2.
        menu = list(512, "bbb", 5);
        keys(menu, 7, 1);
        assertEquals("512: no wrap", 0, menu.selectedIndex);
        keys(menu, 8, 3);
        assertEquals(2, menu.selectedIndex);
        menu = list(0, "tbtb", 5);
        assertEquals("first selectable", 1, menu.selectedIndex);
        keys(menu, 8, 1);
        // Down from row 1 skips text row 2 and lands on row 3.
        assertEquals("text row skipped", 3, menu.selectedIndex);
        keys(menu, 7, 1);
        assertEquals("a text row right above undoes the step up", 3, menu.selectedIndex);
        menu = list(0, "bbbbbbbbbbbb", 5);
        assertTrue(menu.hasItemsBelow() && !menu.hasItemsAbove());
        // Five downs reach row 5, one past the five rows shown, so the list scrolls by one.
        keys(menu, 8, 5);
        assertEquals(5, menu.selectedIndex);
        assertTrue("scrolled by one", menu.hasItemsAbove());
        // Six ups from row 5 go 4, 3, 2, 1, 0 and then wrap to row 11, which scrolls to the end.
        keys(menu, 7, 6);
        assertEquals("wrapped to the end", 11, menu.selectedIndex);
        assertTrue(menu.hasItemsAbove() && !menu.hasItemsBelow());
        menu = list(0, "", 5);
        // The text splits at each newline into "", "a", "" and "b": four rows, with "b" last.
        menu.appendItem(2, "\na\n\nb", 0);
        assertEquals("empty lines keep a row, the text after them stays", 4, menu.items.size());
        assertEquals("b", row(menu, 3));
    }

    @Test
    public void optionsCycleBothWays() throws Exception {
        this.game = GameHarness.start();
        final ListMenu menu = list(0, "", 5);
        // One item cycles through its own strings, the other through text indices 12 and 22.
        final MenuItem values = new MenuItem(0, -1, new String[] {"a", "b", "c"});
        final MenuItem texts = new MenuItem(0, new int[] {12, 22}, null);
        menu.addItem(values);
        menu.addItem(texts);
        menu.updateSelection();
        // Left from choice 0 wraps to 2, and right from 2 wraps to 0.
        keys(menu, 9, 1);
        assertEquals("left from the first wraps", 2, values.choice);
        keys(menu, 10, 1);
        assertEquals("right past the last wraps", 0, values.choice);
        // Select steps forward like right: two presses take 0 to 2.
        keys(menu, 3, 2);
        assertEquals("select steps forward", 2, values.choice);
        // Down moves to the second item; with two choices, left from 0 wraps to 1 and right wraps
        // back to 0.
        keys(menu, 8, 1);
        keys(menu, 9, 1);
        assertEquals(1, texts.choice);
        keys(menu, 10, 1);
        assertEquals(0, texts.choice);
        // Keys act only on the selected item, so the first item keeps choice 2.
        assertEquals(2, values.choice);
    }
}
