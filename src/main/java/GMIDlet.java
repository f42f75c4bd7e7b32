import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts, and the game's shared drawing, text, option and sound helpers.
 */
public class GMIDlet extends MIDlet {
    public static Graphics graphics;
    public static Image[] images;
    public static byte[] keyCodes = new byte[13];
    /** Options: sound volume in bits 0-1 (0 Off, 1-3), speed in bits 5-6. Saved with the progress. */
    public static byte options;
    /** [0] the music player (looped by playMusic), [1] the effect player (playSound); null when silent. */
    public static Player[] soundPlayers = new Player[2];
    /** The sound number soundPlayers[0] plays, -1 none. */
    static int music = -1;
    private static String[] soundTypes;
    private static byte[][] sounds;
    private static Font[] fonts;
    private static int[] colours;
    private MainCanvas canvas;

    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
            this.canvas.runAgain();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected final void pauseApp() {
        GMIDlet.stopSound();
    }

    protected final void destroyApp(final boolean unconditional) {
        GMIDlet.stopSound();
    }

    /** Ends the run loop; MainCanvas.run then calls notifyDestroyed. */
    public final void quit() {
        GMIDlet.stopSound();
        MainCanvas.runState = -1;
    }

    /** Reads a short length and that many bytes of PNG; index >= 0 also keeps it in images. */
    public static final Image loadImage(final DataInputStream stream, final int index) throws IOException {
        final byte[] data = new byte[stream.readUnsignedShort()];
        stream.readFully(data);
        final Image image = Image.createImage(data, 0, data.length);
        if (index >= 0) {
            GMIDlet.images[index] = image;
        }
        return image;
    }

    public static final void initConfig(final byte imageCount, final byte talkCode, final byte examineCode) {
        GMIDlet.images = new Image[imageCount];
        MainCanvas.talkCode = talkCode;
        MainCanvas.examineCode = examineCode;
    }

    /** The sound table: short count, then per sound a UTF mime type, an int length and the data. */
    public static final void loadSounds(final DataInputStream stream) throws IOException {
        final int count = stream.readShort();
        GMIDlet.soundTypes = new String[count];
        GMIDlet.sounds = new byte[count][];
        for (int i = 0; i < count; ++i) {
            GMIDlet.soundTypes[i] = stream.readUTF();
            GMIDlet.sounds[i] = new byte[stream.readInt()];
            stream.readFully(GMIDlet.sounds[i]);
        }
    }

    /** The options used until a save is read. */
    public static final void readFooter(final DataInputStream stream) throws IOException {
        GMIDlet.options = stream.readByte();
    }

    public static final String[] readStrings(final DataInputStream stream) throws IOException {
        final String[] strings = new String[stream.readShort()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = stream.readUTF();
        }
        return strings;
    }

    /** Three fonts, each byte face, byte style, byte size and an RGB colour. */
    public static final void loadFont(final DataInputStream stream) throws IOException {
        GMIDlet.fonts = new Font[3];
        GMIDlet.colours = new int[3];
        for (int i = 0; i < 3; ++i) {
            GMIDlet.fonts[i] = Font.getFont(stream.readByte(), stream.readByte(), stream.readByte());
            GMIDlet.colours[i] = stream.readInt();
        }
    }

    public static final void drawString(final int font, final String text, final int x, final int y, final int anchor) {
        GMIDlet.graphics.setFont(GMIDlet.fonts[font]);
        GMIDlet.graphics.setColor(GMIDlet.colours[font]);
        GMIDlet.graphics.drawString(text, x, y, anchor);
    }

    public static final int stringWidth(final int font, final String text) {
        return GMIDlet.fonts[font].stringWidth(text);
    }

    public static final int textHeight(final int font) {
        return GMIDlet.fonts[font].getHeight();
    }

    public static final void drawImage(final int index, final int x, final int y, final int anchor) {
        GMIDlet.graphics.drawImage(GMIDlet.images[index], x, y, anchor);
    }

    public static final int imageWidth(final int index) {
        return GMIDlet.images[index].getWidth();
    }

    public static final int imageHeight(final int index) {
        return GMIDlet.images[index].getHeight();
    }

    public static final void drawAnchored(final Image image, final int x, final int y, final int anchor) {
        GMIDlet.graphics.drawImage(image, x, y, anchor);
    }

    /** Draws cell (col, row) of image index cut into cols x rows cells, its top left at (x, y). */
    public static final void drawFrame(final int index, final int x, final int y, final int cols, final int rows, final int col, final int row) {
        final Image image = GMIDlet.images[index];
        final int w = image.getWidth() / cols;
        final int h = image.getHeight() / rows;
        GMIDlet.graphics.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The options bits under mask, shifted down to the mask's lowest bit. */
    public static final int getOption(final int mask) {
        return (GMIDlet.options & mask) >> GMIDlet.lowestBit(mask);
    }

    /** Stores value in the options bits under mask; a new volume applies to the music at once. */
    public static final void setOption(final int mask, final int value) {
        GMIDlet.options = (byte) (GMIDlet.options & ~mask | value << GMIDlet.lowestBit(mask) & mask);
        if (mask == 3) {
            if (value == 0) {
                GMIDlet.stopSound();
            } else {
                GMIDlet.setVolume(GMIDlet.soundPlayers[0]);
            }
        }
    }

    /** The number of the mask's lowest set bit. */
    private static final int lowestBit(final int mask) {
        int shift = 0;
        while ((mask >> shift & 1) == 0) {
            ++shift;
        }
        return shift;
    }

    /** Loops sound n as the music, in place of the music playing; the same music keeps playing. */
    public static final void playMusic(final int n) {
        if (GMIDlet.soundPlayers[0] == null || GMIDlet.music != n) {
            GMIDlet.music = GMIDlet.play(0, n) ? n : -1;
        }
    }

    /** Plays effect n once. */
    public static final void playSound(final int n) {
        GMIDlet.play(1, n);
    }

    public static final void stopSound() {
        GMIDlet.stop(0);
        GMIDlet.stop(1);
        GMIDlet.music = -1;
    }

    /** Replaces the player in soundPlayers[slot] by one for sound n, looped for slot 0; false when silent. */
    private static final boolean play(final int slot, final int n) {
        GMIDlet.stop(slot);
        if (GMIDlet.getOption(3) == 0) {
            return false;
        }
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(GMIDlet.sounds[n]), GMIDlet.soundTypes[n]);
            player.realize();
            GMIDlet.setVolume(player);
            if (slot == 0) {
                player.setLoopCount(-1);
            }
            player.start();
            GMIDlet.soundPlayers[slot] = player;
            return true;
        } catch (final Exception e) {
            GMIDlet.soundPlayers[slot] = player;
            GMIDlet.stop(slot);
            return false;
        }
    }

    private static final void setVolume(final Player player) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(GMIDlet.getOption(3) * 100 / 3);
        } catch (final Exception e) {
        }
    }

    private static final void stop(final int slot) {
        final Player player = GMIDlet.soundPlayers[slot];
        GMIDlet.soundPlayers[slot] = null;
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (final Exception e) {
            }
        }
    }
}
