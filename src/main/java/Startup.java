// Runs a program of an ActorDefinition: an actor's states, or a mission's events.
public final class Startup {
    /**
     * Shared by every instance and reset to eight zeros by init. Programs use these flags to
     * signal each other, and one program can wait on a flag that another sets.
     */
    static int[] flags;
    private final MissionLevel level;
    /**
     * The arrays that a target's high four bits select. Slot 0 never uses this table and reads
     * target instead, which the caller must set before step.
     */
    private final int[][] slots = new int[4][];
    private byte[] opcodes;
    private short[] operands;
    private byte[] targets;
    /**
     * The instruction index at which each program begins. opcodes, operands and targets are
     * parallel arrays indexed by pc.
     */
    private short[] starts;
    int[] target;
    int program;
    private int pc;
    /**
     * The number of further step calls that return at once before the next instruction runs.
     */
    private int wait;
    boolean finished = true;

    public Startup(final MissionLevel level) {
        this.level = level;
    }

    static void init() {
        Startup.flags = new int[8];
    }

    /**
     * All four arrays must stay parallel, because each instruction reads its own entry from each
     * of them.
     */
    final void load(final byte[] opcodes, final short[] operands, final byte[] targets, final short[] starts, final int length) {
        this.opcodes = opcodes;
        this.operands = operands;
        this.targets = targets;
        this.starts = starts;
    }

    final void bind(final int slot, final int[] values) {
        this.slots[slot] = values;
    }

    final void start(final int program) {
        this.program = program;
        // Jumps to the program's first instruction and drops any remaining wait.
        this.pc = this.starts[program];
        this.wait = 0;
        this.finished = false;
    }

    // keeps the program going if it already runs
    final void resume(final int program) {
        // Asking again for the program that is already running does nothing, so its position is
        // kept.
        if (this.program != program || this.finished) {
            this.start(program);
        }
    }

    final void release() {
        this.opcodes = null;
        // Setting finished makes step return before it touches the opcodes that were just dropped.
        this.finished = true;
    }

    // targets: the high nibble picks the array (0 the target, 3 the player), the low one the value
    final void step() {
        if (this.finished) {
            return;
        }
        if (this.wait > 0) {
            --this.wait;
            return;
        }
        // Runs instructions within one step until opcode 0, 4 or 15 returns, or until an unmet
        // opcode 9 does.
        while (true) {
            final int opcode = this.opcodes[this.pc];
            // A target byte of 0x32 gives slot 3 and index 2.
            final int slot = this.targets[this.pc] >> 4;
            final int index = this.targets[this.pc] & 0xF;
            final int value = this.operands[this.pc];
            final int[] values = (slot == 0) ? this.target : this.slots[slot];
            // Advancing pc first makes opcode 16's jump relative to the following instruction.
            // Opcodes 9 and 15 step pc back so that the same instruction runs again on the next
            // step.
            ++this.pc;
            switch (opcode) {
                case 0: {
                    this.finished = true;
                    return;
                }
                case 1: {
                    values[index] = value;
                    break;
                }
                case 2: {
                    values[index] += value;
                    break;
                }
                case 3: {
                    // Adds the operand scaled by entry 6 of the same array. An operand of 5 with
                    // entry 6 at -1 subtracts 5.
                    values[index] += value * values[6];
                    break;
                }
                case 4: {
                    // An operand of 3 sets wait to 2. This step and the next two end here, and the
                    // following instruction runs on the fourth step.
                    this.wait = value - 1;
                    return;
                }
                case 5: {
                    // The jump continues within the same step, because this case breaks instead of
                    // returning.
                    this.start(value);
                    break;
                }
                case 6: {
                    values[index] |= value;
                    break;
                }
                case 7: {
                    values[index] &= value;
                    break;
                }
                case 8: {
                    Startup.flags[index] = value;
                    break;
                }
                case 9: {
                    // Stays on this instruction and checks the flag again on each later step until
                    // it holds the operand.
                    if (Startup.flags[index] != value) {
                        --this.pc;
                        return;
                    }
                    break;
                }
                case 10: {
                    // The message is placed from entries 2, 3 and 4 of the selected array, with
                    // the vertical position taken as entry 3 minus entry 4 minus 70.
                    this.level.startMessage(value, values[2], values[3] - values[4] - 70);
                    Startup.flags[1] = 1;
                    break;
                }
                case 11: {
                    // key 0 clears every offered key
                    if (index == 0) {
                        for (int i = 0; i < 10; ++i) {
                            this.level.numberInputs[i] = 0;
                        }
                        this.level.pendingNumberKey = 0;
                    }
                    // After the clearing above, index 0 still stores the operand in entry 0.
                    this.level.numberInputs[index] = (byte) value;
                    break;
                }
                case 12: {
                    // A pending key chosen by the level starts the program it names and is
                    // consumed. Without one, execution just goes on.
                    if (this.level.pendingNumberKey > 0) {
                        final int next = this.level.pendingNumberKey;
                        this.level.pendingNumberKey = 0;
                        this.start(next);
                    }
                    break;
                }
                case 13: {
                    this.level.clearEnemies();
                    break;
                }
                case 14: {
                    // Starts at 1, so the actor in slot 0 is never removed this way.
                    for (int i = 1; i < 64; ++i) {
                        if (this.level.actors[i].active && this.level.actors[i].tag == value) {
                            this.level.markRemoved(i);
                        }
                    }
                    break;
                }
                case 15: {
                    // the mission is over: stay here until the next one is loaded
                    --this.pc;
                    GameScreen.requestState(21);
                    return;
                }
                case 16: {
                    // A loop counter. With the entry at 3 and a backward offset, the body runs
                    // three times: the counter becomes 2 and jumps, then 1 and jumps, then 0 and
                    // falls through.
                    if (--values[index] > 0) {
                        this.pc += value;
                    }
                    break;
                }
            }
        }
    }
}
