/*
 * Drives visibility and lifecycle calls on a running game, as the host would, and checks what the
 * game thread does. Hidden in a menu, the game takes no key until shown again, and the key is kept
 * rather than dropped. Hidden during play, it stays in play state until shown and then opens the
 * pause menu with no sound playing. A host pauseApp stops the first-start tune, and startApp
 * brings the same canvas back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Interruption: hidden in a menu the game waits until shown; hidden in play it pauses. */
public class InterruptionTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void menuWaitsUntilShown() throws Exception {
        final GameHarness game = GameHarness.start();
        game.role(12); // main menu
        final ListMenu menu = game.screen();
        // Taken before hiding, so a step made while hidden would show as a changed index.
        final int selected = menu.selectedIndex;
        game.canvas.hideNotify();
        GameHarness.sleep(300);
        // keyPressed is called alone, not through press(), because press() would wait for the key
        // to be taken.
        game.canvas.keyPressed(GMIDlet.keyCodes[8]);
        GameHarness.sleep(500);
        assertEquals("no key taken while hidden", selected, menu.selectedIndex);
        assertNull(GMIDlet.soundPlayers[0]);
        game.canvas.showNotify();
        // Only after showNotify does the pending key move the selection.
        GameHarness.waitFor("the key", 2000, () -> menu.selectedIndex != selected);
    }

    @Test
    public void hiddenDuringPlayPausesToThePauseMenu() throws Exception {
        final GameHarness game = GameHarness.start();
        game.role(12); // main menu
        game.role(3); // Levels
        game.role(3); // the first list
        game.role(3); // its first level
        GameHarness.waitFor("play", 20000, () -> game.canvas.screenState == 1 && MainCanvas.runState == 5);
        game.canvas.hideNotify();
        GameHarness.sleep(500);
        // While hidden during play, the game thread stays in runState 5 until showNotify.
        assertEquals("still waiting", 5, MainCanvas.runState);
        game.canvas.showNotify();
        GameHarness.waitFor("the pause menu", 3000, () -> MainCanvas.runState == 3);
        GameHarness.sleep(200);
        assertSame(game.canvas.pauseMenu, game.screen());
        assertNull(GMIDlet.soundPlayers[0]);
        game.press(GMIDlet.keyCodes[3]); // Play resumes
        GameHarness.waitFor("play again", 3000, () -> game.canvas.screenState == 1 && MainCanvas.runState == 5);
    }

    @Test
    public void hostPauseStopsTheSoundAndStartAppShowsTheCanvasAgain() throws Exception {
        SoundTest.Audio.on = true;
        try {
            final GameHarness game = GameHarness.start();
            assertNotNull("the first-start tune", GMIDlet.soundPlayers[0]);
            final MIDletAccess host = MIDletBridge.getMIDletAccess(MainCanvas.midlet);
            host.pauseApp();
            assertNull(GMIDlet.soundPlayers[0]);
            // A Form made current stands in for another application; current() then returns null
            // because it is no MainCanvas.
            Display.getDisplay(MainCanvas.midlet).setCurrent(new Form("another application"));
            GameHarness.waitFor("the other screen", 2000, () -> GameHarness.current() == null);
            host.startApp();
            GameHarness.waitFor("the same canvas", 2000, () -> GameHarness.current() == game.canvas);
            game.role(12);
            assertSame(game.canvas.mainMenu, game.screen());
        } finally {
            // Reset in finally so later tests run without audio even if an assert failed.
            SoundTest.Audio.on = false;
        }
    }
}
