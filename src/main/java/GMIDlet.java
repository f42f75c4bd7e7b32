import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * SKELETON - to be filled in.
 */
public class GMIDlet extends MIDlet {
    public static Graphics graphics;
    public static Image[] images;
    public static byte[] keyCodes = new byte[13];
    public static byte saveFlag;
    public static Object[] dialogs = new Object[2];

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void quit() {
    }

    public static final Image loadImage(DataInputStream stream, int index) throws IOException {
        return null;
    }

    public static final void initConfig(byte imageCount, byte talkCode, byte examineCode) {
    }

    public static final void loadTables(DataInputStream stream) throws IOException {
    }

    public static final void readFooter(DataInputStream stream) throws IOException {
    }

    public static final String[] readStrings(DataInputStream stream) throws IOException {
        return null;
    }

    public static final void loadFont(DataInputStream stream) throws IOException {
    }

    public static final void drawString(int font, String text, int x, int y, int anchor) {
    }

    public static final int stringWidth(int font, String text) {
        return 0;
    }

    public static final int textHeight(int font) {
        return 0;
    }

    public static final void drawImage(int index, int x, int y, int anchor) {
    }

    public static final int imageWidth(int index) {
        return 0;
    }

    public static final int imageHeight(int index) {
        return 0;
    }

    public static final void drawAnchored(Image image, int x, int y, int anchor) {
    }

    public static final void drawFrame(int index, int x, int y, int cols, int rows, int col, int row) {
    }

    public static final int getOption(int mask) {
        return 0;
    }

    public static final void setOption(int mask, int value) {
    }

    public static final void showPage(int n) {
    }

    public static final void playSound(int n) {
    }

    public static final void stopSound() {
    }
}
