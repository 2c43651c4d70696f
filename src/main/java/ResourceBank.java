/*
 * Reads entries from one packed resource named by a single character. The resource holds a short
 * count, an int length per entry, and then the entries back to back. The stream stays open with a
 * cursor, so reading entries in order costs one pass. Asking for an entry behind the cursor
 * reopens the file from the start. The constructor decodes the first images entries as Images;
 * open, openStream and loadImage then read later entries.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// One packed resource: a count, the length of each entry, then the entries.
public final class ResourceBank {
    private final String name;
    private DataInputStream file;
    private int[] lengths;
    private int position;
    private Image[] images;

    public ResourceBank(final char name, final int images, final int x) {
        // A name character c opens the resource /c.
        this.name = "/" + name;
        this.images = new Image[images];
        for (int i = 0; i < images; ++i) {
            this.images[i] = this.loadImage();
        }
    }

    private byte[] read(final int index) {
        try {
            // The file is reopened when nothing is open or the wanted entry lies behind the
            // cursor, because the stream only reads forward.
            if (this.file == null || index < this.position) {
                this.close();
                this.file = new DataInputStream(this.getClass().getResourceAsStream(this.name));
                this.lengths = new int[this.file.readShort()];
                for (int i = 0; i < this.lengths.length; ++i) {
                    this.lengths[i] = this.file.readInt();
                }
                this.position = 0;
            }
            // Entries between the cursor and the wanted one are read and dropped. For example,
            // with position 2 and index 5, entries 2, 3 and 4 are skipped.
            while (this.position < index) {
                this.file.readFully(new byte[this.lengths[this.position++]]);
            }
            final byte[] data = new byte[this.lengths[index]];
            this.file.readFully(data);
            this.position = index + 1;
            return data;
        }
        catch (final IOException e) {
            // After a read error this returns null, and position keeps the value it had reached.
            return null;
        }
    }

    public final DataInputStream open(final int index) {
        return new DataInputStream(new ByteArrayInputStream(this.read(index)));
    }

    public final DataInputStream openStream() {
        // This reads the entry at the cursor, the one after the last read, so successive calls
        // walk the bank in order.
        return this.open(this.position);
    }

    public final Image loadImage() {
        final byte[] data = this.read(this.position);
        return Image.createImage(data, 0, data.length);
    }

    public final Image getImage(final int index) {
        return this.images[index];
    }

    public final int getWidth(final int index) {
        return this.images[index].getWidth();
    }

    public final void close() {
        try {
            if (this.file != null) {
                this.file.close();
            }
        }
        catch (final IOException ignored) {
        }
        this.file = null;
    }

    /**
     * Only the decoded images are dropped; the stream stays open until close.
     */
    public final void release() {
        this.images = null;
    }
}
