import javax.microedition.midlet.MIDlet;

// The MIDlet that MicroEmulator starts for the tests: it only makes the emulator's runtime (display,
// record stores) ready; each test then joins Device and GameScreen as GameMidlet does.
public class Host extends MIDlet {
    private static boolean booted;

    static void boot() {
        if (!Host.booted) {
            Host.booted = true;
            org.microemu.app.Headless.main(new String[] {"Host"});
        }
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
