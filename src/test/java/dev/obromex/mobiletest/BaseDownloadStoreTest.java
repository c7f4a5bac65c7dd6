/*
 * Drives the base-archive download flow through RoFiles plugin calls, with Robolectric's download
 * manager shadow acting as the system download service. Before each test, three archives are
 * served over local HTTPS and downloadArchives is called. Setup then polls archiveDownloadStatus
 * until all three files are queued. deliver() writes content to a request's destination, sets its
 * status and byte count, and records a reason code in ShadowDownloadService.REASONS. The status
 * call then maps these to per-file states, messages and errors. Polling through until() is needed
 * because preparing and verifying finish asynchronously.
 */
package dev.obromex.mobiletest;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PAUSED;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import dev.obromex.stubs.StaticFileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** The archives of src/test/assets/public/base-files.json, served by the HTTPS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaseDownloadStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Same order as the status "files" array, which the tests index as main 0, data 1, palette 2.
     */
    private static final String[] NAMES = {"main.grf", "data.grf", "palette.grf"};
    private HttpServer server;
    private Page page;

    static byte[] archive(String name) {
        // 40 repeats of "Master of Magic <name> ": main.grf and data.grf give 1000 bytes,
        // palette.grf gives 1120.
        return ("Master of Magic " + name + " ").repeat(40).getBytes(US_ASCII);
    }

    @Before
    public void start() throws Exception {
        // Files sit at the server root under the same names the published manifest uses.
        for (String name : NAMES) Files.write(folder.newFile(name).toPath(), archive(name));
        server = StaticFileServer.start(folder.getRoot().toPath(), 18443, true);
        // REASONS is static and would otherwise carry reason codes over from an earlier test.
        ShadowDownloadService.REASONS.clear();
        page = new Page();
        page.call("RoFiles", "downloadArchives", "{\"wifiOnly\":false}");
        // The message changes once the preparing work has queued every archive and ended.
        until(status -> status.getString("message").startsWith("Downloading")
                && states(status).equals("[queued, queued, queued]"));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String states(JSONObject status) throws Exception {
        List<String> states = new ArrayList<>();
        JSONArray files = status.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) states.add(files.getJSONObject(i).getString("state"));
        return states.toString();
    }

    private interface Check { boolean test(JSONObject status) throws Exception; }

    /**
     * Up to 400 polls 25 ms apart, about ten seconds, before the test fails.
     */
    private JSONObject until(Check check) throws Exception {
        for (int tries = 0; tries < 400; tries++) {
            JSONObject status = page.call("RoFiles", "archiveDownloadStatus", "{}");
            if (check.test(status)) return status;
            Thread.sleep(25);
        }
        throw new AssertionError("The downloads did not reach the state");
    }

    /** Plays the download service for one archive: writes what it received and reports it. */
    private void deliver(String name, byte[] content, int status, int reason) throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Request ids are not exposed, so the first twenty ids are scanned and matched by
        // destination file name; removed requests return null and are skipped.
        for (long id = 0; id < 20; id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request == null || !shadowOf(request).getDestination().getPath().endsWith("/" + name)) continue;
            // The content is written before the status is set, so a successful status is never
            // seen without its file.
            Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), content);
            shadowOf(request).setBytesSoFar(content.length);
            shadowOf(request).setStatus(status);
            ShadowDownloadService.REASONS.put(id, reason);
        }
    }

    @Test
    public void downloadsVerifiesAndAdoptsTheArchives() throws Exception {
        for (String name : NAMES) deliver(name, archive(name), STATUS_SUCCESSFUL, 0);
        // Waits for verification to finish as well as for readiness, so the message is final.
        JSONObject ready = until(status -> status.getBoolean("archivesReady") && !status.getBoolean("verifying"));
        assertEquals("Game archives downloaded and verified", ready.getString("message"));
        assertEquals("[verified, verified, verified]", states(ready));
        assertEquals(true, page.call("RoFiles", "status", "{}").getBoolean("archivesReady"));
        // Canceling after verification keeps the adopted archives, so ready stays true.
        page.call("RoFiles", "cancelArchiveDownloads", "{}");
        JSONObject canceled = until(status -> status.getString("message").startsWith("Downloads canceled"));
        assertEquals(true, canceled.getBoolean("ready"));
    }

    @Test
    public void cancelRemovesUnverifiedDownloads() throws Exception {
        // A half-written, still-running main.grf that cancel must delete.
        deliver("main.grf", new byte[500], STATUS_RUNNING, 0);
        assertEquals("", page.call("RoFiles", "cancelArchiveDownloads", "{}").optString("error"));
        JSONObject canceled = until(status -> status.getString("message").startsWith("Downloads canceled"));
        assertEquals("[missing, missing, missing]", states(canceled));
        assertEquals(false, canceled.getBoolean("busy"));
        // No regular file is left anywhere under the external files directory, and the download
        // manager holds no request.
        try (var files = Files.walk(page.activity.getExternalFilesDir(null).toPath())) {
            assertEquals(0, files.filter(Files::isRegularFile).count());
        }
        assertEquals(0, shadowOf((DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void reportsEachDownloadState() throws Exception {
        deliver("main.grf", new byte[500], STATUS_RUNNING, 0);
        // data and palette pause with different reasons, and the per-file messages show how each
        // reason is mapped.
        deliver("data.grf", new byte[0], STATUS_PAUSED, 3);
        deliver("palette.grf", new byte[0], STATUS_PAUSED, 1);
        JSONObject status = page.call("RoFiles", "archiveDownloadStatus", "{}");
        assertEquals("[downloading, waiting, waiting]", states(status));
        // downloaded sums every file's bytes so far: 500 + 0 + 0.
        assertEquals(500, status.getLong("downloaded"));
        assertEquals("Waiting for Wi-Fi", status.getJSONArray("files").getJSONObject(1).getString("message"));
        assertEquals("Waiting for connection or Android retry", status.getJSONArray("files").getJSONObject(2).getString("message"));
        assertEquals("Downloading game archives. Android can continue in the background.", status.getString("message"));
        assertEquals("Wait for the game archives to finish downloading",
                page.call("RoFiles", "applyUpdates", "{}").getString("error"));
        // Three failure reasons have specific messages; any other, such as 7, falls back to a
        // generic text that quotes the code.
        Object[][] failures = {{1006, "Not enough phone storage. Free space, then retry."},
            {1008, "The host could not resume this file. Retry to restart the affected download."},
            {1005, "The file link redirected too many times. Check the public download link."},
            {7, "Download failed (Android code 7). Check the connection or public file link, then retry."}};
        for (Object[] failure : failures) {
            // Redelivering main replaces its status each round, so each error is read fresh.
            deliver("main.grf", new byte[0], STATUS_FAILED, (Integer) failure[0]);
            status = page.call("RoFiles", "archiveDownloadStatus", "{}");
            assertEquals(failure[1], status.getJSONArray("files").getJSONObject(0).getString("error"));
        }
        assertEquals("A download needs attention. Retry to restart failed files.", status.getString("message"));
    }

    @Test
    public void retriesAnIncompleteFileOnceThenReportsIt() throws Exception {
        // 100 of 1000 bytes makes main incomplete, so the store queues it once more while the
        // other two wait as downloaded.
        deliver("main.grf", new byte[100], STATUS_SUCCESSFUL, 0);
        deliver("data.grf", archive("data.grf"), STATUS_SUCCESSFUL, 0);
        deliver("palette.grf", archive("palette.grf"), STATUS_SUCCESSFUL, 0);
        until(status -> states(status).equals("[queued, downloaded, downloaded]"));
        // A second short delivery exhausts the single retry.
        deliver("main.grf", new byte[100], STATUS_SUCCESSFUL, 0);
        // The stored failure comes before the job's own status.
        JSONObject status = until(s -> !s.getBoolean("busy") && states(s).equals("[failed, downloaded, downloaded]"));
        assertEquals("main.grf: incomplete download (received 100 of 1000 bytes)", status.getString("message"));
    }
}
