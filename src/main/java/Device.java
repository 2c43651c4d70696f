/*
 * Runs the game's frame loop on a 240×320 off-screen image and holds the shared input, sound and
 * save state that other classes read through static members. run calls begin once, then calls
 * frame about every 66 ms until exitGame clears running. Each frame lets GameScreen change state,
 * latches the key pressed since the last frame into currentKey, has the game draw into the buffer
 * and copies the buffer to the display. Key callbacks only set fields, which the next frame reads.
 * The save is one 1024-byte record in the "save" record store: reset loads it, the read and write
 * methods edit the copy in memory, and save writes it back.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Device extends Canvas implements Runnable {
    static Graphics screen;
    static Font font;
    /**
     * 268435455 marks "no key". currentKey holds the key pressed since the previous frame, and
     * only for that one frame.
     */
    static int currentKey = 268435455;
    /**
     * Stays set from a press until that same key is released, so callers can tell that a key is
     * being held down.
     */
    static int heldKey = 268435455;
    static long lastKeyTime;
    /**
     * The digits of recent key presses, four bits each, with the newest digit in the lowest four
     * bits.
     */
    static int combo;
    /**
     * The requested music level. musicVolume is the level the current music was started at, and
     * frame restarts the music when the two differ.
     */
    static int volume;
    private static int pressedKey = 268435455;
    /**
     * The in-memory copy of the save record, addressed by byte offset.
     */
    private static byte[] record = new byte[1024];
    private static final Random random = new Random();
    private static GameMidlet midlet;
    private static Action music;
    private static int musicVolume;
    private static boolean running;
    private final Image buffer;
    final GameScreen game;

    public Device(final GameMidlet midlet) {
        Device.midlet = midlet;
        this.setFullScreenMode(true);
        // All drawing goes to this image through screen, and paint only copies it to the display.
        this.buffer = Image.createImage(240, 320);
        Device.screen = this.buffer.getGraphics();
        Device.font = Device.screen.getFont();
        this.game = new GameScreen(this);
    }

    public final void run() {
        this.begin();
        while (Device.running) {
            final long start = System.currentTimeMillis();
            this.frame();
            // The frame budget is 66 ms. A frame that took 20 ms sleeps 46 ms, and one that took
            // 80 ms gives -14, so the next frame starts at once.
            final long rest = 66 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                }
                catch (final InterruptedException ignored) {
                }
            }
        }
    }

    final void begin() {
        this.game.init();
        this.game.initActions();
        // The requested state takes effect at the next changeState, so begin must run before the
        // first frame.
        GameScreen.requestState(7);
        Device.running = true;
    }

    final void frame() {
        this.game.changeState();
        // Copying and then clearing means a press between two frames is seen by exactly one frame.
        // If several keys are pressed in that gap, only the last one is kept.
        Device.currentKey = Device.pressedKey;
        Device.pressedKey = 268435455;
        // Because music is the same action, setAction does not stop it first. It plays it again at
        // the new volume.
        if (Device.musicVolume != Device.volume) {
            setAction(Device.music);
        }
        this.game.paint(Device.screen);
        this.repaint();
        // Waits until the pending paint has run, so the next frame does not draw into the buffer
        // while it is still being copied.
        this.serviceRepaints();
    }

    protected final void paint(final Graphics graphics) {
        // Anchor 20 is TOP|LEFT, so the buffer covers the screen from its top-left corner.
        graphics.drawImage(this.buffer, 0, 0, 20);
    }

    protected final void keyPressed(final int key) {
        Device.pressedKey = key;
        Device.heldKey = key;
        // the key's digit: numeric keys their own, arrows and fire as on the keypad
        int digit = 0;
        if (key >= 48 && key <= 57) {
            digit = key - 48;
        }
        else if (key >= -5 && key <= -1) {
            // -1 to -5 give '2', '8', '4', '6' and '5'. For example, -3 picks index 2, which is
            // '4', so digit is 4. Any other key leaves digit at 0.
            digit = "28465".charAt(-key - 1) - 48;
        }
        final long now = System.currentTimeMillis();
        // A gap of more than 300 ms starts a new combo. Pressing -3 and then -4 in quick
        // succession gives 0x46. Bits shifted past 32 are lost, so only the last eight digits are
        // kept.
        if (now - Device.lastKeyTime > 300) {
            Device.combo = 0;
        }
        Device.lastKeyTime = now;
        Device.combo = Device.combo << 4 | digit;
    }

    protected final void keyReleased(final int key) {
        // Releasing an older key after a newer one was pressed leaves the newer hold in place.
        if (Device.heldKey == key) {
            Device.heldKey = 268435455;
        }
    }

    protected final void hideNotify() {
        if (GameScreen.state == 16) {
            GameScreen.requestState(6);
        }
    }

    static void clearKeys() {
        Device.currentKey = 268435455;
        Device.heldKey = 268435455;
        Device.pressedKey = 268435455;
    }

    static void exitGame() {
        Device.running = false;
        // GameMidlet.destroyApp stops the music through setAction(null) before the MIDlet reports
        // itself destroyed.
        Device.midlet.destroyApp(true);
        Device.midlet.notifyDestroyed();
    }

    static void reset() {
        // Starting from a zeroed array means a missing record, or a failure part way through,
        // leaves the rest as zeros.
        Device.record = new byte[1024];
        try {
            final RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                final byte[] saved = store.getRecord(1);
                // Copies at most 1024 bytes, so a longer stored record is cut short.
                System.arraycopy(saved, 0, Device.record, 0, Math.min(saved.length, 1024));
            }
            store.closeRecordStore();
        }
        catch (final Exception ignored) {
        }
    }

    static void save() {
        try {
            final RecordStore store = RecordStore.openRecordStore("save", true);
            // Overwrites record 1 once it exists. Otherwise addRecord creates the first record.
            // Failures are dropped without any notice.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, Device.record, 0, 1024);
            }
            else {
                store.addRecord(Device.record, 0, 1024);
            }
            store.closeRecordStore();
        }
        catch (final Exception ignored) {
        }
    }

    static byte readByte(final int address) {
        return Device.record[address];
    }

    static void writeByte(final byte value, final int address) {
        Device.record[address] = value;
    }

    // four bytes, lowest first
    static int readValue(final int base, final int index) {
        // Entries are four bytes wide, so readValue(916, 3) reads bytes 928 to 931.
        final int address = base + 4 * index;
        // Bytes 0x2C, 0x01, 0, 0 give 300. The top byte is not masked, because its sign bits are
        // shifted out past bit 31.
        return (Device.record[address] & 0xFF) | (Device.record[address + 1] & 0xFF) << 8 | (Device.record[address + 2] & 0xFF) << 16 | Device.record[address + 3] << 24;
    }

    static void writeValue(final int value, final int base, final int index) {
        final int address = base + 4 * index;
        for (int i = 0; i < 4; ++i) {
            // The byte cast keeps the low eight bits of each shifted value.
            Device.record[address + i] = (byte) (value >> 8 * i);
        }
    }

    static void setAction(final Action action) {
        // Stops the previous music only when the new action is a different one.
        if (Device.music != null && Device.music != action) {
            Device.music.play(false, 0);
        }
        Device.music = action;
        Device.musicVolume = Device.volume;
        if (action != null) {
            action.play(true, Device.volume);
        }
    }

    static void pushAction(final Action action) {
        // Sound effects play only while soundFlag is 0, and always at level 100.
        if (GameScreen.soundFlag == 0) {
            action.play(false, 100);
        }
    }

    static int clamp(final int value, final int min, final int max) {
        return (value < min) ? min : ((value > max) ? max : value);
    }

    static int randomInt(final int min, final int max) {
        // Both ends are included, so (3, 5) gives 3, 4 or 5. If max is below min, the bound is not
        // positive and nextInt throws.
        return min + Device.random.nextInt(max - min + 1);
    }

    // one step toward the start of the list
    static int stepBack(final int index, final int count, final boolean wrap) {
        if (index > 0) {
            return index - 1;
        }
        // With count 5, stepBack(0, 5, true) gives 4 and stepBack(0, 5, false) stays at 0.
        return wrap ? (count - 1) : 0;
    }

    // one step toward the end of the list
    static int stepForward(final int index, final int count, final boolean wrap) {
        if (index < count - 1) {
            return index + 1;
        }
        // With count 5, stepForward(4, 5, true) gives 0 and stepForward(4, 5, false) stays at 4.
        return wrap ? 0 : (count - 1);
    }

    static void setBackground(final int color) {
        Device.screen.setColor(color);
        Device.screen.fillRect(0, 0, 240, 320);
    }

    static void drawRegion(final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        // Transform 0 draws the region unchanged, and anchor 20 places its top-left corner at x,
        // y.
        Device.screen.drawRegion(image, srcX, srcY, width, height, 0, x, y, 20);
    }

    static void drawSprite(final Image image, final int x, final int y, final int anchor) {
        Device.screen.drawImage(image, x, y, anchor);
    }

    static void drawSpriteFlipped(final Image image, final int x, final int y, final int anchor) {
        // 1: the image mirrored top to bottom
        Device.screen.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y, anchor);
    }

    static void drawTransformed(final Image image, final int x, final int y, final int transform) {
        Device.screen.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
    }
}
