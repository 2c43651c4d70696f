import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private Device device;

    protected final void startApp() {
        if (this.device == null) {
            this.device = new Device(this);
            new Thread(this.device).start();
        }
        Display.getDisplay(this).setCurrent(this.device);
    }

    // the emulator pauses a MIDlet whose window is hidden, where a phone tells the canvas
    protected final void pauseApp() {
        this.device.hideNotify();
    }

    public void destroyApp(final boolean unconditional) {
        Device.setAction(null);
    }
}
