/*
 * Checks that music follows the screens and that Sound Off starts nothing, using a fake sound card
 * instead of real audio. Audio lists one mixer only while `on` is set, and its proxy mixers hand
 * out proxy clips, counting each one in `clips`. soundCard turns the card on before each test, and
 * stop turns it off after the harness stops. The tests press keys through GameHarness and then
 * read GMIDlet.music and GMIDlet.soundPlayers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sound: music follows the screens (first start 6, menu 0, play 1), nothing plays when Off. */
public class SoundTest {
    /** A silent sound card for the JVM (registered in META-INF/services), present while on. */
    public static class Audio extends MixerProvider {
        /**
         * Volatile, so a change made on the test thread is seen by whichever thread asks the
         * provider for mixers.
         */
        static volatile boolean on;
        /**
         * Goes up on every getLine call, so a test can compare counts to tell whether any new line
         * was requested.
         */
        static final AtomicInteger clips = new AtomicInteger();
        static final Mixer.Info INFO = new Mixer.Info("test", "test", "silent", "1") {
        };

        public Mixer.Info[] getMixerInfo() {
            // With `on` false no mixer is listed, so nothing finds this card outside these tests.
            return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
        }

        public Mixer getMixer(final Mixer.Info info) {
            return (Mixer) fake(Mixer.class);
        }

        /**
         * Builds a proxy for the given interface that answers each call by method name; getLine
         * returns another proxy, here a Clip.
         */
        static Object fake(final Class<?> type) {
            return Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
                switch (m.getName()) {
                case "getLine":
                    clips.incrementAndGet();
                    return fake(Clip.class);
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                case "equals":
                    // isLineSupported always answers true; equals is true only when the argument
                    // is this same proxy.
                    return m.getName().equals("isLineSupported") || p == a[0];
                case "getMaxLines":
                    // -1 is AudioSystem.NOT_SPECIFIED, so no limit on the number of lines is
                    // reported.
                    return -1;
                case "toString":
                    return type.getSimpleName();
                default:
                    final Class<?> r = m.getReturnType();
                    // Primitive results need a value, because a null returned for a primitive type
                    // makes the proxy call throw.
                    if (r == boolean.class || r == int.class || r == long.class) {
                        return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : (Object) 0L;
                    }
                    return r == float.class ? (Object) 0f : null;
                }
            });
        }
    }

    @Before
    public void soundCard() {
        Audio.on = true;
    }

    @After
    public void stop() throws Exception {
        GameHarness.stop();
        Audio.on = false;
    }

    @Test
    public void musicFollowsTheScreens() throws Exception {
        GameHarness game = GameHarness.start();
        assertEquals("first start", 6, GMIDlet.music);
        assertNotNull(GMIDlet.soundPlayers[0]);
        game.role(12); // main menu
        assertEquals(0, GMIDlet.music);
        game = GameHarness.restart();
        assertEquals("a saved start", 0, GMIDlet.music);
        final GameHarness g = game;
        game.role(3); // Levels
        game.role(3);
        game.role(3); // a level
        // Play is reached when screenState is 1 and runState is 5, with up to 20 s to load the
        // level.
        GameHarness.waitFor("play", 20000, () -> g.canvas.screenState == 1 && MainCanvas.runState == 5);
        GameHarness.waitFor("the play music", 2000, () -> GMIDlet.music == 1);
        game.canvas.hideNotify();
        assertNull("hidden: silent", GMIDlet.soundPlayers[0]);
        game.canvas.showNotify();
        // After the game is shown again it opens the pause menu (runState 3), and even 300 ms
        // later no player is running.
        GameHarness.waitFor("the pause menu", 3000, () -> MainCanvas.runState == 3);
        GameHarness.sleep(300);
        assertNull(GMIDlet.soundPlayers[0]);
    }

    @Test
    public void offPlaysNothing() throws Exception {
        final GameHarness game = GameHarness.start();
        game.role(12); // main menu
        game.role(8);
        game.role(3); // Settings
        // Steps the sound setting down until it reads 0, so the loop also works when a saved
        // setting starts elsewhere.
        while (GMIDlet.getOption(3) != 0) {
            game.role(9);
        }
        assertNull(GMIDlet.soundPlayers[0]);
        final int clips = Audio.clips.get();
        game.role(8);
        game.role(12); // back to the main menu
        game.role(8);
        game.role(7);
        // After leaving Settings and pressing further keys, no new clip was requested, music is -1
        // and both players stay empty.
        assertEquals(clips, Audio.clips.get());
        assertEquals(-1, GMIDlet.music);
        assertNull(GMIDlet.soundPlayers[0]);
        assertNull(GMIDlet.soundPlayers[1]);
    }
}
