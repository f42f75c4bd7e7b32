/*
 * Checks the start sequence: the splash, the loading scene, then the language menu on a first
 * start, or the main menu once a save exists. A watcher thread polls the canvas's screenState
 * every 2 ms while the game starts. It stops when state 2 appears or after 30 s, and the test then
 * asserts the recorded order and the timing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Start: splash for 2 s, the loading scene, then the language menu (first start) or the main menu. */
public class StartTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void splashLoadingThenLanguageMenuThenMainMenuWithASave() throws Exception {
        GameHarness.stop();
        final Vector<Integer> states = new Vector<Integer>();
        // A one-element array lets the lambda store the time; it stays 0 until state 2 is seen,
        // which also keeps the loop running.
        final long[] menuAt = new long[1];
        final Thread watch = new Thread(() -> {
            final long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end && menuAt[0] == 0) {
                final MainCanvas c = ListMenu.display; // the canvas, set once the splash is read
                // Only changes are recorded, so a state held across many polls is added once,
                // giving [-3, -1, 2].
                if (c != null && (states.isEmpty() || states.lastElement() != c.screenState)) {
                    states.add(c.screenState);
                    if (c.screenState == 2) {
                        menuAt[0] = System.currentTimeMillis();
                    }
                }
                // A state that lasts less than about one poll could be skipped and missing from
                // the list.
                GameHarness.sleep(2);
            }
        });
        watch.start();
        final long startedAt = System.currentTimeMillis();
        final GameHarness game = GameHarness.start();
        watch.join();
        assertEquals("splash, loading, menu", "[-3, -1, 2]", states.toString());
        // Timed from just before start, so this also counts any start-up delay before the splash
        // appears.
        assertTrue("splash at least 2 s", menuAt[0] - startedAt >= 2000);
        assertEquals(2, MainCanvas.languageCount);
        assertEquals("the descriptor's version", "1.0.0", MainCanvas.midlet.getAppProperty("MIDlet-Version"));
        final ListMenu languageMenu = game.screen();
        assertNotSame(game.canvas.mainMenu, languageMenu);
        assertSame("its back item leads to the main menu", game.canvas.mainMenu, languageMenu.defaultItem.data);
        assertEquals(2, languageMenu.selectedItem.textIds.length);

        // Going back from the language menu saves, so the restart below finds the save and skips
        // that menu.
        game.role(12);
        assertSame(game.canvas.mainMenu, game.screen());
        final GameHarness again = GameHarness.restart();
        assertSame("a saved start skips the language menu", again.canvas.mainMenu, again.screen());
    }
}
