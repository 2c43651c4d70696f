/*
 * Keeps one fighter or prop of a mission as sixteen int attributes that its programs read and
 * write. setDefinition builds the animation program from an ActorDefinition, and setup resets the
 * attributes and starts a program. Each tick, update either steps a running script or runs the
 * enemy chase, and advance steps the animation and applies the jump arc. hit moves one actor's
 * attack damage onto another and records it in the shared MissionLevel. loadData must fill the
 * static kinds table before any setup, and setDefinition must come before setup.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// attrs: 0 frame, 1 attack reach, 2 x, 3 y depth, 4 height, 5 rise speed, 6 facing, 7 max HP, 8 HP,
// 9 damage of the attack under way, 10 a program's counter, 14 flags (4: can be hurt)
public final class Actor {
    /**
     * One byte per actor type, filled by loadData. The value 48 marks an enemy type: such an actor
     * gets flag 16 in setup and the chase in update.
     */
    static byte[] kinds;
    private final MissionLevel level;
    private final int index;
    final int[] attrs = new int[16];
    boolean active;
    int type;
    Startup anim;
    Startup script;
    Background background;
    boolean hidden = true;
    boolean dirty;
    boolean attacking;
    boolean vulnerable;
    boolean removed;
    byte tag;

    public Actor(final MissionLevel level, final int index) {
        this.level = level;
        this.index = index;
    }

    static void loadData(final DataInputStream stream) {
        try {
            // The table is a short count followed by that many bytes. If the read fails, the table
            // is left as far as it got.
            Actor.kinds = new byte[stream.readShort()];
            stream.readFully(Actor.kinds);
        }
        catch (final IOException ignored) {
        }
    }

    final void setDefinition(final int type, final ActorDefinition definition) {
        this.type = type;
        // The animation program is rebuilt on every call, but nothing runs until setup starts one
        // of its programs.
        this.anim = this.program(definition);
    }

    private Startup program(final ActorDefinition definition) {
        final Startup program = new Startup(this.level);
        program.load(definition.opcodes, definition.operands, definition.targets, definition.starts, definition.length);
        // Programs write straight into this actor's attrs, and the player's attrs are handed to
        // the program under index 3.
        program.target = this.attrs;
        program.bind(3, this.level.player.attrs);
        return program;
    }

    final void setup(final int program, final int x, final int y, final int facing, final int hp) {
        // All sixteen slots are cleared so nothing carries over from an earlier use of this actor,
        // such as a leftover rise speed or attack damage.
        for (int i = 0; i < 16; ++i) {
            this.attrs[i] = 0;
        }
        this.attrs[2] = x;
        this.attrs[3] = y;
        this.attrs[6] = facing;
        this.attrs[7] = hp;
        this.attrs[8] = hp;
        // Enemy types start with flag 16 set; every other type starts with no flags.
        this.attrs[14] = (Actor.kinds[this.type] == 48) ? 16 : 0;
        this.active = true;
        this.dirty = true;
        this.hidden = false;
        this.removed = false;
        this.attacking = false;
        this.vulnerable = false;
        this.script = null;
        // anim must exist here, so setDefinition has to run first, and again after any deactivate.
        this.anim.start(program);
    }

    final void runScript(final int program, final ActorDefinition definition) {
        this.script = this.program(definition);
        this.script.start(program);
    }

    final int getState() {
        // Reports the animation's current program number, the same value update compares with 1
        // and 10.
        return this.anim.program;
    }

    final void deactivate() {
        this.active = false;
        this.dirty = false;
        this.attacking = false;
        this.vulnerable = false;
        // Both programs are dropped, so the actor needs setDefinition and setup before it can run
        // again.
        this.anim = null;
        this.script = null;
    }

    // a script drives the actor while it runs; else enemies walk to the player and strike
    final void update(final boolean ai) {
        // Removal is checked before anything else, so a removed actor is switched off even in the
        // middle of a script.
        if (this.removed) {
            this.deactivate();
            return;
        }
        // While a script runs it drives the actor alone: the chase is skipped, and the script is
        // dropped in the tick it finishes.
        if (this.script != null) {
            this.script.step();
            if (this.script.finished) {
                this.script = null;
            }
            return;
        }
        // The chase runs only with ai on, for an enemy type, and only while the animation is in
        // program 1 (stand) or 10 (walk). Strikes, hurts and deaths play out untouched.
        if (!ai || Actor.kinds[this.type] != 48 || (this.anim.program != 1 && this.anim.program != 10)) {
            return;
        }
        final int[] player = this.level.player.attrs;
        final int dx = player[2] - this.attrs[2];
        final int dy = player[3] - this.attrs[3];
        // The enemy always turns toward the player; when dx is 0 it faces right.
        this.attrs[6] = (dx < 0) ? -1 : 1;
        // Depth closes 2 per tick while the gap is more than 4. For example, dy = -9 lowers
        // attrs[3] by 2.
        if (dy < -4 || dy > 4) {
            this.attrs[3] += (dy < 0) ? -2 : 2;
        }
        // Beyond reach (attrs[1]) the enemy walks. Within reach and within 4 rows of depth, a
        // random draw may start strike program 23; otherwise it stands.
        if (Math.abs(dx) > this.attrs[1]) {
            this.anim.resume(10);
        }
        else if (dy >= -4 && dy <= 4 && Device.randomInt(0, 5) == 0) {
            this.anim.start(23);
        }
        else {
            this.anim.resume(1);
        }
    }

    // one tick: the program, then the fall back to the ground
    final void advance() {
        // A finished program switches the actor off in this same tick, before the height update.
        this.anim.step();
        if (this.anim.finished) {
            this.deactivate();
            return;
        }
        // attrs[4] is the height above ground. It grows by the rise speed attrs[5], which drops 2
        // each tick while airborne. For example, a rise of 6 gives heights 6, 10, 12, 12, 10, 6
        // and then 0, where both reset.
        this.attrs[4] += this.attrs[5];
        if (this.attrs[4] > 0) {
            this.attrs[5] -= 2;
        }
        else {
            this.attrs[4] = 0;
            this.attrs[5] = 0;
        }
        // Depth is kept within 0..72.
        this.attrs[3] = Device.clamp(this.attrs[3], 0, 72);
        // attacking and vulnerable are snapshots of the damage slot and flag 4, taken after the
        // program step.
        this.attacking = this.attrs[9] > 0;
        this.vulnerable = (this.attrs[14] & 4) != 0;
    }

    final boolean overlaps(final Actor other) {
        // This is the distance along this actor's facing. Overlap spans 8 behind up to the reach
        // ahead, and 12 rows of depth either way. For example, facing 1 at x 100 with reach 30
        // covers targets at x 92..130.
        final int ahead = (other.attrs[2] - this.attrs[2]) * this.attrs[6];
        return ahead >= -8 && ahead <= this.attrs[1] && Math.abs(other.attrs[3] - this.attrs[3]) <= 12;
    }

    final void hit(final Actor other) {
        // The victim's HP before the blow is what the level stores as pendingDamage or
        // targetHealth.
        final int before = other.attrs[8];
        other.attrs[8] -= this.attrs[9];
        // The victim turns to face the attacker: an attacker on its left makes it face -1.
        other.attrs[6] = (this.attrs[2] < other.attrs[2]) ? -1 : 1;
        if (other == this.level.player) {
            this.level.pendingDamage = before;
            this.level.damageFlashTimer = 15;
            this.level.hurtTimer = 4;
            // When the player's HP runs out, a life is spent and HP refills to 160. With no lives
            // left, HP is held at 0 and state 19 is requested instead of the hurt program.
            if (other.attrs[8] <= 0) {
                if (this.level.lives <= 0) {
                    other.attrs[8] = 0;
                    GameScreen.requestState(19);
                    return;
                }
                --this.level.lives;
                other.attrs[8] = 160;
            }
            other.anim.start(3);
            return;
        }
        // For any other victim, the level records which actor was hit and its former HP. The
        // attacker earns 10 points per point of damage and 4 charge, capped at 80; for example,
        // damage 15 gives 150 points.
        this.level.targetActor = other.index;
        this.level.targetHealth = before;
        this.level.flashTimer = 15;
        this.level.score += this.attrs[9] * 10;
        this.level.charge = Math.min(80, this.level.charge + 4);
        // Program 4 runs on death and program 3 on a hurt that leaves HP.
        if (other.attrs[8] <= 0) {
            other.attrs[8] = 0;
            other.anim.start(4);
        }
        else {
            other.anim.start(3);
        }
    }

    // draws the frame standing on its place, and leaves the draw queue
    final void render(final int cameraX, final int baseY) {
        // This is set before the active check, so inactive actors also leave the queue.
        this.hidden = true;
        if (!this.active) {
            return;
        }
        final Image image = this.background.frame(this.attrs[0]);
        // The frame is centred on x and its bottom sits at depth plus baseY, lifted by the height.
        // For example, a 24x48 frame at x 100 and depth 10, with cameraX 40, baseY 200 and height
        // 0, is drawn at 48, 162. The last argument is 2 when facing left and 0 otherwise.
        Device.drawTransformed(image, this.attrs[2] - cameraX - image.getWidth() / 2, this.attrs[3] + baseY - this.attrs[4] - image.getHeight(), (this.attrs[6] < 0) ? 2 : 0);
    }
}
