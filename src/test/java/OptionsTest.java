import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The settings: sound (bits 0-1) and speed (bits 5-6) share GMIDlet.options and are saved with the record. */
public class OptionsTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void maskFieldsStayApart() {
        GMIDlet.options = (byte) 0x9C; // other bits set, volume 0, speed 0
        GMIDlet.setOption(96, 2);
        GMIDlet.setOption(3, 3);
        assertEquals((byte) 0xDF, GMIDlet.options);
        assertEquals(2, GMIDlet.getOption(96));
        assertEquals(3, GMIDlet.getOption(3));
        GMIDlet.setOption(3, 0);
        GMIDlet.setOption(96, 5); // only the mask's bits take the value
        assertEquals((byte) 0xBC, GMIDlet.options);
        assertEquals(1, GMIDlet.getOption(96));
        assertEquals(0, GMIDlet.getOption(3));
    }

    @Test
    public void settingsChangeTheOptionsAndBackSavesThem() throws Exception {
        final GameHarness game = GameHarness.start();
        game.role(12); // main menu
        game.role(8);
        game.role(3); // Settings
        final int speed = GMIDlet.getOption(96);
        game.role(10); // sound one step up
        game.role(8);
        game.role(9); // speed one step down
        assertEquals(3, GMIDlet.getOption(3));
        assertEquals((speed + 2) % 3, GMIDlet.getOption(96));
        assertEquals(new int[] {2, 4, 8}[GMIDlet.getOption(96)], LevelScreen.moveSpeed);
        game.role(12); // back saves
        assertEquals(game.canvas.mainMenu, game.screen());
        final RecordStore store = RecordStore.openRecordStore("op", false);
        assertEquals(GMIDlet.options, store.getRecord(1)[1]);
        store.closeRecordStore();
    }
}
