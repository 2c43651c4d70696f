/*
 * Reads one set of programs from a stream. First comes a count of instructions, each an opcode
 * byte, a target byte and a 16-bit operand. Then comes a byte count of start indexes into that
 * list. A read failure leaves the arrays as far as they got.
 */
import java.io.DataInputStream;
import java.io.IOException;

// A set of programs: the instructions, then where each program starts.
public final class ActorDefinition {
    byte[] opcodes;
    short[] operands;
    byte[] targets;
    short[] starts;
    int length;

    public ActorDefinition(final DataInputStream stream) {
        try {
            this.length = stream.readShort();
            this.opcodes = new byte[this.length];
            this.targets = new byte[this.length];
            this.operands = new short[this.length];
            for (int i = 0; i < this.length; ++i) {
                this.opcodes[i] = stream.readByte();
                this.targets[i] = stream.readByte();
                this.operands[i] = stream.readShort();
            }
            // starts[k] is the index of the first instruction of program k.
            this.starts = new short[stream.readByte()];
            for (int i = 0; i < this.starts.length; ++i) {
                this.starts[i] = stream.readShort();
            }
        }
        catch (final IOException ignored) {
        }
    }
}
