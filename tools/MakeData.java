/*
 * Builds every packed resource the game loads and writes each one as a file in the output folder.
 * bank lays out a list of entries in the count, lengths and data form that ResourceBank reads.
 * Programs lays out instruction lists in ActorDefinition's form, and Level lays out segments,
 * actor rows, scenery tiles, event programs and texts. main sets folder first, because every write
 * uses it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// Writes the game's packed resources (r, j, m, s, tile sets 1..3, sounds) into the folder it is given.
// Art is blank: each image is one flat colour. Sounds are silent.
public class MakeData {
    static File folder;

    public static void main(final String[] args) throws IOException {
        // With no argument, files go to src/main/resources.
        folder = new File(args.length > 0 ? args[0] : "src/main/resources");
        folder.mkdirs();
        writeImages();
        writeTexts();
        writeDefinitions();
        writeLevels();
        // Each number becomes /N.wav, the resource name Action builds from its sound number.
        for (final int sound : new int[] {0, 3, 4, 5, 6, 7, 101, 102, 108}) {
            write(sound + ".wav", silence());
        }
    }

    static void write(final String name, final byte[] data) throws IOException {
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
        }
    }

    // a packed resource: the number of entries, the length of each, then the entries
    static void bank(final String name, final List<byte[]> entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // The count is written as a short and each length as an int, the same sizes
        // ResourceBank.read reads back.
        out.writeShort(entries.size());
        for (final byte[] entry : entries) {
            out.writeInt(entry.length);
        }
        for (final byte[] entry : entries) {
            out.write(entry);
        }
        write(name, bytes.toByteArray());
    }

    static byte[] png(final int width, final int height, final int color) throws IOException {
        // Each image is one solid colour, encoded as PNG so the game can decode it with
        // Image.createImage.
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                image.setRGB(x, y, color);
            }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static byte[] texts(final String... texts) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(texts.length);
        for (final String text : texts) {
            out.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    static byte[] silence() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian, while WAV fields are little-endian, hence
        // reverseBytes. The RIFF size is 36 header bytes after this field plus 800 data bytes.
        out.writeInt(Integer.reverseBytes(36 + 800));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        // The sample rate is 8000 Hz, and the byte rate is also 8000: 8000 samples times 1 channel
        // times 1 byte.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        // A block of 1 byte holds one 8-bit mono sample.
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(800));
        // 800 samples at 8000 Hz last 0.1 s. The value 128 is the midpoint of unsigned 8-bit PCM,
        // so every sample is silence.
        for (int i = 0; i < 800; ++i) {
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }

    // The 35 images of s, sized so that every region the game draws stays inside, and the tile sets.
    static void writeImages() throws IOException {
        final int[][] sizes = {
            {120, 20}, {16, 10}, {16, 10}, {24, 16}, {56, 48}, {10, 14}, {56, 20}, {180, 18}, {110, 182}, {180, 28},
            {180, 28}, {12, 12}, {200, 4}, {12, 12}, {12, 12}, {36, 14}, {36, 14}, {36, 14}, {36, 14}, {36, 14},
            {36, 14}, {176, 40}, {12, 12}, {38, 28}, {29, 90}, {50, 40}, {92, 26}, {240, 50}, {240, 68}, {112, 7},
            {176, 60}, {40, 40}, {40, 40}, {40, 40}, {240, 40}};
        final int[] colors = {
            0x3a5a9b, 0xd0c080, 0xd0c080, 0xffd040, 0x8a6a4a, 0xe0e0e0, 0xa04030, 0x6a4a2a, 0xc8b070, 0xc04830,
            0x5a3a22, 0xfff0a0, 0x303030, 0xffd040, 0xffa020, 0xd0c080, 0xd0c080, 0xd0c080, 0xd0c080, 0xd0c080,
            0xd0c080, 0x9a3020, 0xffd040, 0x80a040, 0x40a060, 0x6a4a2a, 0xc83828, 0x3a2a1a, 0x3a2a1a, 0x606060,
            0x8a2a1a, 0xb04020, 0xc05030, 0xd06040, 0x2a1a0a};
        final List<byte[]> images = new ArrayList<>();
        // sizes[i] and colors[i] belong to the same image i, and both tables hold 35 rows.
        for (int i = 0; i < 35; ++i) {
            images.add(png(sizes[i][0], sizes[i][1], colors[i]));
        }
        bank("s", images);
        // Index 0 is unused. Tile sets 1, 2 and 3 hold 21, 40 and 31 tiles, and tones holds one
        // colour per role for each set.
        final int[] counts = {0, 21, 40, 31};
        final int[][] tones = {{}, {0x6a8a3a, 0x4a6a9a, 0x5a7a4a, 0xd06020, 0x3a5a2a, 0xe0e8f0}, {0x9a8a6a, 0x5a5a7a, 0x7a6a5a, 0xe08030, 0x5a4a3a, 0xe8e0d0},
            {0x7a5a4a, 0x3a3a5a, 0x6a4a4a, 0xf0a040, 0x4a2a2a, 0xd0c8c0}};
        for (int set = 1; set <= 3; ++set) {
            final List<byte[]> tiles = new ArrayList<>();
            for (int id = 0; id < counts[set]; ++id) {
                // 0..3 ground, 4..6 mountains, 7..9 hills, 10..12 banners (animated), 13..15 grass, 16..20 clouds
                final int role = id < 4 ? 0 : id < 7 ? 1 : id < 10 ? 2 : id < 13 ? 3 : id < 16 ? 4 : 5;
                final int[][] shape = {{64, 80}, {96, 60}, {64, 40}, {12, 24}, {32, 12}, {48, 16}};
                // The shade steps by 0x080808 with id % 3 so neighbouring tiles differ. For
                // example, id 14 of set 1 is role 4 and gets 0x3a5a2a + 2 * 0x080808 = 0x4a6a3a.
                // Ids above 20 also fall into role 5.
                tiles.add(png(shape[role][0], shape[role][1], tones[set][role] + (id % 3) * 0x080808));
            }
            bank(String.valueOf(set), tiles);
        }
    }

    // frames of Background: 0..5 player on foot, 6..7 mounted, 8 horse, 9..17 three enemy looks
    // (stand, strike, hurt), 18 ally, 19 villager, 20..26 pickups of kinds 2..8, 27 rider
    static byte[] frames() throws IOException {
        final int[][] frames = {
            {24, 48, 0x3060c0}, {24, 46, 0x3868c8}, {36, 48, 0x4070d0}, {24, 44, 0x8090c0}, {32, 44, 0x3060c0}, {24, 52, 0xf0f0ff},
            {48, 58, 0x3060c0}, {58, 58, 0x4070d0}, {44, 36, 0xf0f0f0},
            {24, 46, 0xb03020}, {34, 46, 0xc04030}, {24, 42, 0xe08070}, {26, 48, 0x806020}, {40, 48, 0x907030}, {26, 44, 0xc0a070},
            {28, 52, 0x602080}, {40, 52, 0x703090}, {28, 48, 0xa070c0},
            {24, 48, 0x30a040}, {22, 42, 0xa0a060},
            {18, 14, 0xf0f0f0}, {14, 14, 0xffd000}, {16, 16, 0xffe060}, {14, 12, 0xff8080}, {14, 14, 0xff6060}, {16, 16, 0xff4040}, {18, 18, 0xff2020},
            {48, 58, 0xd0a020}};
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a short count, then a short length and PNG bytes per frame, the form
        // Background.load reads.
        out.writeShort(frames.length);
        for (final int[] frame : frames) {
            final byte[] image = png(frame[0], frame[1], frame[2]);
            out.writeShort(image.length);
            out.write(image);
        }
        return bytes.toByteArray();
    }

    static void writeTexts() throws IOException {
        final List<byte[]> r = new ArrayList<>();
        // The first entry of r is a table of twelve texts, matching the indexes Popup.paint uses:
        // 0 and 1..8 by id, and 9..11 for labels.
        r.add(texts(
            "\u652f\u4ed8\u672a\u6210\u529f\uff0c\u672a\u83b7\u5f97\u4efb\u4f55\u7269\u54c1\u3002",
            "\u8d2d\u4e70\u4e00\u6761\u547d\uff1f\u786e\u8ba4\u540e\u5c06\u901a\u8fc7\u8fd0\u8425\u5546\u8ba1\u8d39\u3002",
            "\u6311\u6218\u6a21\u5f0f\u5df2\u5f00\u542f\uff0c\u53ef\u5728\u4e3b\u83dc\u5355\u8fdb\u5165\u3002",
            "\u5f00\u542f\u6311\u6218\u6a21\u5f0f\uff1f\u786e\u8ba4\u540e\u5c06\u901a\u8fc7\u8fd0\u8425\u5546\u8ba1\u8d39\u3002",
            "\u836f\u54c1\u5df2\u5230\u8d26\u3002",
            "\u8d2d\u4e70\u56de\u8840\u836f\uff1f\u786e\u8ba4\u540e\u5c06\u901a\u8fc7\u8fd0\u8425\u5546\u8ba1\u8d39\u3002",
            "\u8d2d\u4e70\u751f\u547d\u4e0a\u9650\uff1f\u786e\u8ba4\u540e\u5c06\u901a\u8fc7\u8fd0\u8425\u5546\u8ba1\u8d39\u3002",
            "\u8d2d\u4e70\u6218\u9a6c\uff1f\u786e\u8ba4\u540e\u5c06\u901a\u8fc7\u8fd0\u8425\u5546\u8ba1\u8d39\u3002",
            "\u6012\u6c14\u4e0d\u8db3\u3002\u8d2d\u4e70\u6ee1\u6012\u6c14\uff1f\u786e\u8ba4\u540e\u5c06\u901a\u8fc7\u8fd0\u8425\u5546\u8ba1\u8d39\u3002",
            "\u8d2d\u4e70", "\u786e\u5b9a", "\u8fd4\u56de"));
        final ByteArrayOutputStream kinds = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(kinds);
        // There are 19 types, matching the count-then-bytes form of Actor.loadData. Every type
        // enemy knows gets 48, type 7 gets 1, and the rest get 0. For example, type 12 gets 48 and
        // type 4 gets 0.
        out.writeShort(19);
        for (int type = 0; type < 19; ++type) {
            out.writeByte(type == 7 ? 1 : enemy(type) != null ? 48 : 0);
        }
        // After this the entries of r are, in order: 1 the kinds table, 2 the frames, 3 and 4 two
        // plain images, 5 to 7 text tables, and 8 the story texts.
        r.add(kinds.toByteArray());
        r.add(frames());
        r.add(png(7, 100, 0xf0e0a0));
        r.add(png(9, 100, 0xf0f0f0));
        r.add(texts("\u3010\u64cd\u4f5c\u3011", "\u65b9\u5411\u952e\uff1a\u79fb\u52a8", "\u8fde\u6309\u5de6\u53f3\uff1a\u51b2\u523a",
            "\u786e\u5b9a\u952e/5\uff1a\u653b\u51fb", "\u653b\u51fb\u4e2d\u6309 5\uff1a\u8fde\u62db", "1/3\uff1a\u5411\u5de6/\u53f3\u65a9\u51fb",
            "9\uff1a\u4e0a\u9a6c/\u4e0b\u9a6c", "0\uff1a\u5927\u62db\uff08\u6012\u6c1440\u4ee5\u4e0a\uff09", "\u5de6\u8f6f\u952e\uff1a\u83dc\u5355",
            "\u53f3\u8f6f\u952e\uff1a\u8d2d\u4e70\u751f\u547d", "\u5728\u7269\u54c1\u4e0a\u6309\u786e\u5b9a\uff1a\u62fe\u53d6",
            "\u51b2\u523a\u4e2d\u6309\u786e\u5b9a\uff1a\u51b2\u523a\u65a9", "\u5bf9\u8bdd\u4e2d\u6309\u786e\u5b9a\uff1a\u7ffb\u9875"));
        r.add(texts("\u3010\u89c4\u5219\u3011", "\u51fb\u8d25\u6240\u6709\u654c\u4eba", "\u624d\u80fd\u7ee7\u7eed\u524d\u8fdb\u3002",
            "\u6253\u4e2d\u654c\u4eba\u79ef\u6012\u6c14\uff0c", "\u6012\u6c14\u6ee1\u65f6\u5927\u62db\u66f4\u5f3a\u3002", "\u751f\u547d\u8017\u5c3d\u5931\u53bb\u4e00\u547d\uff0c",
            "\u65e0\u547d\u5219\u6e38\u620f\u7ed3\u675f\u3002", "\u4e00\u5173\u7ed3\u675f\uff0c\u751f\u547d\u5e26\u5165\u4e0b\u4e00\u5173\u3002",
            "\u5546\u5e97\u53ef\u8d2d\u836f\u54c1\u4e0e\u6218\u9a6c\u3002", "\u6ce8\u610f\uff1a\u6bcf\u9875\u663e\u793a\u5341\u884c\u3002"));
        r.add(texts("\u3010\u5173\u4e8e\u3011", "\u4e09\u56fd\u00b7\u8d75\u5b50\u9f99", "\u6a2a\u7248\u683c\u6597\u6e38\u620f",
            "\u4e94\u7ae0\u6545\u4e8b\u4e0e\u6311\u6218\u6a21\u5f0f", "\u6545\u4e8b\u6a21\u5f0f\uff1a\u6309\u7ae0\u8282\u63a8\u8fdb\uff0c",
            "\u901a\u5173\u540e\u5f00\u542f\u4e0b\u4e00\u7ae0\u3002", "\u6311\u6218\u6a21\u5f0f\uff1a\u9650\u65f6\u6253\u5230\u5e95\uff0c",
            "\u7528\u65f6\u8d8a\u5c11\u6392\u540d\u8d8a\u524d\u3002", "\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3002",
            "\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01"));
        r.add(texts(
            "\u5e38\u5c71\u8d75\u5b50\u9f99\uff0c\u5e7c\u5e74\u62dc\u5e08\u5b66\u827a\uff0c\u4e00\u6746\u957f\u67aa\u51fa\u795e\u5165\u5316\u3002",
            "\u8d75\u4e91\u6295\u5954\u516c\u5b59\u74d2\uff0c\u521d\u4e34\u6218\u9635\uff0c\u4fbf\u4e0e\u8881\u519b\u5927\u6218\u4e8e\u78d0\u6cb3\u4e4b\u7554\u3002",
            "\u78d0\u6cb3\u4e00\u6218\uff0c\u5b50\u9f99\u5355\u9a91\u6551\u4e3b\uff0c\u654c\u519b\u95fb\u98ce\u4e27\u80c6\uff0c\u521d\u9732\u950b\u8292\u3002",
            "\u679c\u771f\u82f1\u96c4\u51fa\u5c11\u5e74\uff01\u654c\u5c06\u7eb7\u7eb7\u524d\u6765\u6311\u6218\uff0c\u5b50\u9f99\u8981\u4e0e\u67aa\u738b\u4e00\u51b3\u9ad8\u4e0b\u3002",
            "\u66f9\u519b\u5927\u4e3e\u5357\u4e0b\uff0c\u5218\u5907\u643a\u767e\u59d3\u64a4\u9000\uff0c\u957f\u5742\u5761\u4e0a\u4e00\u7247\u6df7\u4e71\u3002",
            "\u5b50\u9f99\u6000\u62b1\u5e7c\u4e3b\uff0c\u4e03\u8fdb\u4e03\u51fa\uff0c\u6740\u5411\u957f\u5742\u5761\u4e0b\u3002"));
        bank("r", r);
    }

    // one of the enemies: {look, speed, reach, damage, wind-up}, or null for a type that is not one
    static int[] enemy(final int type) {
        switch (type) {
            // Each row reads {look, speed, reach, damage, wind-up}; definition turns these into
            // frames, move steps, reach, damage and wait lengths.
            case 0: return new int[] {0, 3, 30, 8, 5};
            case 1: return new int[] {1, 2, 44, 10, 6};
            case 2: return new int[] {0, 4, 28, 6, 3};
            case 3: return new int[] {1, 3, 36, 12, 6};
            case 5: return new int[] {2, 3, 34, 14, 5};
            case 6: return new int[] {2, 4, 40, 20, 4};
            // Derived from the type. For example, type 13 gives look 1, speed 3, reach 30 + 1 * 4
            // = 34, damage 8 + 3 = 11 and wind-up 5.
            case 12: case 13: case 14: case 15: case 16: case 17: return new int[] {type % 3, 2 + type % 3, 30 + type % 4 * 4, 8 + type % 5, 5};
            default: return null;
        }
    }

    // A program set being written: instructions of {opcode, target, value}, and where each program starts.
    static final class Programs {
        final List<int[]> code = new ArrayList<>();
        /**
         * There are room for 32 programs. A program that at never names keeps start 0.
         */
        final short[] starts = new short[32];

        Programs at(final int program) {
            // at records the index the next instruction will take as the start of the given
            // program.
            starts[program] = (short) code.size();
            return this;
        }

        Programs op(final int opcode, final int target, final int value) {
            code.add(new int[] {opcode, target, value});
            return this;
        }

        /**
         * The helper methods below number the opcodes 0..16; bytes writes each number as the
         * opcode byte that ActorDefinition reads.
         */
        Programs end() { return op(0, 0, 0); }
        Programs set(final int attr, final int value) { return op(1, attr, value); }
        Programs add(final int attr, final int value) { return op(2, attr, value); }
        Programs move(final int attr, final int value) { return op(3, attr, value); }
        Programs await(final int frames) { return op(4, 0, frames); }
        Programs go(final int program) { return op(5, 0, program); }
        Programs or(final int attr, final int value) { return op(6, attr, value); }
        Programs and(final int attr, final int value) { return op(7, attr, value); }
        Programs flag(final int flag, final int value) { return op(8, flag, value); }
        Programs waitFlag(final int flag, final int value) { return op(9, flag, value); }
        Programs say(final int text) { return op(10, 0, text); }
        Programs combo(final int key, final int program) { return op(11, key, program); }
        Programs take() { return op(12, 0, 0); }
        Programs clear() { return op(13, 0, 0); }
        Programs remove(final int tag) { return op(14, 0, tag); }
        Programs finish() { return op(15, 0, 0); }
        int mark() { return code.size(); }
        /**
         * This stores the offset from the instruction after the loop back to the mark. For
         * example, mark 10 with the loop at index 14 gives 10 - 14 - 1 = -5.
         */
        Programs loop(final int attr, final int mark) { return op(16, attr, mark - code.size() - 1); }

        // counts attr 10 down from times, repeating what follows the mark
        Programs repeat(final int times) { return set(10, times); }

        // an attack: frame, reach, damage for a few frames, then a window that takes the offered key
        Programs attack(final int frame, final int reach, final int damage, final int next) {
            set(0, frame).set(1, reach).set(9, damage).combo(0, 0);
            // A positive next also offers key 5 to chain into that program; 0 ends the chain.
            if (next > 0) {
                combo(5, next);
            }
            // Damage lasts two waits of frame, then the count is set for a window of six
            // single-frame waits.
            await(2).set(9, 0).repeat(6);
            final int window = mark();
            // The window repeats take each tick, then clears the offer with combo(0, 0) and
            // returns to program 1.
            return take().await(1).loop(10, window).combo(0, 0).go(1);
        }

        byte[] bytes() throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(code.size());
            for (final int[] instruction : code) {
                out.writeByte(instruction[0]);
                out.writeByte(instruction[1]);
                out.writeShort(instruction[2]);
            }
            // starts always holds 32 entries, and the count goes out as one byte to match
            // ActorDefinition.
            out.writeByte(starts.length);
            for (final short start : starts) {
                out.writeShort(start);
            }
            return bytes.toByteArray();
        }
    }

    static Programs definition(final int type) {
        final Programs p = new Programs();
        final int[] enemy = enemy(type);
        if (enemy != null) {
            // Each enemy look owns three frames in a row: stand, strike and hurt. For example,
            // look 2 uses frames 15, 16 and 17.
            final int frame = 9 + 3 * enemy[0];
            // Program 1 stands in place, sets flag 4, holds zero damage and loops every tick.
            p.at(1).or(14, 4).set(9, 0).set(1, enemy[2]).set(0, frame).await(1).go(1);
            // Program 10 walks by the speed each tick with flag 4 set.
            p.at(10).or(14, 4).set(1, enemy[2]).set(0, frame).move(2, enemy[1]).await(1).go(10);
            // Program 3 shows the hurt frame, moves by -4, waits 4 ticks and returns to 1.
            p.at(3).set(9, 0).set(0, frame + 2).move(2, -4).await(4).go(1);
            // Program 4 clears flag 4, sets flag 2 and a rise of 6, and moves by -6. After 12
            // ticks it toggles flag 8 on and off four times before end.
            p.at(4).and(14, ~4).set(9, 0).or(14, 2).set(0, frame + 2).set(5, 6).move(2, -6).await(12).repeat(4);
            final int blink = p.mark();
            p.or(14, 8).await(2).and(14, ~8).await(2).loop(10, blink).end();
            // Program 23 winds up for enemy[4] ticks, deals damage for 3 ticks, recovers for 6 and
            // goes back to 1. For example, type 6 winds up 4 ticks and deals 20.
            p.at(23).set(0, frame).await(enemy[4]).set(0, frame + 1).set(9, enemy[3]).await(3).set(9, 0).await(6).go(1);
            return p;
        }
        switch (type) {
            case 18: {
                // Type 18 uses frames 0..5. Programs 11 and 12 step depth by -3 and 3, and program
                // 22 holds frame 5 with flag 4 cleared.
                p.at(1).or(14, 4).set(9, 0).combo(0, 0).set(0, 0).await(1).go(1);
                p.at(3).and(14, ~4).set(9, 0).combo(0, 0).set(0, 3).set(5, 4).move(2, -6).await(6).or(14, 4).go(1);
                p.at(10).or(14, 4).set(0, 1).move(2, 6).await(1).set(0, 0).move(2, 6).await(1).go(10);
                p.at(11).or(14, 4).set(0, 1).add(3, -3).await(1).go(11);
                p.at(12).or(14, 4).set(0, 1).add(3, 3).await(1).go(12);
                p.at(17).set(0, 4).move(2, 14).await(1).go(17);
                p.at(18).set(0, 4).move(2, 6).await(2).move(2, 3).await(2).go(1);
                p.at(19).set(0, 2).set(1, 40).set(9, 25).await(3).set(9, 0).await(3).go(1);
                p.at(20).set(0, 2).set(1, 44).set(9, 30).move(2, 10).await(4).set(9, 0).await(3).go(1);
                p.at(21).set(0, 0).set(5, 8).await(6).go(1);
                p.at(22).and(14, ~4).set(0, 5).await(1).go(22);
                // The three attacks chain 23 to 24 to 25 on key 5, with reach 36, 40 and 44 and
                // damage 15, 20 and 35; the last offers no further step.
                p.at(23).attack(2, 36, 15, 24);
                p.at(24).attack(2, 40, 20, 25);
                p.at(25).attack(2, 44, 35, 0);
                return p;
            }
            case 8: {
                // Type 8 uses frames 6 and 7 with longer steps: 10 per walk tick, 4 per depth
                // tick, and reach 56 with damage 30 on program 19.
                p.at(1).or(14, 4).set(9, 0).set(0, 6).await(1).go(1);
                p.at(3).and(14, ~4).set(9, 0).set(0, 6).move(2, -6).await(6).or(14, 4).go(1);
                p.at(10).or(14, 4).set(0, 6).move(2, 10).await(1).go(10);
                p.at(11).or(14, 4).add(3, -4).await(1).go(11);
                p.at(12).or(14, 4).add(3, 4).await(1).go(12);
                p.at(17).set(0, 6).set(5, 6).await(6).go(1);
                p.at(18).and(14, ~4).set(0, 6).await(1).go(18);
                p.at(19).set(0, 7).set(1, 56).set(9, 30).await(3).set(9, 0).await(4).go(1);
                return p;
            }
            case 7: {
                // Type 7 shows frame 8. Program 2 adds a rise of 6, and program 4 ends at once.
                p.at(1).set(0, 8).await(1).go(1);
                p.at(2).set(0, 8).set(5, 6).await(8).go(1);
                p.at(4).end();
                return p;
            }
            case 4: {
                for (int kind = 2; kind <= 8; ++kind) {
                    // Each pickup kind has its own program showing frame 18 + kind. For example,
                    // kind 3 shows frame 21.
                    p.at(kind).set(0, 18 + kind).await(1).go(kind);
                }
                return p;
            }
            case 11: {
                // a walk past the held camera, then a charge through the enemies
                for (int program = 6; program <= 7; ++program) {
                    p.at(program).set(0, 27).set(1, 40);
                    // pace takes only the values 8 and 30. That gives 30 ticks of 8 and then 24
                    // ticks of 30, 960 in all, with damage 100 in program 6 or 200 in program 7.
                    for (int pace = 8; pace <= 30; pace += 22) {
                        p.repeat(pace == 8 ? 30 : 24);
                        final int ride = p.mark();
                        p.move(2, pace).set(9, program == 6 ? 100 : 200).await(1).loop(10, ride);
                    }
                    // After both runs, damage is cleared and flag 5 is set before the program
                    // ends.
                    p.set(9, 0).flag(5, 1).end();
                }
                return p;
            }
            default: {
                // Type 9 shows frame 18 and every other remaining type shows frame 19; program 10
                // walks 4 per tick.
                final int frame = type == 9 ? 18 : 19;
                p.at(1).set(0, frame).await(1).go(1);
                p.at(10).set(0, frame).move(2, 4).await(1).go(10);
                return p;
            }
        }
    }

    static void writeDefinitions() throws IOException {
        final List<byte[]> j = new ArrayList<>();
        // Entry k of bank j holds type k's programs, so the entry index equals the type.
        for (int type = 0; type < 19; ++type) {
            j.add(definition(type).bytes());
        }
        bank("j", j);
    }

    // A level file in the order loadMission reads it.
    static final class Level {
        final List<int[]> segments = new ArrayList<>();
        final List<int[]> rows = new ArrayList<>();
        final Programs events = new Programs();
        int length;

        Level segment(final int width, final int trigger, final int[]... entries) {
            // A segment record is {width, number of rows, trigger}. Rows are stored flat in one
            // list, and the widths add up to the level length.
            segments.add(new int[] {width, entries.length, trigger});
            for (final int[] entry : entries) {
                rows.add(entry);
            }
            length += width;
            return this;
        }

        byte[] bytes(final int tiles, final int mounted, final int sky, final String... texts) throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // The header holds the tile set, a mounted flag, the segment and row counts as bytes,
            // then the sky colour and the total length as ints.
            out.writeByte(tiles);
            out.writeByte(mounted);
            out.writeByte(segments.size());
            out.writeByte(rows.size());
            out.writeInt(sky);
            out.writeInt(length);
            for (final int[] segment : segments) {
                out.writeShort(segment[0]);
                out.writeByte(segment[1]);
                out.writeByte(segment[2]);
            }
            for (final int[] row : rows) {
                // A row is written as type byte, x short, depth, facing, hp short, program, tag
                // and script, in the order foe builds it.
                out.writeByte(row[0]);
                out.writeShort(row[1]);
                out.writeByte(row[2]);
                out.writeByte(row[3]);
                out.writeShort(row[4]);
                out.writeByte(row[5]);
                out.writeByte(row[6]);
                out.writeByte(row[7]);
            }
            // sections: clouds, mountains (1/8), hills (1/2), ground with banners, grass over the actors
            final List<List<int[]>> sections = new ArrayList<>();
            for (int s = 0; s < 5; ++s) {
                sections.add(new ArrayList<>());
            }
            for (int x = 0; x < length; x += 200) {
                // Clouds repeat every 200 px through tiles 16..20, at heights -112, -104 or -96.
                // For example, x 600 gives tile 19 at -112.
                sections.get(0).add(new int[] {16 + x / 200 % 5, x, -112 + x / 200 % 3 * 8, 0});
            }
            for (int x = 0; x < length + 800; x += 768) {
                // Mountains run 768 px apart and past the level end by 800, so the slow layer
                // still fills the view at the end. The fourth value alternates 0 and 2.
                sections.get(1).add(new int[] {4 + x / 768 % 3, x, -60, x / 768 % 2 * 2});
            }
            for (int x = 0; x < length + 480; x += 256) {
                sections.get(2).add(new int[] {7 + x / 256 % 3, x, -40, 0});
            }
            for (int x = 0; x < length; x += 64) {
                // Ground tiles 0..3 repeat every 64 px. Banners 10..12 stand every 300 px from x
                // 100.
                sections.get(3).add(new int[] {x / 64 % 4, x, 0, 0});
            }
            for (int x = 100; x < length; x += 300) {
                sections.get(3).add(new int[] {10 + x / 300 % 3, x, -24, 0});
            }
            for (int x = 40; x < length; x += 160) {
                sections.get(4).add(new int[] {13 + x / 160 % 3, x, 70, 0});
            }
            for (final List<int[]> section : sections) {
                // All five section counts come first, then every tile as id byte, x short, y byte
                // and a fourth byte.
                out.writeShort(section.size());
            }
            for (final List<int[]> section : sections) {
                for (final int[] tile : section) {
                    out.writeByte(tile[0]);
                    out.writeShort(tile[1]);
                    out.writeByte(tile[2]);
                    out.writeByte(tile[3]);
                }
            }
            // one rule: the banners 10..12 step every third frame
            out.writeByte(1);
            out.write(new byte[] {10, 12, 3});
            // The events program set and the level's text table follow, in that order.
            out.write(events.bytes());
            out.write(texts(texts));
            return bytes.toByteArray();
        }
    }

    // rows: {type, x, depth row, facing, hp, program, tag, script}
    static int[] foe(final int type, final int x, final int row, final int hp) {
        // An enemy starts facing -1 in program 1, with no tag and no script.
        return new int[] {type, x, row, -1, hp, 1, 0, 0};
    }

    static int[] pickup(final int kind, final int x, final int row) {
        // A pickup is type 4, and its program is the kind, so the matching pickup program from
        // definition runs.
        return new int[] {4, x, row, 1, 1, kind, 0, 0};
    }

    // the first trigger speaks (and waits for a speaker's script when there is one), the last ends the mission
    static Level story(final boolean speaker) {
        final Level level = new Level();
        level.events.at(1).flag(3, 1).say(0).waitFlag(1, 0);
        if (speaker) {
            level.events.waitFlag(2, 1).remove(1);
        }
        level.events.flag(3, 0).end();
        // Event 2 waits two ticks and for flag 1 to clear, says text 1, then sets flag 2, the flag
        // that event 1 waits for when there is a speaker.
        level.events.at(2).await(2).waitFlag(1, 0).say(1).waitFlag(1, 0).flag(2, 1).end();
        level.events.at(9).say(2).waitFlag(1, 0).finish();
        return level;
    }

    static void writeLevels() throws IOException {
        final byte[][] files = new byte[7][];
        Level l = story(true);
        // The first row is the speaker: type 9 with tag 1, the tag that remove(1) in story names,
        // and script 2. segment(0, 9) adds no width and carries trigger 9, which runs the event
        // that ends the mission.
        l.segment(360, 1, new int[] {9, 60, 10, 1, 1, 1, 1, 2}, foe(0, 320, 8, 40), foe(0, 340, 14, 40))
            .segment(320, 0, foe(0, 200, 4, 40), foe(2, 260, 12, 40), pickup(3, 120, 10))
            .segment(320, 0, foe(1, 220, 8, 60), foe(0, 260, 16, 40), pickup(5, 100, 6))
            .segment(0, 9);
        // Tile set 1 with mounted 0. This is the only level built with a speaker, and it is stored
        // as files[1].
        files[1] = l.bytes(1, 0, 0x80b0e0, "\u5e08\u7236\uff0c\u5f1f\u5b50\u8fd9\u5c31\u4e0b\u5c71\u4e86\uff01",
            "\u5b50\u9f99\uff0c\u5c71\u4e0b\u4e71\u5175\u6a2a\u884c\uff0c\u5c0f\u5fc3\u884c\u4e8b\u3002", "\u4e71\u5175\u5df2\u9000\uff0c\u7ee7\u7eed\u8d76\u8def\uff01");
        l = story(false);
        l.segment(400, 1, foe(0, 330, 6, 40), foe(2, 360, 14, 40), new int[] {7, 180, 10, 1, 1, 1, 0, 0})
            .segment(320, 0, foe(1, 240, 8, 60), foe(0, 200, 14, 40), pickup(2, 80, 4))
            .segment(320, 0, foe(3, 240, 10, 80), foe(2, 280, 4, 40), pickup(4, 120, 12))
            .segment(0, 9);
        files[0] = l.bytes(1, 0, 0x90c0e8, "\u524d\u65b9\u6709\u5c71\u8d3c\u62e6\u8def\u3002", "", "\u5c71\u8d3c\u5df2\u7834\uff01");
        l = story(false);
        l.segment(360, 1, foe(0, 320, 6, 50), foe(1, 340, 14, 60))
            .segment(320, 0, foe(3, 240, 8, 80), foe(0, 200, 14, 50), pickup(6, 100, 8))
            .segment(320, 0, foe(5, 240, 10, 150), pickup(7, 140, 4))
            .segment(0, 9);
        files[2] = l.bytes(2, 0, 0xc0a070, "\u8881\u519b\u6765\u52bf\u6c79\u6c79\uff01", "", "\u78d0\u6cb3\u4e00\u6218\uff0c\u5927\u83b7\u5168\u80dc\uff01");
        l = story(false);
        // This level adds event 3, which says text 3; the second segment's trigger 3 names it, and
        // the level passes a fourth text for it.
        l.events.at(3).say(3).waitFlag(1, 0).clear().end();
        l.segment(360, 1, foe(12, 320, 6, 60), foe(13, 340, 14, 60))
            .segment(320, 3, foe(14, 240, 8, 60), foe(15, 260, 14, 60))
            .segment(320, 0, foe(6, 240, 10, 200), foe(16, 200, 4, 60), pickup(8, 120, 8))
            .segment(0, 9);
        // Tile set 2 with mounted 1; the fifth mission below also passes 1.
        files[3] = l.bytes(2, 1, 0xd09050, "\u67aa\u738b\u4f55\u5728\uff1f\u51fa\u6765\u4e00\u6218\uff01", "",
            "\u67aa\u738b\u4e4b\u540d\uff0c\u5b9e\u81f3\u540d\u5f52\u3002", "\u5b50\u9f99\u5a01\u540d\u8fdc\u626c\uff0c\u654c\u5175\u5f03\u7532\u800c\u9003\uff01");
        l = story(false);
        l.segment(400, 1, foe(17, 330, 6, 60), foe(0, 360, 14, 50), foe(2, 300, 2, 50))
            .segment(320, 0, foe(1, 240, 8, 60), foe(3, 280, 14, 80), pickup(5, 100, 8))
            .segment(320, 0, foe(5, 240, 10, 180), foe(12, 200, 4, 60), new int[] {7, 80, 12, 1, 1, 1, 0, 0})
            .segment(0, 9);
        files[4] = l.bytes(3, 0, 0x705060, "\u767e\u59d3\u5728\u524d\uff0c\u66f9\u5175\u5728\u540e\uff01", "", "\u957f\u5742\u5761\u4e0a\uff0c\u6740\u51fa\u4e00\u6761\u8840\u8def\uff01");
        l = story(false);
        l.segment(400, 1, foe(0, 330, 6, 60), foe(1, 360, 14, 70))
            .segment(320, 0, foe(5, 240, 8, 180), foe(3, 280, 14, 90), pickup(6, 100, 8))
            .segment(320, 0, foe(6, 240, 10, 300), foe(5, 200, 4, 180))
            .segment(0, 9);
        files[5] = l.bytes(3, 1, 0x503040, "\u4e3b\u516c\u83ab\u6015\uff0c\u5b50\u9f99\u5728\u6b64\uff01", "", "\u4e03\u8fdb\u4e03\u51fa\uff0c\u5e7c\u4e3b\u5e73\u5b89\uff01");
        l = story(false);
        l.segment(360, 1, foe(0, 300, 4, 50), foe(2, 330, 10, 50), foe(12, 350, 16, 60))
            .segment(320, 0, foe(1, 200, 4, 60), foe(3, 240, 10, 80), foe(13, 280, 16, 60))
            .segment(320, 0, foe(5, 240, 8, 150), foe(14, 200, 14, 60), foe(15, 260, 2, 60))
            .segment(0, 9);
        files[6] = l.bytes(2, 0, 0xb0a090, "\u9650\u65f6\u6311\u6218\uff0c\u8d8a\u5feb\u8d8a\u597d\uff01", "", "\u6311\u6218\u5b8c\u6210\uff01");
        final List<byte[]> m = new ArrayList<>();
        for (int entry = 0; entry < 19; ++entry) {
            // Bank m has 19 entries with a level file at every multiple of 3: entry 0 is files[0],
            // 3 is files[1], and so on to 18, which is files[6]. The others are empty.
            m.add(entry % 3 == 0 ? files[entry / 3] : new byte[0]);
        }
        bank("m", m);
    }
}
