/*
 * Resource packer: builds the packs /0 ... /15 from the plain-text sources in src/packs.
 * Run by Maven (generate-resources): java src/packer/Packer.java src/packs <classes dir>.
 *
 * Pack N comes from src/packs/N.txt. Pack format (what GameCanvas.openResource reads, all
 * little-endian): u16 count, u16 chunk count (1), u16 first id (0), u32 offsets (count + 1, from
 * the file's start), then the entries; each entry starts with a header byte 0.
 *
 * Source lines (blank lines and "# ..." ignored; numbers decimal, negative or 0x hex):
 *   raw               the pack is written as its entries' bytes only: no header, no header bytes
 *   entry             starts the next entry (ids count from 0)
 *   include REL       reads the lines of src/packs/REL here
 *   u8 a b ...        bytes; s16 a b ... 16-bit
 *   utf TEXT          the UTF-8 bytes of the rest of the line
 *   sine              256 32-bit values: sin over a full turn, 1.0 = 256
 *   tone HZ MS        a WAV clip (8 kHz, 8-bit mono PCM) of a square tone
 *   bank FILE         a text bank from src/packs/FILE, one text per line (line k = id k), "\n"
 *                     written as backslash-n: u32 count, u32 end offsets (from the text start),
 *                     UTF-8 text
 *   sheet ... end     a BitmapFont sheet; between them:
 *     palette C...    a palette: colours 0xRRGGBB, -1 = transparent (index 0, 1, ...)
 *     module W H FILL [BORDER]   a W x H block of palette index FILL with a 1-px border of index
 *                     BORDER (omitted: none); FILL 255 = the Graphics' current colour
 *     frame M X Y F [M X Y F ...]   a frame of modules M placed at (X, Y) from the frame's
 *                     origin, F = flip bits (1 mirror x, 2 mirror y)
 *     anim FR X Y D [FR X Y D ...]   an animation: frames FR offset by (X, Y), D ticks each
 *     modules N ..., frames N ..., anims N ...   N alike (fillers up to the ids the canvas uses)
 *     tiles N K       N 20x20 tile frames over K coloured blocks (frame i = block i % K)
 *     font H S        line height H and character spacing S (the two fonts)
 *
 * Sheet format (BitmapFont.load): u8 palette count P, u8 colours per palette C, P*C u32 ARGB;
 * u16 module count, per module u16 w, u16 h, u8 fill, u8 border (255 none); u16 frame count, per
 * frame u8 parts, per part u16 module, s16 x, s16 y, u8 flip; u16 animation count, per animation
 * u8 frames, per frame u16 frame, s16 x, s16 y, u8 duration; u8 line height, s8 spacing.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Packer {
    /**
     * Paths in include and bank lines are resolved against this directory, not the including
     * file's.
     */
    static File srcDir;
    /**
     * out is the last entry started; every data directive appends to it, and included lines keep
     * writing to the same entry.
     */
    static List<ByteArrayOutputStream> entries;
    static ByteArrayOutputStream out;
    /**
     * Set by a raw line anywhere in the pack, including an included file.
     */
    static boolean raw;
    // the sheet being built: its palettes, modules, frames and animations as bytes, and counts
    static ByteArrayOutputStream palettes, modules, frames, anims;
    /**
     * colourCount is the colour count of the latest palette line; tiles and end use that value.
     */
    static int paletteCount, colourCount, moduleCount, frameCount, animCount, lineHeight, spacing;

    /**
     * Each file named digits + ".txt" becomes a pack of the same number, for example 3.txt gives
     * 3. Per-pack state is reset first. A RuntimeException, such as an unknown directive or a bad
     * number, is rethrown with the pack's name (the top file's, even for an include) and stops the
     * build before that pack is written.
     */
    public static void main(String[] args) throws IOException {
        srcDir = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();
        for (File f : srcDir.listFiles()) {
            String name = f.getName();
            if (!name.matches("\\d+\\.txt")) {
                continue;
            }
            entries = new ArrayList<>();
            out = null;
            raw = false;
            palettes = null;
            try {
                run(f);
            } catch (RuntimeException e) {
                throw new IOException(name + ": " + e.getMessage(), e);
            }
            try (FileOutputStream o = new FileOutputStream(new File(outDir, name.substring(0, name.length() - 4)))) {
                o.write(pack());
            }
        }
    }

    /**
     * The header is 6 bytes plus n + 1 offsets, and each entry adds its header byte and its data;
     * the final offset equals the file length. For example, entries of 3 and 5 bytes give offsets
     * 18, 22 and 28, and a 28-byte file.
     */
    static byte[] pack() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (raw) {
            for (ByteArrayOutputStream e : entries) {
                b.write(e.toByteArray(), 0, e.size());
            }
            return b.toByteArray();
        }
        int n = entries.size();
        le(b, n, 2);
        le(b, 1, 2);
        le(b, 0, 2);
        int offset = 6 + 4 * (n + 1);
        for (int i = 0; i <= n; i++) {
            le(b, offset, 4);
            if (i < n) {
                offset += 1 + entries.get(i).size();
            }
        }
        for (ByteArrayOutputStream e : entries) {
            b.write(0);
            b.write(e.toByteArray(), 0, e.size());
        }
        return b.toByteArray();
    }

    static void run(File f) throws IOException {
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String[] w = t.split("\\s+");
            String d = w[0];
            if (d.equals("raw")) {
                raw = true;
            } else if (d.equals("entry")) {
                entries.add(out = new ByteArrayOutputStream());
            } else if (d.equals("include")) {
                run(new File(srcDir, w[1]));
            } else if (d.equals("utf")) {
                // Only the leading whitespace after the directive is dropped; spacing inside the
                // text is kept.
                byte[] s = t.substring(3).trim().getBytes(StandardCharsets.UTF_8);
                out.write(s, 0, s.length);
            } else if (d.equals("u8") || d.equals("s16")) {
                // Each value is written as its low 1 or 2 bytes, so -1 as s16 is FF FF.
                int size = d.equals("u8") ? 1 : 2;
                for (int i = 1; i < w.length; i++) {
                    le(out, num(w[i]), size);
                }
            } else if (d.equals("sine")) {
                for (int i = 0; i < 256; i++) {
                    // i * PI / 128 makes 256 steps per turn: i = 64 gives 256, and i = 192 gives
                    // -256, written as 00 FF FF FF.
                    le(out, (int) Math.round(Math.sin(i * Math.PI / 128) * 256), 4);
                }
            } else if (d.equals("tone")) {
                tone(num(w[1]), num(w[2]));
            } else if (d.equals("bank")) {
                bank(new File(srcDir, w[1]));
            } else {
                // Every other word goes to sheet, which throws for the ones it does not know.
                sheet(d, w);
            }
        }
    }

    static void sheet(String d, String[] w) {
        if (d.equals("sheet")) {
            palettes = new ByteArrayOutputStream();
            modules = new ByteArrayOutputStream();
            frames = new ByteArrayOutputStream();
            anims = new ByteArrayOutputStream();
            paletteCount = colourCount = moduleCount = frameCount = animCount = lineHeight = spacing = 0;
        } else if (d.equals("palette")) {
            colourCount = w.length - 1;
            paletteCount++;
            for (int i = 1; i < w.length; i++) {
                int c = num(w[i]);
                // -1 becomes 0, fully transparent; any other colour gets alpha FF.
                le(palettes, c == -1 ? 0 : 0xFF000000 | c, 4);
            }
        } else if (d.equals("module")) {
            le(modules, num(w[1]), 2);
            le(modules, num(w[2]), 2);
            le(modules, num(w[3]), 1);
            le(modules, w.length > 4 ? num(w[4]) : 255, 1);
            moduleCount++;
        } else if (d.equals("frame") || d.equals("anim")) {
            ByteArrayOutputStream b = d.equals("frame") ? frames : anims;
            // The count byte is the number of whole groups of four; trailing values short of a
            // group are dropped, so the count and the written parts agree. For example, 8 values
            // give 2 parts.
            b.write((w.length - 1) / 4);
            for (int i = 1; i + 3 < w.length; i += 4) {
                le(b, num(w[i]), 2);
                le(b, num(w[i + 1]), 2);
                le(b, num(w[i + 2]), 2);
                le(b, num(w[i + 3]), 1);
            }
            if (b == frames) {
                frameCount++;
            } else {
                animCount++;
            }
        } else if (d.equals("modules") || d.equals("frames") || d.equals("anims")) {
            // one[0] stays null because sheet reads from index 1. For example, "modules 3 8 8 1"
            // runs "module 8 8 1" three times, and a count of 0 or less adds nothing.
            String[] one = new String[w.length - 1];
            System.arraycopy(w, 2, one, 1, w.length - 2);
            for (int i = num(w[1]); i > 0; i--) {
                sheet(d.substring(0, d.length() - 1), one);
            }
        } else if (d.equals("tiles")) {
            int k = num(w[2]);
            for (int i = 0; i < k; i++) {
                // Fill indexes run 1 .. colourCount - 1, skipping index 0. This needs an earlier
                // palette line with at least two colours, because the modulo divides by
                // colourCount - 1.
                sheet("module", new String[] {"", "20", "20", "" + (1 + i % (colourCount - 1)), "0"});
            }
            for (int i = 0; i < num(w[1]); i++) {
                // Frames cycle over the K modules just added. For example, with K = 3 after 10
                // modules and N = 5, they use 10, 11, 12, 10, 11.
                sheet("frame", new String[] {"", "" + (moduleCount - k + i % k), "0", "0", "0"});
            }
        } else if (d.equals("font")) {
            lineHeight = num(w[1]);
            spacing = num(w[2]);
        } else if (d.equals("end")) {
            // The order of these writes must match the sheet format BitmapFont.load reads.
            out.write(paletteCount);
            out.write(colourCount);
            out.write(palettes.toByteArray(), 0, palettes.size());
            le(out, moduleCount, 2);
            out.write(modules.toByteArray(), 0, modules.size());
            le(out, frameCount, 2);
            out.write(frames.toByteArray(), 0, frames.size());
            le(out, animCount, 2);
            out.write(anims.toByteArray(), 0, anims.size());
            out.write(lineHeight);
            // write keeps the low byte, so a negative spacing is stored as its two's-complement
            // s8.
            out.write(spacing);
        } else {
            throw new RuntimeException("unknown directive " + d);
        }
    }

    static void tone(int hz, int ms) {
        // 8 samples per ms: 250 ms gives 2000 samples. The RIFF size is the 36 header bytes after
        // it plus the data.
        int samples = 8000 * ms / 1000;
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + samples, 4);
        byte[] s = "WAVEfmt ".getBytes(StandardCharsets.US_ASCII);
        out.write(s, 0, s.length);
        le(out, 16, 4);
        le(out, 1, 2);      // PCM
        le(out, 1, 2);      // mono
        le(out, 8000, 4);   // sample rate
        le(out, 8000, 4);   // byte rate
        le(out, 1, 2);      // block align
        le(out, 8, 2);      // bits per sample
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            // The level flips every 8000 / (2 * hz) samples, for example about 9 samples at 440
            // Hz. The two levels sit equally around 128, the midpoint of unsigned 8-bit PCM.
            out.write((i * hz * 2 / 8000) % 2 == 0 ? 160 : 96);
        }
    }

    static void bank(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The count and the running end offsets go straight to out, while the text gathers apart
        // and follows them. For example, lines "Hi" and "Yo!" give count 2, ends 2 and 5, then
        // "HiYo!".
        le(out, lines.size(), 4);
        for (String line : lines) {
            byte[] s = line.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8);
            text.write(s, 0, s.length);
            le(out, text.size(), 4);
        }
        // The size check counts the count field, the offsets and the text. A bank over the limit
        // aborts the build, so no partial pack file is written.
        if (4 + 4 * lines.size() + text.size() > 32767) {
            throw new RuntimeException(f + ": bank larger than 32767 bytes");
        }
        out.write(text.toByteArray(), 0, text.size());
    }

    static int num(String s) {
        // Long.decode takes decimal, a minus sign, 0x or # hex, and reads a leading 0 as octal
        // (010 is 8). intValue keeps the low 32 bits, so 0xFFFFFFFF gives -1.
        return Long.decode(s).intValue();
    }

    static void le(ByteArrayOutputStream b, int v, int size) {
        for (int i = 0; i < size; i++) {
            // Low byte first; ByteArrayOutputStream.write keeps only the low 8 bits of each
            // shifted value.
            b.write(v >> (8 * i));
        }
    }
}
