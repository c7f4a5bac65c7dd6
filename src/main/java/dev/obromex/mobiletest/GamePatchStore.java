/*
 * Downloads the numbered patch archives named in a remote list, checks their entries against a
 * CRC32 integrity table, and stores each kept entry as a blob named by its SHA-256. A JSON index
 * records two maps: files, from path to hash and size or to a null delete marker, and applied,
 * from patch id to archive name. apply runs patchList, manifest, download and then commit for each
 * new patch, while serve hands the files map and blobs to the WebView. A static BUSY flag, shared
 * by every instance, keeps apply and verify from running together, and status reports the shared
 * progress message.
 */
package dev.obromex.mobiletest;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GamePatchStore {
    /**
     * Base URL for both plist.txt and data/<name>; the cro.patchSource system property replaces it
     * when set.
     */
    private static final String SOURCE = System.getProperty("cro.patchSource", "http://203.0.113.10/patcher/");
    /**
     * Static so one flag covers every instance; apply and verify claim it with compareAndSet and
     * release it in finally.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * Volatile because apply writes it while status may read it from another thread.
     */
    private static volatile String progress = "Ready";
    /**
     * Holds index.json and the blobs folder under app-private storage; cache holds the single
     * reused download.thor.
     */
    private final File directory;
    private final File blobs;
    private final File cache;
    private final AtomicFile index;

    GamePatchStore(Context context) {
        directory = new File(context.getFilesDir(), "game-patches");
        blobs = new File(directory, "blobs");
        cache = new File(context.getCacheDir(), "game-patches");
        //noinspection ResultOfMethodCallIgnored
        blobs.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        cache.mkdirs();
        // AtomicFile writes go to a separate file that replaces the index only on finishWrite, so
        // a read sees the old or the new index, never half of one.
        index = new AtomicFile(new File(directory, "index.json"));
    }

    /**
     * With no index yet this returns empty files and applied objects, so callers can use
     * getJSONObject without checks; an existing index is read up to 16 << 20 = 16,777,216 bytes.
     */
    JSONObject manifest() throws Exception {
        if (!index.getBaseFile().exists())
            return new JSONObject().put("files", new JSONObject()).put("applied", new JSONObject());
        try (InputStream input = index.openRead()) {
            return new JSONObject(new String(readBounded(input, 16 << 20), StandardCharsets.UTF_8));
        }
    }

    /**
     * Picks the largest numeric key whose value is an object, comparing as integers, so keys "9",
     * "10" and "x" give id 10, and "x" is skipped; with no such key the result is an empty object.
     */
    private static JSONObject installedPatch(JSONObject applied) throws JSONException {
        int id = 0;
        JSONObject latest = new JSONObject();
        for (var keys = applied.keys(); keys.hasNext(); ) {
            String key = keys.next();
            final int candidate;
            try {
                candidate = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
                continue;
            }
            JSONObject record = applied.optJSONObject(key);
            if (candidate > id && record != null) {
                id = candidate;
                latest = new JSONObject().put("id", id).put("file", record.optString("file"));
            }
        }
        return latest;
    }

    /**
     * Reads the index fresh on each call and combines it with the in-memory busy flag and progress
     * text.
     */
    JSONObject status() throws Exception {
        JSONObject raw = manifest();
        return new JSONObject().put("busy", BUSY.get()).put("message", progress)
                .put("applied", raw.getJSONObject("applied").length())
                .put("installedPatch", installedPatch(raw.getJSONObject("applied")))
                .put("resources", raw.getJSONObject("files").length());
    }

    private static HttpURLConnection connection(String file) throws IOException {
        HttpURLConnection value = (HttpURLConnection) new URL(SOURCE + file).openConnection();
        // Redirects are not followed, so any 3xx answer fails the non-200 check below.
        value.setInstanceFollowRedirects(false);
        value.setConnectTimeout(15000);
        value.setReadTimeout(30000);
        // Identity encoding keeps the bytes read equal to Content-Length, which download compares.
        value.setRequestProperty("Accept-Encoding", "identity");
        // getResponseCode sends the request; a non-200 answer disconnects before throwing.
        if (value.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int response = value.getResponseCode();
            value.disconnect();
            throw new IOException("Update server returned HTTP " + response);
        }
        return value;
    }

    /**
     * Reads at most 1 MiB of list text and returns it sorted by id, whatever the order of lines in
     * the list.
     */
    private JSONArray patchList() throws Exception {
        HttpURLConnection connection = connection("plist.txt");
        String text;
        try (InputStream input = connection.getInputStream()) {
            text = new String(readBounded(input, 1 << 20), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        TreeMap<Integer, String> patches = new TreeMap<>();
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            // Blank lines and lines starting with // or # are skipped; every other line must hold
            // exactly a number and a .thor name or the whole list is rejected.
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+");
            // One to nine digits always fits in an int, at most 999,999,999.
            if (parts.length != 2 || !parts[0].matches("[0-9]{1,9}")
                    || !parts[1].matches("[A-Za-z0-9_.-]+\\.thor"))
                throw new IOException("Invalid update list");
            int id = Integer.parseInt(parts[0]);
            // put returns the earlier name for a repeated id; a repeated id or id 0 rejects the
            // list.
            if (id < 1 || patches.put(id, parts[1]) != null)
                throw new IOException("Duplicate patch number");
        }
        // Guarantees the list is non-empty, which check relies on when it reads the last entry.
        if (patches.isEmpty()) throw new IOException("The update list is empty");
        JSONArray list = new JSONArray();
        for (var entry : patches.entrySet())
            list.put(new JSONObject().put("id", entry.getKey()).put("file", entry.getValue()));
        return list;
    }

    /**
     * An id missing from applied becomes pending; an applied id whose archive name changed sets
     * repairRequired instead.
     */
    JSONObject check() throws Exception {
        JSONArray list = patchList();
        JSONArray pending = new JSONArray();
        JSONObject applied = manifest().getJSONObject("applied");
        boolean repair = false;
        for (int index = 0; index < list.length(); index++) {
            JSONObject patch = list.getJSONObject(index);
            JSONObject record = applied.optJSONObject(patch.get("id").toString());
            if (record == null) pending.put(patch);
            else if (!patch.getString("file").equals(record.optString("file"))) repair = true;
        }
        return new JSONObject().put("total", list.length()).put("pending", pending)
                .put("repairRequired", repair).put("applied", applied.length())
                .put("installedPatch", installedPatch(applied))
                .put("latestPatch", list.getJSONObject(list.length() - 1));
    }

    JSONObject apply(boolean repairAll, Consumer<JSONObject> events) throws Exception {
        if (!BUSY.compareAndSet(false, true)) throw new IOException("An update is already running");
        int patchesApplied = 0;
        int assets = 0;
        int skipped = 0;
        try {
            JSONArray list = patchList();
            JSONObject base = manifest();
            // Repair starts from an empty index so every patch is downloaded again; the result is
            // committed only once at the end, so a failure leaves the old index in place.
            if (repairAll) base = new JSONObject().put("files", new JSONObject())
                    .put("applied", new JSONObject());
            for (int index = 0; index < list.length(); index++) {
                JSONObject patch = list.getJSONObject(index);
                String id = patch.get("id").toString();
                String file = patch.getString("file");
                JSONObject existing = base.getJSONObject("applied").optJSONObject(id);
                if (existing != null) {
                    // A recorded id whose name no longer matches stops the update instead of
                    // mixing two versions.
                    if (!file.equals(existing.getString("file")))
                        throw new IOException("Patch list changed; use Repair files");
                    continue;
                }
                // Shown 1-based: the first of 12 patches reads "Downloading patch 1 of 12".
                progress = "Downloading patch " + (index + 1) + " of " + list.length();
                events.accept(new JSONObject().put("message", progress).put("current", index + 1)
                        .put("total", list.length()));
                File temporary = download(file);
                // A deep copy through toString, so an exception partway through a patch leaves
                // base unchanged.
                JSONObject next = new JSONObject(base.toString());
                try (ThorArchive archive = new ThorArchive(temporary)) {
                    // Merge archives aimed at any target other than main.grf, ignoring case, are
                    // refused; an empty target passes.
                    if (archive.merge && !archive.target.isEmpty()
                            && !archive.target.equalsIgnoreCase("main.grf")) {
                        throw new IOException("Patch targets " + archive.target
                                + "; a mobile compatibility update is required");
                    }
                    // Maps entry paths to expected CRC32 values; entries absent from the map go
                    // unchecked.
                    Map<String, Long> digests = archive.integrity();
                    HashSet<String> verified = new HashSet<>();
                    for (ThorArchive.Entry entry : archive.entries) {
                        // data.integrity holds the table itself, so it is neither checked nor
                        // stored.
                        if (entry.path.equals("data.integrity")) continue;
                        byte[] content = archive.content(entry);
                        Long expected = digests.get(entry.path);
                        if (expected != null) {
                            CRC32 crc = new CRC32();
                            crc.update(content);
                            // getValue gives the unsigned 32-bit CRC as a long, compared after
                            // unboxing the expected Long.
                            if (crc.getValue() != expected)
                                throw new IOException("Integrity check failed for " + entry.path);
                            // Checked before the desktop filter, so skipped entries still count
                            // toward the completeness test after the loop.
                            verified.add(entry.path);
                        }
                        // classify throws on an unknown extension, which aborts the whole patch.
                        if (MobilePatchPolicy.classify(entry.path)
                                == MobilePatchPolicy.Kind.DESKTOP) {
                            skipped++;
                            continue;
                        }
                        JSONObject files = next.getJSONObject("files");
                        if (entry.removed) {
                            // A JSON null marks the path as deleted; it is counted as an asset and
                            // verify skips it.
                            files.put(entry.path, JSONObject.NULL);
                            assets++;
                            continue;
                        }
                        String hash = sha(content);
                        File blob = new File(blobs, hash + ".bin");
                        // Blobs are keyed by content hash, so equal content from any entry or
                        // patch shares one file; a missing blob or one whose hash no longer
                        // matches is rewritten.
                        if (!blob.exists() || !sha(blob).equals(hash)) {
                            AtomicFile value = new AtomicFile(blob);
                            FileOutputStream output = null;
                            try {
                                output = value.startWrite();
                                output.write(content);
                                value.finishWrite(output);
                            } catch (Exception error) {
                                // failWrite drops the partial file so no blob is left half-written
                                // under a valid hash name.
                                if (output != null) value.failWrite(output);
                                throw error;
                            }
                        }
                        files.put(entry.path, new JSONObject().put("hash", hash)
                                .put("size", content.length));
                        assets++;
                    }
                    // Every path in the integrity table must have been seen and matched; otherwise
                    // the patch fails.
                    if (!verified.containsAll(digests.keySet()))
                        throw new IOException("Integrity manifest references an absent patch entry");
                }
                next.getJSONObject("applied").put(id, new JSONObject().put("file", file)
                        .put("sha256", sha(temporary)));
                // Normal updates save after each patch, so those already finished stay recorded if
                // a later one fails.
                if (!repairAll) commit(next);
                base = next;
                patchesApplied++;
                // The next download overwrites the same file, so the delete result is not needed.
                temporary.delete();
            }
            if (repairAll) commit(base);
            progress = "Game files are up to date";
            return new JSONObject().put("message", progress).put("patches", patchesApplied)
                    .put("resources", assets).put("windowsFilesSkipped", skipped)
                    .put("total", list.length());
        } catch (Exception error) {
            // Kept for status before the error goes to the caller; finally still clears BUSY.
            progress = "Update stopped: " + error.getMessage();
            throw error;
        } finally {
            BUSY.set(false);
        }
    }

    JSONObject verify() throws Exception {
        // Takes the same flag as apply so blobs are not checked while they are being written.
        if (!BUSY.compareAndSet(false, true)) throw new IOException("Wait for the update to finish");
        try {
            JSONObject files = manifest().getJSONObject("files");
            int checked = 0;
            for (var names = files.keys(); names.hasNext(); ) {
                String name = names.next();
                if (files.isNull(name)) continue; // A deliberate delete marker, not a cached asset.
                JSONObject entry = files.getJSONObject(name);
                File blob = new File(blobs, entry.getString("hash") + ".bin");
                // A blob must exist, match the recorded size and hash to its name; the first
                // failure throws with the asset path.
                if (!blob.isFile() || blob.length() != entry.getLong("size")
                        || !sha(blob).equals(entry.getString("hash")))
                    throw new IOException("Patch file needs repair: " + name);
                checked++;
            }
            return new JSONObject().put("verified", checked)
                    .put("message", "Saved archives are readable; " + checked
                            + " patch files passed checksum verification");
        } finally {
            BUSY.set(false);
        }
    }

    private File download(String name) throws Exception {
        // One fixed file is enough because BUSY allows only one apply at a time.
        File file = new File(cache, "download.thor");
        HttpURLConnection connection = connection("data/" + name);
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            long total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // The cap is 256L << 20 = 268,435,456 bytes, computed as a long.
                if (total > 256L << 20) throw new IOException("Patch exceeds download limit");
                output.write(buffer, 0, read);
            }
            // Synced to disk before archive reading and hashing start.
            output.getFD().sync();
            // getContentLengthLong returns -1 when the server sends no length, and then the
            // comparison is skipped.
            if (connection.getContentLengthLong() >= 0
                    && total != connection.getContentLengthLong())
                throw new IOException("Patch download is incomplete");
            return file;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Replaces index.json as a whole; on error failWrite discards the new data and the old index
     * stays.
     */
    private void commit(JSONObject value) throws Exception {
        FileOutputStream output = null;
        try {
            output = index.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            index.finishWrite(output);
        } catch (Exception error) {
            if (output != null) index.failWrite(output);
            throw error;
        }
    }

    /**
     * Answers index.json with only the files map, or a blob whose name is exactly 64 lowercase hex
     * digits plus .bin, read from the blobs folder.
     */
    WebResourceResponse serve(String path) {
        try {
            InputStream input;
            String type;
            if (path.equals("/_mobile_patches/index.json")) {
                input = new ByteArrayInputStream(manifest().getJSONObject("files").toString()
                        .getBytes(StandardCharsets.UTF_8));
                type = "application/json";
            } else if (path.matches("/_mobile_patches/[a-f0-9]{64}\\.bin")) {
                input = new FileInputStream(new File(blobs, path.substring(path.lastIndexOf('/') + 1)));
                type = "application/octet-stream";
            } else throw new FileNotFoundException();
            return new WebResourceResponse(type, null, HttpURLConnection.HTTP_OK, "OK",
                    Collections.singletonMap("Cache-Control", "no-store"), input);
        } catch (Exception ignored) {
            return new WebResourceResponse("text/plain", "UTF-8", HttpURLConnection.HTTP_NOT_FOUND, "Not Found",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Collects a stream into memory, throwing before any chunk that would take the total above
     * limit.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The long addition keeps the sum from overflowing an int near the limit.
            if (output.size() + (long) read > limit) throw new IOException("Response is too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 0xff gives two digits for negative bytes, so -1 becomes "ff" rather than a
        // sign-extended value.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    static String sha(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Streams the file in 64 KiB chunks, so large blobs are hashed without loading them whole.
     */
    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }
}
