/*
 * Downloads the required game archives through Android's download service and checks them, keeping
 * job ids, errors and verification receipts in private preferences so that state outlives the
 * object. The constructor reads a bundled JSON manifest giving each archive's name, size, hash and
 * link. status() rebuilds a per-file report from preferences and download-service rows, and once
 * every file has downloaded it schedules verification; when all archives are verified it passes
 * them to ArchivePicker. start(), verification and cancel() all queue work on one shared
 * background thread, and the static flags, shared by every instance, stop overlapping runs and let
 * running loops stop early.
 */
package dev.obromex.mobiletest;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class BaseDownloadStore {
    /**
     * With a single thread, jobs from every instance run in the order they were submitted, so the
     * cleanup queued by cancel() waits until any queued preparation or verification has returned.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Each flag is claimed with compareAndSet and cleared in a finally block; CANCELED is reset
     * only by start(), so after a cancel status() schedules no verification until a new start.
     */
    private static final AtomicBoolean PREPARING = new AtomicBoolean(), VERIFYING = new AtomicBoolean();
    private static final AtomicBoolean CANCELED = new AtomicBoolean();
    /**
     * Written on the worker thread and read by status() on the caller's thread, hence volatile.
     */
    private static volatile String progress = "";
    private static volatile long checkedBytes;
    private final Context context;
    private final DownloadManager manager;
    private final SharedPreferences state;
    private final File directory;
    private final List<BaseArchive> files = new ArrayList<>();

    /**
     * Throws if external storage is missing, or if the manifest is over 32768 bytes, has a schema
     * other than 1, repeats a name or lacks any of the three required names; archives beyond those
     * three are accepted.
     */
    BaseDownloadStore(Context contextValue) throws Exception {
        context = contextValue.getApplicationContext();
        manager = (DownloadManager) contextValue.getSystemService(Context.DOWNLOAD_SERVICE);
        state = contextValue.getSharedPreferences("base-downloads", Context.MODE_PRIVATE);
        File folder = contextValue.getExternalFilesDir(null);
        if (folder == null) throw new IOException("Phone storage is unavailable");
        directory = new File(folder, "game-archives");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot open game download storage");
        byte[] bytes;
        try (InputStream input = contextValue.getAssets().open("public/base-files.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) {
                // Checked before writing, so with 30000 bytes buffered a further 4096-byte read
                // gives 34096 and fails.
                if (output.size() + count > 32768) throw new IOException("Archive manifest too large");
                output.write(buffer, 0, count);
            }
            bytes = output.toByteArray();
        }
        JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (manifest.getInt("schema") != 1) throw new IOException("Unsupported archive manifest");
        JSONArray array = manifest.getJSONArray("files");
        Set<String> names = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            BaseArchive archive = new BaseArchive(
                    item.getString("name"), item.getLong("bytes"), item.getString("sha256"), item.getString("url"));
            if (!names.add(archive.name)) throw new IOException("Duplicate base archive");
            files.add(archive);
        }
        if (!names.containsAll(Arrays.asList("main.grf", "data.grf", "palette.grf")))
            throw new IOException("Base archive manifest is incomplete");
    }

    private File file(BaseArchive archive) throws IOException {
        // Archives sit under game-archives/<sha256>/<name>, so an archive whose manifest hash
        // changes gets a fresh folder.
        File destination = new File(new File(directory, archive.sha256), archive.name);
        // Reject names that would resolve outside the download directory.
        if (!destination.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator))
            throw new IOException("Invalid download destination");
        return destination;
    }

    /**
     * The receipt ties a verification to the exact file on disk: a change in its length or
     * modified time, as after a re-download, makes verified() false.
     */
    private String receipt(BaseArchive archive) throws IOException {
        File destination = file(archive);
        return archive.sha256 + ":" + destination.length() + ":" + destination.lastModified();
    }

    /**
     * No hashing happens here: only existence, the manifest size and the stored receipt are
     * compared, so status polling stays cheap.
     */
    private boolean verified(BaseArchive archive) throws IOException {
        return file(archive).isFile() && file(archive).length() == archive.bytes
                && receipt(archive).equals(state.getString("verified_" + archive.name, ""));
    }

    /**
     * Returns the saved job id; failing that, it scans every download-service row for one whose
     * local URI is this archive's destination and saves its id, and returns -1 when none matches.
     */
    private long job(BaseArchive archive) throws IOException {
        long id = state.getLong("job_" + archive.sha256, -1L);
        if (id >= 0) return id;
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            String expected = Uri.fromFile(file(archive)).toString();
            while (cursor != null && cursor.moveToNext()) {
                if (expected.equals(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)))) {
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    state.edit().putLong("job_" + archive.sha256, id).commit();
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Precedence is fixed: a verified file wins over a stored error, and a stored error wins over
     * the service's live status, so an archive stays failed until enqueue() or removeIncomplete()
     * clears its error_ key.
     */
    private JSONObject download(BaseArchive archive) throws Exception {
        JSONObject item = new JSONObject().put("name", archive.name).put("total", archive.bytes).put("downloaded", 0)
                .put("state", "missing");
        if (verified(archive)) return item.put("downloaded", archive.bytes).put("state", "verified");
        String failure = state.getString("error_" + archive.sha256, "");
        if (!failure.isEmpty())
            return item.put("state", "failed").put("downloaded", file(archive).isFile() ? file(archive).length() : 0)
                    .put("error", failure);
        long id = job(archive);
        if (id < 0) return item;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                // Clamped to the range 0 to archive.bytes so the sum in status() never exceeds the
                // total.
                item.put("downloaded", Math.max(0, Math.min(archive.bytes, downloaded)));
                switch (status) {
                    case DownloadManager.STATUS_RUNNING: return item.put("state", "downloading");
                    case DownloadManager.STATUS_PAUSED:
                        // Only a download queued for Wi-Fi says so; every other pause reason gets
                        // the generic message.
                        return item.put("state", "waiting").put("message", reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI ? "Waiting for Wi-Fi"
                                : "Waiting for connection or Android retry");
                    case DownloadManager.STATUS_PENDING: return item.put("state", "queued");
                    // A finished transfer is only "downloaded"; it reaches "verified" after the
                    // hash check stores a receipt.
                    case DownloadManager.STATUS_SUCCESSFUL: return item.put("state", "downloaded");
                    case DownloadManager.STATUS_FAILED:
                        return item.put("state", "failed").put("error", failure(reason));
                }
            }
        }
        return item;
    }

    /**
     * Three known reason codes get specific advice; any other code appears in the message as a
     * number.
     */
    private String failure(int reason) {
        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) return "Not enough phone storage. Free space, then retry.";
        if (reason == DownloadManager.ERROR_CANNOT_RESUME) return "The host could not resume this file. Retry to restart the affected download.";
        if (reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS) return "The file link redirected too many times. Check the public download link.";
        return "Download failed (Android code " + reason + "). Check the connection or public file link, then retry.";
    }

    /**
     * Besides reporting, this call has side effects: it may schedule verification or adopt the
     * archives and end the active run.
     */
    JSONObject status() throws Exception {
        JSONArray items = new JSONArray();
        long total = 0, downloaded = 0;
        boolean configured = true, downloadedComplete = true, verifiedComplete = true, failed = false, active = false;
        for (BaseArchive archive : files) {
            JSONObject item = download(archive);
            items.put(item);
            total += archive.bytes;
            downloaded += item.getLong("downloaded");
            String stateName = item.getString("state");
            // One archive with an empty link marks the whole set as not configured.
            configured &= !archive.url.isEmpty();
            verifiedComplete &= stateName.equals("verified");
            downloadedComplete &= stateName.equals("verified") || stateName.equals("downloaded");
            failed |= stateName.equals("failed");
            active |= Arrays.asList("queued", "downloading", "waiting").contains(stateName);
        }
        boolean requested = state.getBoolean("active", false);
        // Verification starts only during a user-started run, with every file downloaded, at least
        // one unverified, no preparation running and no cancel pending.
        if (requested && downloadedComplete && !verifiedComplete && !PREPARING.get() && !CANCELED.get()) scheduleVerification();
        // Covers a run in which every archive is already verified, adopting them without the
        // verification worker.
        if (requested && verifiedComplete && !PREPARING.get() && !VERIFYING.get()) {
            adopt();
            state.edit().putBoolean("active", false).putString("error", "").commit();
        }
        String message;
        String error = state.getString("error", "");
        // Message priority: worker progress, then a stored error, then completion, missing links,
        // failures, active downloads, idle.
        if (VERIFYING.get() || PREPARING.get()) message = progress;
        else if (!error.isEmpty()) message = error;
        else if (verifiedComplete) message = "Game archives downloaded and verified";
        else if (!configured) message = "Download links are being prepared. You can still choose local game files.";
        else if (failed) message = "A download needs attention. Retry to restart failed files.";
        else if (active) message = "Downloading game archives. Android can continue in the background.";
        else message = "Ready to download game archives";
        return new JSONObject().put("configured", configured).put("busy", PREPARING.get() || VERIFYING.get() || active)
                .put("verifying", VERIFYING.get()).put("checkedBytes", checkedBytes).put("ready", verifiedComplete)
                .put("files", items).put("downloaded", downloaded).put("total", total)
                .put("available", directory.getUsableSpace()).put("message", message)
                .put("wifiOnly", state.getBoolean("wifiOnly", true));
    }

    /**
     * Throws before touching any state if a link is empty or if preparation or verification is
     * already running.
     */
    void start(boolean wifiOnly) throws Exception {
        for (BaseArchive archive : files)
            if (archive.url.isEmpty()) throw new IOException("Public download links are not configured yet");
        if (VERIFYING.get() || !PREPARING.compareAndSet(false, true))
            throw new IOException("Game file setup is already running");
        CANCELED.set(false);
        progress = "Checking download links and phone storage…";
        state.edit().putString("error", "").putBoolean("active", true).putBoolean("wifiOnly", wifiOnly).commit();
        WORK.execute(() -> {
            try {
                // Keep 256 MiB of headroom on top of the remaining download size.
                long required = 256L << 20;
                for (BaseArchive archive : files) {
                    if (!verified(archive)) {
                        JSONObject item = download(archive);
                        required += item.getString("state").equals("failed") ? archive.bytes
                                : Math.max(0, archive.bytes - item.getLong("downloaded"));
                    }
                }
                if (directory.getUsableSpace() < required)
                    throw new IOException("Not enough phone storage. Need "
                            + String.format(Locale.ROOT, "%.2f GB", required / 1_000_000_000.0) + " free for these downloads.");
                for (BaseArchive archive : files) {
                    if (CANCELED.get()) return;
                    if (verified(archive)) continue;
                    String currentState = download(archive).getString("state");
                    // Archives the service already holds are left alone; only missing or failed
                    // ones are preflighted, cleared and queued again.
                    if (Arrays.asList("queued", "downloading", "waiting", "downloaded").contains(currentState)) continue;
                    progress = "Checking " + archive.name + " download link…";
                    String url = archive.preflight();
                    if (CANCELED.get()) return;
                    removeIncomplete(archive);
                    // Clearing the retry marker gives each new run its one retry again.
                    state.edit().remove("retry_" + archive.sha256).commit();
                    enqueue(archive, url, wifiOnly);
                }
            } catch (Exception error) {
                // The active flag stays set, so status() shows this error while the run still
                // counts as requested.
                state.edit().putString("error", error.getMessage() == null ? "Could not start downloads" : error.getMessage()).commit();
            } finally {
                PREPARING.set(false);
            }
        });
    }

    private void scheduleVerification() {
        // A second call while verification is running or queued returns at once.
        if (!VERIFYING.compareAndSet(false, true)) return;
        checkedBytes = 0;
        progress = "Checking downloaded game archives…";
        WORK.execute(() -> {
            try {
                long completed = 0;
                for (BaseArchive archive : files) {
                    if (CANCELED.get()) return;
                    if (verified(archive)) {
                        completed += archive.bytes;
                        continue;
                    }
                    // Captured for the callback, which makes checkedBytes cumulative: with a
                    // 100-byte archive already verified, 30 bytes into the next gives 130.
                    final long base = completed;
                    progress = "Verifying " + archive.name + "…";
                    try {
                        archive.verify(file(archive), CANCELED::get, bytes -> checkedBytes = base + bytes);
                    } catch (BaseArchive.IncompleteDownloadException error) {
                        // An incomplete file is re-downloaded once before it counts as failed.
                        if (CANCELED.get() || state.getInt("retry_" + archive.sha256, 0) >= 1) {
                            // Storing error_ makes download() report this archive as failed until
                            // it is queued again.
                            state.edit().putString("error_" + archive.sha256, error.getMessage()).commit();
                            throw error;
                        }
                        progress = "Retrying incomplete " + archive.name + " once…";
                        String url = archive.preflight();
                        removeIncomplete(archive);
                        state.edit().putInt("retry_" + archive.sha256, 1).commit();
                        enqueue(archive, url, state.getBoolean("wifiOnly", true));
                        // This pass ends without adopting; once the new download completes, the
                        // next status() poll schedules verification again.
                        return;
                    } catch (Exception error) {
                        state.edit().putString("error_" + archive.sha256, error.getMessage()).commit();
                        throw error;
                    }
                    if (CANCELED.get()) return;
                    // The receipt is written only after verify() returns, and only if no cancel
                    // arrived meanwhile.
                    state.edit().putString("verified_" + archive.name, receipt(archive)).remove("retry_" + archive.sha256).commit();
                    completed += archive.bytes;
                }
                if (CANCELED.get()) return;
                adopt();
                state.edit().putBoolean("active", false).putString("error", "").commit();
                progress = "Game archives ready. Tap Update game to install the latest patches.";
            } catch (Exception error) {
                // After a cancel nothing is stored here, so the message written by cancel()'s
                // cleanup stands.
                if (!CANCELED.get()) {
                    state.edit().putString("error", error.getMessage() == null ? "Archive verification failed" : error.getMessage())
                            .putBoolean("active", false).commit();
                }
            } finally {
                VERIFYING.set(false);
            }
        });
    }

    /**
     * Re-checks every archive, throwing if any is unverified, and passes the files in manifest
     * order.
     */
    private void adopt() throws Exception {
        List<File> verifiedFiles = new ArrayList<>();
        for (BaseArchive archive : files) {
            if (!verified(archive)) throw new IOException("Archives are not verified yet");
            verifiedFiles.add(file(archive));
        }
        ArchivePicker.saveDownloaded(context, verifiedFiles);
    }

    private void enqueue(BaseArchive archive, String url, boolean wifiOnly) throws Exception {
        File destination = file(archive);
        if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs())
            throw new IOException("Cannot create archive directory");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("Community RO · " + archive.name).setDescription("Game archive · " + archive.sha256)
                .setDestinationInExternalFilesDir(context, null, "game-archives/" + archive.sha256 + "/" + archive.name)
                .setMimeType("application/octet-stream")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(!wifiOnly).setAllowedOverRoaming(false);
        if (wifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // Asks for an unencoded body so the bytes on disk can match the manifest size.
        request.addRequestHeader("Accept-Encoding", "identity");
        long id = manager.enqueue(request);
        // Saving the new id and clearing the stored error makes download() follow this job.
        state.edit().putLong("job_" + archive.sha256, id).remove("error_" + archive.sha256).commit();
    }

    /**
     * The flag takes effect at once so running loops stop at their next check, while the cleanup
     * waits behind them on the worker.
     */
    void cancel() {
        CANCELED.set(true);
        state.edit().putBoolean("active", false).commit();
        WORK.execute(() -> {
            try {
                // Verified archives are kept; every other archive loses its job, partial file and
                // saved keys.
                for (BaseArchive archive : files) if (!verified(archive)) removeIncomplete(archive);
                state.edit().putString("error", "Downloads canceled. Completed, verified archives are kept.").commit();
            } catch (Exception error) {
                state.edit().putString("error", error.getMessage()).commit();
            }
        });
    }

    /**
     * Does nothing for a verified archive; otherwise it removes the service job, deletes any
     * partial file and clears the job, error and receipt keys.
     */
    private void removeIncomplete(BaseArchive archive) throws Exception {
        if (verified(archive)) return;
        long id = job(archive);
        if (id >= 0) manager.remove(id);
        File destination = file(archive);
        // A file that exists but cannot be deleted throws, leaving its keys in place.
        if (destination.exists() && !destination.delete()) throw new IOException("Could not reset incomplete " + archive.name);
        state.edit().remove("job_" + archive.sha256).remove("error_" + archive.sha256)
                .remove("verified_" + archive.name).commit();
    }
}
