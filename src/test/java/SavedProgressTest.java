import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saved progress: language, options and level progress come back from record store "op". */
public class SavedProgressTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void languageOptionsAndProgressComeBack() throws Exception {
        GameHarness game = GameHarness.start();
        final byte defaults = GMIDlet.options;
        final byte[] progress = MainCanvas.levelProgress.clone();
        game.role(10); // second language
        game.role(12); // back: saved, main menu
        game.type("#865625255*"); // opens every level
        game.role(8);
        game.role(3); // Settings
        game.role(9);
        game.role(9); // sound Off
        game.role(8);
        game.role(10); // next speed
        game.role(12); // back saves
        final int speed = GMIDlet.getOption(96);
        assertEquals(0, GMIDlet.getOption(3));
        assertEquals((((defaults & 96) >> 5) + 1) % 3, speed);

        game = GameHarness.restart();
        assertSame(game.canvas.mainMenu, game.screen());
        assertEquals(1, MainCanvas.languageIndex);
        assertEquals(0, GMIDlet.getOption(3));
        assertEquals(speed, GMIDlet.getOption(96));
        final byte[] all = new byte[progress.length];
        Arrays.fill(all, (byte) 2);
        assertArrayEquals(all, MainCanvas.levelProgress);

        // record 1 unreadable: defaults, the store is deleted and the language menu comes first
        GameHarness.damageSave();
        game = GameHarness.restart();
        assertNotSame(game.canvas.mainMenu, game.screen());
        assertEquals(0, MainCanvas.languageIndex);
        assertEquals(defaults, GMIDlet.options);
        assertArrayEquals(progress, MainCanvas.levelProgress);
        final String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("op"));
    }
}
