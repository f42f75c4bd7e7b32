/*
 * Reads a record whose header is a type byte and a count of bytes to skip, then lets Animation
 * read the rest; convertCode remaps small codes.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class StreamRecord extends Animation {
    public StreamRecord peer;

    public final void readData(DataInputStream stream) throws IOException {
        this.type = stream.readByte();
        short skip = stream.readShort();

        // The skipped bytes are discarded; a negative count skips nothing.
        while (--skip >= 0) {
            stream.readByte();
        }

        super.readData(stream);
    }

    public final void update() {
        super.update();
    }

    /**
     * Maps 0 to 1, 1 and 3 to 2, and 2 or any other code to 0.
     */
    public static final int convertCode(int code) {
        int result = 0;
        switch (code) {
            case 1:
                result = 2;
                break;

            case 0:
                result = 1;
                break;

            case 3:
                result = 2;
                break;

            case 2:
            default:
                result = 0;
                break;
        }

        return result;
    }
}
