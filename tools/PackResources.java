import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build tool: packs the plain-text string list into the resource "l" and writes the resources of
 * the resource list as files named by their ids, with the index "r" that ResourceLoader reads.
 * Images are blank placeholders of one colour and sounds are silent: the game's art is not here.
 * Run by the build as: java tools/PackResources.java strings.txt resources.txt outputDirectory
 */
public class PackResources {

    static final int STRING_COUNT = 137;

    static final int RESOURCE_COUNT = 80;

    public static void main(String[] args) throws IOException {
        File out = new File(args[2]);
        out.mkdirs();
        writeStrings(lines(args[0]), new File(out, "l"));
        int[] index = new int[RESOURCE_COUNT + 1];
        // Unlisted entries are empty and sit at the end of the index, which is also the end marker.
        java.util.Arrays.fill(index, 4 * index.length);
        for (String line : lines(args[1])) {
            String[] f = line.split("\\s+");
            int id = Integer.parseInt(f[0]);
            byte[] data = f[1].equals("png")
                ? png(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4], 16))
                : silentWav();
            Files.write(new File(out, f[0]).toPath(), data);
            index[id] = -data.length;
        }
        try (DataOutputStream r = new DataOutputStream(new FileOutputStream(new File(out, "r")))) {
            for (int entry : index) {
                r.writeInt(entry);
            }
        }
    }

    static List<String> lines(String path) throws IOException {
        List<String> all = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        all.removeIf(l -> l.trim().isEmpty() || l.startsWith("#"));
        return all;
    }

    /**
     * One block: a short block count, 7 bytes naming the block, 137 absolute string offsets, the
     * size of the string data, the strings, then the block's name.
     */
    static void writeStrings(List<String> lines, File file) throws IOException {
        String[] strings = new String[STRING_COUNT];
        java.util.Arrays.fill(strings, "");
        for (String line : lines) {
            int tab = line.indexOf('\t');
            strings[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(data);
        int[] offsets = new int[STRING_COUNT];
        int start = 2 + 7 + 4 * STRING_COUNT + 4;
        for (int i = 0; i < STRING_COUNT; i++) {
            offsets[i] = start + data.size();
            dataOut.writeUTF(strings[i]);
        }
        try (DataOutputStream l = new DataOutputStream(new FileOutputStream(file))) {
            l.writeShort(1);
            l.write("en\0\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
            for (int offset : offsets) {
                l.writeInt(offset);
            }
            l.writeInt(data.size());
            data.writeTo(l);
            l.writeUTF("English");
        }
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * A tenth of a second of silence: 8 kHz, mono, 8-bit PCM, where 128 is the zero level.
     */
    static byte[] silentWav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            out.write(128);
        }
        return bytes.toByteArray();
    }
}
