/*
 * Starts the game, backs out of the first menu to the main menu, moves down to Exit and selects
 * it. It then checks that the game thread ended, that runState is -1 and that the emulator no
 * longer holds this MIDlet as current. @After stops the harness whether or not the test passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit: the Exit item ends the run loop and the MIDlet is destroyed. */
public class ExitTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void exitItemEndsTheRunLoopAndDestroysTheMidlet() throws Exception {
        final GameHarness game = GameHarness.start();
        // Kept before Exit so the final check compares against the MIDlet this run started.
        final GMIDlet midlet = MainCanvas.midlet;
        game.role(12); // main menu
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        game.role(8);
        game.role(8);
        game.role(8);
        game.role(8); // Levels, Settings, Help, About, Exit
        game.role(3);
        // A bounded join, so a thread that never ends fails the next assert rather than hanging
        // the test.
        MainCanvas.gameThread.join(3000);
        assertFalse(MainCanvas.gameThread.isAlive());
        assertEquals(-1, MainCanvas.runState);
        assertNotSame("the emulator went back to its launcher", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
