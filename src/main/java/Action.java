/*
 * Plays one numbered sound through a single MMAPI Player that is reused across calls. Each call
 * stops the player. When the level is above zero, it then sets the loop count and volume, rewinds
 * and starts again.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Action {
    private final int sound;
    private Player player;

    public Action(final int sound) {
        this.sound = sound;
    }

    // level 0 stops it; a missing sound or a silent device is no error
    final void play(final boolean loop, final int level) {
        try {
            if (this.player == null) {
                if (level <= 0) {
                    return;
                }
                // The player is built only on the first call with a positive level, from the
                // resource named after the sound number; for example, sound 7 reads /7.wav. It is
                // realized here once, not on every play.
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + this.sound + ".wav"), "audio/x-wav");
                this.player.realize();
            }
            // Stopping first means a new play never overlaps the one already running, and a level
            // of 0 or less stops it without starting again.
            this.player.stop();
            if (level <= 0) {
                return;
            }
            // A loop count of -1 repeats without end; 1 plays the sound once.
            this.player.setLoopCount(loop ? -1 : 1);
            final VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
            // Rewinding makes each play start from the beginning rather than from where the
            // stopped play left off.
            this.player.setMediaTime(0);
            this.player.start();
        }
        catch (final Exception ignored) {
        }
    }
}
