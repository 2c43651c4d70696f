import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet that MicroEmulator starts for the tests: it only makes the emulator's runtime (display,
// record stores) ready. Each test then joins Device and GameScreen as GameMidlet does, and plays frames.
public class Host extends MIDlet {
    /**
     * The emulator is started once per JVM. Later start() calls reuse it.
     */
    private static boolean booted;

    // a new game on a blank save, at its first screen
    static Device start() {
        return Host.start(new GameMidlet());
    }

    static Device start(final GameMidlet midlet) {
        if (!Host.booted) {
            Host.booted = true;
            org.microemu.app.Headless.main(new String[] {"Host"});
        }
        try {
            // Each test starts without a save. A missing store throws, and that is ignored.
            RecordStore.deleteRecordStore("save");
        }
        catch (final Exception ignored) {
        }
        // Static state outlives a test within one JVM, so it is reset here. lastKeyTime 0 means
        // the first press never joins an earlier combo.
        OperatorBilling.setPaid(false);
        Popup.pendingCount = 0;
        GameScreen.mode = 0;
        GameScreen.soundFlag = 0;
        Device.volume = 0;
        Device.lastKeyTime = 0;
        final Device device = new Device(midlet);
        // begin() rather than run(): the test drives every frame itself, with no thread or sleep.
        device.begin();
        device.frame();
        return device;
    }

    static void press(final Device device, final int key) {
        // The press is seen for exactly one frame and released before the next, so heldKey is
        // cleared again.
        device.keyPressed(key);
        device.frame();
        device.keyReleased(key);
    }

    static void frames(final Device device, final int count) {
        for (int i = 0; i < count; ++i) {
            device.frame();
        }
    }

    // plays frames, paging speeches with Enter, until the state comes
    static void until(final Device device, final int state) {
        // Capped at 2000 frames, so a state that never comes fails the assert instead of hanging.
        // In state 22, Enter goes in every fourth round.
        for (int i = 0; i < 2000 && GameScreen.state != state; ++i) {
            if (GameScreen.state == 22 && i % 4 == 0) {
                Host.press(device, -5);
            }
            else {
                device.frame();
            }
        }
        org.junit.Assert.assertEquals(state, GameScreen.state);
    }

    // beats every enemy as it comes and pages the speeches, until the mission ends
    static void finish(final Device device) {
        // Each round clears the enemies and presses Enter once. It is capped at 300 rounds.
        for (int i = 0; i < 300 && GameScreen.state != 21; ++i) {
            device.game.world.clearEnemies();
            Host.press(device, -5);
        }
        org.junit.Assert.assertEquals(21, GameScreen.state);
    }

    // the main menu, its bars all in
    static Device menu(final GameMidlet midlet) {
        final Device device = Host.start(midlet);
        Host.press(device, -5);
        Host.press(device, -5);
        Host.frames(device, 16);
        return device;
    }

    // the first mission of the first chapter, its opening speech over
    static Device play() {
        final Device device = Host.start();
        device.game.world.startLevel(1);
        Host.until(device, 16);
        return device;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
