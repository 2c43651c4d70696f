/*
 * Reads a short count of UTF strings into a table and returns them by index. wrap splits one text
 * into lines that fit a pixel width, measured with the device font.
 */
import java.io.DataInputStream;
import java.io.IOException;

// A table of texts: a count, then each text.
public final class Dialogue {
    int lineCount;
    private String[] texts;

    public Dialogue(final DataInputStream stream) {
        try {
            this.lineCount = stream.readShort();
            this.texts = new String[this.lineCount];
            for (int i = 0; i < this.lineCount; ++i) {
                this.texts[i] = stream.readUTF();
            }
        }
        catch (final IOException e) {
            // After a read error the table is rebuilt empty at the count already read, so each
            // entry below lineCount is null.
            this.texts = new String[this.lineCount];
        }
    }

    public final String getText(final int index) {
        return this.texts[index];
    }

    public final void release() {
        this.texts = null;
        this.lineCount = 0;
    }

    // [0] the number of lines, [k] the characters on line k
    public static byte[] wrap(final String text, final int width, final int maxLines) {
        final byte[] layout = new byte[maxLines + 1];
        int start = 0;
        // The loop stops at the end of the text or once maxLines lines are filled; any remaining
        // text is dropped.
        while (start < text.length() && layout[0] < maxLines) {
            // Each line takes at least one character even if that character alone is wider than
            // width, so start always moves forward. For example, with 12 px characters and width
            // 200, a line holds 16.
            int end = start + 1;
            while (end < text.length() && Device.font.substringWidth(text, start, end + 1 - start) <= width) {
                ++end;
            }
            // layout[0] counts the lines and also picks the slot that receives this line's length.
            layout[++layout[0]] = (byte) (end - start);
            start = end;
        }
        return layout;
    }
}
