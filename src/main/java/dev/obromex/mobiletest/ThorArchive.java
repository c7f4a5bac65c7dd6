/*
 * Reads a THOR patch archive from a file. The constructor checks a fixed 24-byte ASCII marker,
 * reads a little-endian header, and builds the entry list either from one inline entry (mode 0x21)
 * or from a zlib-compressed table (mode 0x30). It then checks the entry count, duplicate paths and
 * data bounds. The RandomAccessFile stays open after construction and is shared by content and
 * integrity, which seek into it, so callers must close the archive. Any constructor failure closes
 * the file and is rethrown as an IOException.
 */
package dev.obromex.mobiletest;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class ThorArchive implements Closeable {
    /**
     * Entry names and integrity text are decoded with this single-byte charset, so each byte maps
     * to one char.
     */
    static final Charset ANSI = Charset.forName("windows-1252");
    public final String target;
    public final boolean merge;
    public final List<Entry> entries = new ArrayList<>();
    private final RandomAccessFile file;

    public ThorArchive(File source) throws IOException {
        file = new RandomAccessFile(source, "r");
        try {
            byte[] marker = new byte[24];
            file.readFully(marker);
            if (!"ASSF (C) 2007 Aeomin DEV".equals(new String(marker, StandardCharsets.US_ASCII))) {
                throw new IOException("Not a THOR patch");
            }
            merge = file.readUnsignedByte() == 1;
            // The header fields are read strictly in sequence: merge byte, 4-byte count, 2-byte
            // mode, then a target string with a one-byte length prefix.
            long count = uint();
            int mode = ushort();
            target = read(file.readUnsignedByte());
            if (count > 100000L) {
                throw new IOException("Too many patch entries");
            }
            if (mode == 0x21) {
                // One byte after the header is read and discarded before the inline entry's sizes.
                file.readByte();
                Entry entry = new Entry();
                entry.packed = bounded(uint(), MAX_ENTRY);
                entry.size = bounded(uint(), MAX_ENTRY);
                entry.path = normalize(read(file.readUnsignedByte()));
                // The inline entry's compressed data starts right after its name, so the current
                // file pointer is its offset.
                entry.offset = file.getFilePointer();
                entries.add(entry);
            } else if (mode == 0x30) {
                int table = bounded(uint(), MAX_TABLE);
                long offset = uint();
                // A table offset that points back into the header bytes just read is rejected.
                if (offset < file.getFilePointer()) {
                    throw new IOException("Invalid patch table offset");
                }
                // Passing -1 as expected skips the exact-length check, leaving only the MAX_TABLE
                // cap on the inflated table.
                ByteBuffer buffer = ByteBuffer.wrap(inflate(read(offset, table), -1, MAX_TABLE)).order(ByteOrder.LITTLE_ENDIAN);
                while (buffer.hasRemaining()) {
                    Entry entry = new Entry();
                    // Each record is a one-byte name length, the name, and a flags byte whose bit
                    // 0 marks removal. Only records that are not removed carry three 4-byte
                    // fields: offset, packed size and size. A short record makes ByteBuffer throw,
                    // which the catch below wraps.
                    byte[] name = new byte[Byte.toUnsignedInt(buffer.get())];
                    buffer.get(name);
                    entry.path = normalize(new String(name, ANSI));
                    entry.removed = (buffer.get() & 1) != 0;
                    if (!entry.removed) {
                        entry.offset = Integer.toUnsignedLong(buffer.getInt());
                        entry.packed = bounded(Integer.toUnsignedLong(buffer.getInt()), MAX_ENTRY);
                        entry.size = bounded(Integer.toUnsignedLong(buffer.getInt()), MAX_ENTRY);
                    }
                    entries.add(entry);
                    if (entries.size() > 100000) {
                        throw new IOException("Too many entries");
                    }
                }
            } else {
                throw new IOException("Unsupported THOR mode " + mode);
            }
            // The header count must match what was actually parsed, so a table with extra or
            // missing records fails.
            if (entries.size() != count) {
                throw new IOException("Patch file count mismatch");
            }
            Set<String> paths = new HashSet<>();
            for (Entry entry : entries) {
                if (!paths.add(entry.path)) {
                    throw new IOException("Duplicate patch path");
                }
                // packed is at most MAX_ENTRY, so this long sum cannot overflow.
                if (!entry.removed && entry.offset + entry.packed > file.length()) {
                    throw new IOException("Truncated patch entry");
                }
            }
        } catch (Exception failure) {
            file.close();
            throw new IOException("Invalid THOR archive: " + failure.getMessage(), failure);
        }
    }

    /**
     * Lowercases the path and turns backslashes into slashes, so "Data\\A.spr" becomes
     * "data/a.spr". It rejects empty, absolute, drive-style and control-character paths. Splitting
     * with -1 keeps empty segments, so "a//b" and "a/" fail as well as "." and "..".
     */
    static String normalize(String raw) throws IOException {
        String path = raw.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (path.isEmpty() || path.startsWith("/") || path.contains(":") || path.chars().anyMatch(value -> value < 32)) {
            throw new IOException("Unsafe patch path");
        }
        for (String value : path.split("/", -1)) {
            if (value.isEmpty() || value.equals(".") || value.equals("..")) {
                throw new IOException("Unsafe patch path");
            }
        }
        return path;
    }

    /**
     * Removed entries and zero-length entries yield an empty array. Otherwise the packed bytes are
     * inflated and must expand to exactly size bytes.
     */
    public byte[] content(Entry entry) throws IOException {
        if (entry.removed) {
            return new byte[0];
        }
        if (entry.packed == 0) {
            if (entry.size != 0) {
                throw new IOException("Missing patch data");
            }
            return new byte[0];
        }
        return inflate(read(entry.offset, entry.packed), entry.size, MAX_ENTRY);
    }

    /**
     * Only the entry named data.integrity is parsed; duplicate paths were already rejected. Each
     * line splits at its last '=', so "data/a.txt=0x1A2B" maps "data/a.txt" to 6699. A line with
     * no name before the '=' is rejected.
     */
    public Map<String, Long> integrity() throws IOException {
        Map<String, Long> values = new HashMap<>();
        for (Entry entry : entries) {
            if (!entry.path.equals("data.integrity")) {
                continue;
            }
            for (String line : new String(content(entry), ANSI).split("\r?\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                int separator = line.lastIndexOf('=');
                if (separator < 1) {
                    throw new IOException("Invalid integrity record");
                }
                String hex = line.substring(separator + 1).trim().replaceFirst("^0[xX]", "");
                try {
                    values.put(normalize(line.substring(0, separator).trim()), Long.parseUnsignedLong(hex, 16));
                } catch (NumberFormatException failure) {
                    throw new IOException("Invalid CRC", failure);
                }
            }
        }
        return values;
    }

    /**
     * Expects zlib-wrapped data. limit is checked before each write, so output never exceeds it.
     * Zero output before the stream ends means truncated input or a dictionary request. Trailing
     * bytes after the stream end are rejected.
     */
    static byte[] inflate(byte[] input, int expected, int limit) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(input);
        ByteArrayOutputStream output = new ByteArrayOutputStream(expected < 0 ? 8192 : Math.min(expected, 65536));
        byte[] buffer = new byte[65536];
        try {
            while (!inflater.finished()) {
                int produced = inflater.inflate(buffer);
                if (produced == 0 && !inflater.finished()) {
                    throw new IOException("Incomplete zlib data");
                }
                if ((long) output.size() + produced > limit) {
                    throw new IOException("Expanded patch data exceeds limit");
                }
                output.write(buffer, 0, produced);
            }
            if (inflater.getRemaining() != 0 || (expected >= 0 && output.size() != expected)) {
                throw new IOException("Patch length mismatch");
            }
            return output.toByteArray();
        } catch (DataFormatException failure) {
            throw new IOException("Patch compression checksum failed", failure);
        } finally {
            inflater.end();
        }
    }

    /**
     * The sum is computed in long, so a large offset plus length cannot wrap past the file length
     * check.
     */
    private byte[] read(long offset, int length) throws IOException {
        if (offset < 0 || offset + length > file.length()) {
            throw new EOFException("Patch is truncated");
        }
        byte[] result = new byte[length];
        file.seek(offset);
        file.readFully(result);
        return result;
    }

    /**
     * RandomAccessFile reads big-endian, so the bytes are reversed to get the format's
     * little-endian unsigned value.
     */
    private long uint() throws IOException {
        return Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
    }

    private int ushort() throws IOException {
        return Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
    }

    private String read(int length) throws IOException {
        byte[] value = new byte[length];
        file.readFully(value);
        return new String(value, ANSI);
    }

    /**
     * Inputs come from unsigned reads and are never negative, so only the upper bound needs
     * checking before narrowing to int.
     */
    private static int bounded(long value, int limit) throws IOException {
        if (value > limit) {
            throw new IOException("Patch size exceeds limit");
        }
        return (int) value;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    /**
     * Holds one parsed record. offset, packed and size stay zero when removed is true.
     */
    public static final class Entry {
        public String path;
        public long offset;
        public int packed;
        public int size;
        public boolean removed;
    }

    /**
     * Caps a single inflated entry at 128 MiB and the inflated table at 8 MiB.
     */
    static final int MAX_ENTRY = 128 * 1024 * 1024;
    static final int MAX_TABLE = 8 * 1024 * 1024;
}
