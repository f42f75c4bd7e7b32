import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GMIDlet the way MicroEmulator's Headless main does (java.awt.headless, --rms memory,
 * --appclassloader system, the descriptor for MIDlet-Version), in this JVM, and drives the canvas
 * as the host does. start() begins with an empty record store, restart() keeps the last one.
 */
public final class GameHarness {
    private static RecordStoreManager store;
    private static Common emulator;
    private static boolean started;
    public final MainCanvas canvas;

    private GameHarness(final MainCanvas canvas) {
        this.canvas = canvas;
    }

    /** A first start: empty record store; returns once the first menu is shown. */
    public static GameHarness start() throws Exception {
        return launch(false);
    }

    /** Quits the running game and starts again with the same record store. */
    public static GameHarness restart() throws Exception {
        return launch(true);
    }

    private static GameHarness launch(final boolean keepStore) throws Exception {
        stop();
        System.setProperty("java.awt.headless", "true");
        // Static state survives the last start in this JVM; a phone starts with it fresh.
        MainCanvas.runState = 1;
        MainCanvas.game = null;
        MainCanvas.currentLevel = 0;
        MainCanvas.languageIndex = 0;
        MainCanvas.scrollOffset = 0;
        MainCanvas.maxLabelWidth = 0;
        MainCanvas.animFrame = 0;
        GMIDlet.soundPlayers = new Player[2];
        GMIDlet.music = -1;
        ListMenu.lastMenu = null;
        ListMenu.renderThread = null;
        MenuItem.lastItem = null;
        if (started) { // LevelScreen's class initialiser needs the images, so only once it ran
            LevelScreen.instance = null;
            LevelScreen.busy = false;
            LevelScreen.slotIndex = -1;
            LevelScreen.dialogAnim = 0;
            LevelScreen.animPhase = 0;
            LevelScreen.moveSpeed = 4;
            final Field cameraSpeed = LevelScreen.class.getDeclaredField("cameraSpeed");
            cameraSpeed.setAccessible(true);
            cameraSpeed.setInt(null, 8);
        }
        final Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/jad/game.jad", "GMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (keepStore) {
            emulator.setRecordStoreManager(store);
        } else {
            store = emulator.getRecordStoreManager();
        }
        emulator.initMIDlet(true);
        waitFor("the canvas", 5000, () -> MainCanvas.midlet != null && current() != null);
        final GameHarness game = new GameHarness(current());
        waitFor("the first menu", 20000, () -> MainCanvas.runState == 3 && game.canvas.currentScreen != null);
        started = true;
        sleep(300);
        return game;
    }

    /** The canvas the running MIDlet shows. */
    public static MainCanvas current() {
        final GMIDlet midlet = MainCanvas.midlet;
        try {
            final Object current = Display.getDisplay(midlet).getCurrent();
            return current instanceof MainCanvas ? (MainCanvas) current : null;
        } catch (final RuntimeException e) { // no midlet, or the emulator not ready for it yet
            return null;
        }
    }

    /** Ends the running game (as Exit does) and waits for its thread. */
    public static void stop() throws Exception {
        final Thread thread = MainCanvas.gameThread;
        if (MainCanvas.midlet != null && MainCanvas.runState != -1) {
            final MainCanvas canvas = ListMenu.display;
            if (canvas != null) {
                canvas.showNotify(); // a hidden canvas holds the game thread in handleResume
            }
            MainCanvas.midlet.quit();
        }
        // runState 4 (a level loading) is followed by runState = 5, so repeat until the thread ends
        for (int i = 0; i < 100 && thread != null && thread.isAlive(); ++i) {
            MainCanvas.runState = -1;
            thread.join(100);
        }
        if (MainCanvas.midlet != null) {
            sleep(200); // the emulator hides the old canvas (hideNotify stops the sound) as its launcher shows
        }
        MainCanvas.midlet = null;
        ListMenu.display = null;
    }

    /** Writes record store "op" so that it exists but its record 1 cannot be read; call before restart(). */
    public static void damageSave() throws Exception {
        try {
            RecordStore.deleteRecordStore("op");
        } catch (final Exception e) {
        }
        final RecordStore rs = RecordStore.openRecordStore("op", true);
        rs.deleteRecord(rs.addRecord(new byte[] {0}, 0, 1));
        rs.closeRecordStore();
    }

    /** Presses and releases a key, then gives the game thread time to take it. */
    public void press(final int keyCode) {
        this.canvas.keyPressed(keyCode);
        this.canvas.keyReleased(keyCode);
        for (int i = 0; i < 50 && this.canvas.pendingKey != 0; ++i) {
            sleep(20);
        }
        sleep(250);
    }

    /** Presses each key in turn. */
    public void press(final int... keyCodes) {
        for (int i = 0; i < keyCodes.length; ++i) {
            this.press(keyCodes[i]);
        }
    }

    /** Types keys faster than the game thread takes them (a key sequence such as #57*): only the last reaches the menu. */
    public void type(final String keys) {
        for (int i = 0; i < keys.length(); ++i) {
            this.canvas.keyPressed(keys.charAt(i));
            this.canvas.keyReleased(keys.charAt(i));
        }
        this.press(new int[0]);
        sleep(250);
    }

    /** Presses the key with the given role in GMIDlet.keyCodes (7 up, 8 down, 9 left, 10 right, 3 select, 12 back...). */
    public void role(final int role) {
        this.press(GMIDlet.keyCodes[role]);
    }

    /** The screen shown, null while playing. */
    public ListMenu screen() {
        return this.canvas.screenState == 1 ? null : this.canvas.currentScreen;
    }

    public static void waitFor(final String what, final long millis, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
