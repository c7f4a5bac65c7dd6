/*
 * Builds THOR patch bytes for tests: zlib packs each entry, header writes the 32-byte prefix
 * shared by both forms, and table or single lays out the rest with little-endian ints.
 */
package dev.obromex.mobiletest;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.Deflater;

/** Writes THOR patches for the tests, their entries packed with zlib. */
final class Thor {
    /**
     * Compresses the whole input as one zlib stream.
     */
    static byte[] zlib(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) output.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return output.toByteArray();
    }

    /** The table form (mode 0x30); a null content marks a removed entry. */
    static byte[] table(Map<String, byte[]> entries) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The name table must fit in 65536 bytes, or put throws BufferOverflowException.
        ByteBuffer table = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
        // Data begins after the 32-byte header and the two ints for table length and table offset,
        // at byte 40.
        int start = 32 + 8;
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            byte[] name = entry.getKey().getBytes(US_ASCII);
            table.put((byte) name.length).put(name).put((byte) (entry.getValue() == null ? 1 : 0));
            if (entry.getValue() == null) continue;
            byte[] packed = zlib(entry.getValue());
            // Offsets are absolute in the file: with one entry packed to 12 bytes it sits at 40,
            // and the table then starts at 52.
            table.putInt(start + data.size()).putInt(packed.length).putInt(entry.getValue().length);
            data.write(packed, 0, packed.length);
        }
        // The table itself is zlib-packed and placed after all entry data.
        byte[] packedTable = zlib(Arrays.copyOf(table.array(), table.position()));
        return header(entries.size(), 0x30, 8 + data.size() + packedTable.length)
                .putInt(packedTable.length).putInt(start + data.size())
                .put(data.toByteArray()).put(packedTable).array();
    }

    /** The single-entry form (mode 0x21). */
    static byte[] single(String path, byte[] content) {
        byte[] packed = zlib(content);
        byte[] name = path.getBytes(US_ASCII);
        // After the header come a flag byte, two ints and a name-length byte, 1 + 4 + 4 + 1 = 10
        // bytes, then the name and the packed content.
        return header(1, 0x21, 10 + name.length + packed.length).put((byte) 0)
                .putInt(packed.length).putInt(content.length).put((byte) name.length).put(name).put(packed).array();
    }

    /**
     * Allocates the full patch: a 24-byte signature, a version byte, the entry count, the mode as
     * a short and one zero byte make 32 bytes, followed by rest.
     */
    private static ByteBuffer header(int count, int mode, int rest) {
        return ByteBuffer.allocate(32 + rest).order(ByteOrder.LITTLE_ENDIAN)
                .put("ASSF (C) 2007 Aeomin DEV".getBytes(US_ASCII)).put((byte) 1).putInt(count)
                .putShort((short) mode).put((byte) 0);
    }
}
