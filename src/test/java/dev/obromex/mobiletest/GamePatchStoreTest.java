/*
 * Tests patch handling. A patch list (plist.txt) and THOR archives are published over local HTTP
 * under patcher/, then fetched and applied through RoFiles calls. GamePatchStore persists the
 * result, and the WebView client's request interception serves it to the page under
 * /_mobile_patches/. Helpers build archives with Thor and compute CRC32 values for data.integrity
 * manifests. The tests cover pending-patch checks, progress events, serving blobs by hash, asset
 * verification, rejection of malformed lists and patches, and repair after the published list
 * changes.
 */
package dev.obromex.mobiletest;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import dev.obromex.stubs.StaticFileServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamePatchStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private Page page;

    @Before
    public void start() throws Exception {
        server = StaticFileServer.start(folder.getRoot().toPath(), 18080, false);
        page = new Page();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Publishes a patch list and the patch files it names. */
    private void publish(String list, Object... files) throws Exception {
        // The list lives at patcher/plist.txt and the patch files in patcher/data.
        File data = new File(folder.getRoot(), "patcher/data");
        data.mkdirs();
        Files.write(new File(data.getParentFile(), "plist.txt").toPath(), list.getBytes(US_ASCII));
        // files alternates name and bytes, so it must have an even length.
        for (int i = 0; i < files.length; i += 2) Files.write(new File(data, (String) files[i]).toPath(), (byte[]) files[i + 1]);
    }

    private static String crc(String content) {
        CRC32 crc = new CRC32();
        crc.update(content.getBytes(US_ASCII));
        // toHexString is lowercase and drops leading zeros; the manifest line prefixes it with 0x.
        return Long.toHexString(crc.getValue());
    }

    /** Patch 1: a resource with its CRC, a desktop file and a removed entry; patch 2: one resource. */
    private void publishTwoPatches() throws Exception {
        Map<String, byte[]> first = new LinkedHashMap<>();
        // The backslash path in mixed case matches the lowercase forward-slash integrity entry;
        // setup.exe is the one Windows file skipped, and a null value marks a removal.
        first.put("Data\\Texture\\a.bmp", "AAA".getBytes(US_ASCII));
        first.put("setup.exe", "MZ".getBytes(US_ASCII));
        first.put("data/old.spr", null);
        first.put("data.integrity", ("data/texture/a.bmp=0x" + crc("AAA") + "\r\n").getBytes(US_ASCII));
        // Lines starting with // or # are ignored, leaving patches 1 and 2.
        publish("// patches\n1 first.thor\n# next\n2 second.thor\n", "first.thor", Thor.table(first),
                "second.thor", Thor.single("data/b.txt", "hello".getBytes(US_ASCII)));
    }

    private String apply(boolean repair) throws Exception {
        // optString yields "" when the call succeeded.
        return page.call("RoFiles", "applyUpdates", "{\"repair\":" + repair + "}").optString("error");
    }

    private WebResourceResponse fetch(String path) {
        return shadowOf(page.webView()).getWebViewClient().shouldInterceptRequest(page.webView(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost" + path); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void checksForPatches() throws Exception {
        publishTwoPatches();
        JSONObject check = page.call("RoFiles", "checkUpdates", "{}");
        // Pending patches come in list order, and latestPatch is the last one.
        assertEquals("[{\"id\":1,\"file\":\"first.thor\"},{\"id\":2,\"file\":\"second.thor\"}]", check.getJSONArray("pending").toString());
        assertEquals("{\"id\":2,\"file\":\"second.thor\"}", check.getJSONObject("latestPatch").toString());
        assertEquals(false, check.getBoolean("repairRequired"));
    }

    @Test
    public void appliesPatchesWithProgress() throws Exception {
        publishTwoPatches();
        // The listener's callback id lets answer() return each progress event in turn.
        String progress = page.send("RoFiles", "addListener", "{\"eventName\":\"progress\"}");
        JSONObject result = page.call("RoFiles", "applyUpdates", "{}");
        assertEquals("{\"message\":\"Game files are up to date\",\"patches\":2,\"resources\":3,\"windowsFilesSkipped\":1,\"total\":2}", result.toString());
        // The first event announces patch 1 of 2, and the next one reports current 2.
        assertEquals("{\"message\":\"Downloading patch 1 of 2\",\"current\":1,\"total\":2}", page.answer(progress).toString());
        assertEquals(2, page.answer(progress).getInt("current"));
        JSONObject status = page.call("RoFiles", "status", "{}");
        assertEquals("{\"id\":2,\"file\":\"second.thor\"}", status.getJSONObject("installedPatch").toString());
        assertEquals(3, status.getInt("resources"));
        assertEquals(0, page.call("RoFiles", "checkUpdates", "{}").getJSONArray("pending").length());
    }

    @Test
    public void servesPatchedFilesToThePage() throws Exception {
        publishTwoPatches();
        apply(false);
        JSONObject index = new JSONObject(new String(fetch("/_mobile_patches/index.json").getData().readAllBytes(), US_ASCII));
        // A removed entry stays in the index as JSON null.
        assertEquals(JSONObject.NULL, index.get("data/old.spr"));
        String hash = index.getJSONObject("data/b.txt").getString("hash");
        // Patch contents are served by hash, with a .bin suffix.
        assertEquals("hello", new String(fetch("/_mobile_patches/" + hash + ".bin").getData().readAllBytes(), US_ASCII));
        // An unknown blob name and a path escaping the patch folder both give 404.
        assertEquals(404, fetch("/_mobile_patches/" + "0".repeat(64) + ".bin").getStatusCode());
        assertEquals(404, fetch("/_mobile_patches/../index.json").getStatusCode());
    }

    @Test
    public void verifiesSavedArchivesAndPatchFiles() throws Exception {
        publishTwoPatches();
        apply(false);
        // Patch verification also requires saved archives.
        assertEquals("Complete archives are required", page.call("RoFiles", "verifyAssets", "{}").getString("error"));
        page.saveArchives();
        assertEquals(2, page.call("RoFiles", "verifyAssets", "{}").getInt("verified"));
        String hash = GamePatchStore.sha("hello".getBytes(US_ASCII));
        // Overwriting the stored blob for "hello" makes verification name the affected resource.
        Files.write(new File(page.activity.getFilesDir(), "game-patches/blobs/" + hash + ".bin").toPath(), new byte[] {1});
        assertEquals("Patch file needs repair: data/b.txt", page.call("RoFiles", "verifyAssets", "{}").getString("error"));
    }

    @Test
    public void readsOnlyAWellFormedPatchList() throws Exception {
        // Each list breaks one rule: a repeated number, a non-.thor file, an extra field, or
        // nothing left after comments.
        String[][] lists = {{"1 a.thor\n1 b.thor\n", "Duplicate patch number"}, {"1 a.zip\n", "Invalid update list"},
            {"1 a.thor extra\n", "Invalid update list"}, {"// nothing\n\n", "The update list is empty"}};
        for (String[] list : lists) {
            publish(list[0]);
            assertEquals(list[1], page.call("RoFiles", "checkUpdates", "{}").getString("error"));
        }
        // Without a list, the server's 404 is reported.
        new File(folder.getRoot(), "patcher/plist.txt").delete();
        assertEquals("Update server returned HTTP 404", page.call("RoFiles", "checkUpdates", "{}").getString("error"));
    }

    @Test
    public void repairsWhenThePatchListChanges() throws Exception {
        publishTwoPatches();
        apply(false);
        // Patch 1 now names a different file, so the history no longer matches.
        publish("1 other.thor\n", "other.thor", Thor.single("data/c.txt", "c".getBytes(US_ASCII)));
        assertEquals(true, page.call("RoFiles", "checkUpdates", "{}").getBoolean("repairRequired"));
        // A plain apply refuses, while repair rebuilds from scratch, leaving only data/c.txt.
        assertEquals("Patch list changed; use Repair files", apply(false));
        assertEquals("", apply(true));
        // A fresh store reads the persisted manifest, which proves the repair was saved.
        JSONObject index = new GamePatchStore(page.activity).manifest();
        assertEquals(1, index.getJSONObject("files").length());
        assertEquals(1, index.getJSONObject("files").getJSONObject("data/c.txt").getInt("size"));
        assertEquals("other.thor", index.getJSONObject("applied").getJSONObject("1").getString("file"));
    }

    @Test
    public void refusesBadPatches() throws Exception {
        byte[] single = Thor.single("data/a.txt", "abc".getBytes(US_ASCII));
        byte[] oversized = single.clone();
        // Writes MAX_ENTRY + 1 as a little-endian int at offset 37, which the reader reports as
        // exceeding the size limit.
        ByteBuffer.wrap(oversized).order(ByteOrder.LITTLE_ENDIAN).putInt(37, ThorArchive.MAX_ENTRY + 1);
        Object[][] patches = {
            {Map.of("a.txt", "abc".getBytes(US_ASCII), "data.integrity", "a.txt=0x1234".getBytes(US_ASCII)), "Integrity check failed for a.txt"},
            {Map.of("a.txt", "abc".getBytes(US_ASCII), "data.integrity", ("a.txt=" + crc("abc") + "\nb.txt=1").getBytes(US_ASCII)),
                "Integrity manifest references an absent patch entry"},
            {Thor.single("../a.txt", new byte[1]), "Invalid THOR archive: Unsafe patch path"},
            {Thor.single("data/a.xyz", new byte[1]), "Unsupported mobile resource: data/a.xyz"},
            {Arrays.copyOf(single, single.length - 2), "Invalid THOR archive: Truncated patch entry"},
            {oversized, "Invalid THOR archive: Patch size exceeds limit"}};
        for (Object[] patch : patches) {
            @SuppressWarnings("unchecked")
            byte[] bytes = patch[0] instanceof Map ? Thor.table((Map<String, byte[]>) patch[0]) : (byte[]) patch[0];
            publish("1 bad.thor\n", "bad.thor", bytes);
            assertEquals(patch[1], apply(false));
        }
        // Every rejected patch left the applied count at zero.
        assertEquals(0, page.call("RoFiles", "status", "{}").getInt("applied"));
    }
}
