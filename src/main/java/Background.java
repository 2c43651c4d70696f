/*
 * Holds each actor frame as encoded image bytes and decodes a frame into an Image only the first
 * time frame asks for it, caching it in sprites by index. load must run before frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// The actors' frames: the table of packed images, and those decoded so far.
public final class Background {
    final Hashtable sprites = new Hashtable();
    private byte[][] frames;

    public final void load(final DataInputStream stream) {
        try {
            // The layout is a short frame count, then for each frame a short length followed by
            // that many bytes; MakeData.frames writes this layout.
            this.frames = new byte[stream.readShort()][];
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = new byte[stream.readShort()];
                stream.readFully(this.frames[i]);
            }
        }
        catch (final IOException ignored) {
        }
    }

    final Image frame(final int index) {
        final Integer key = new Integer(index);
        Image image = (Image) this.sprites.get(key);
        if (image == null) {
            // A frame is decoded once; later calls for the same index return the cached Image.
            image = Image.createImage(this.frames[index], 0, this.frames[index].length);
            this.sprites.put(key, image);
        }
        return image;
    }
}
