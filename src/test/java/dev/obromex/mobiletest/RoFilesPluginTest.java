/*
 * Exercises the RoFiles plugin end to end through Page, calling plugin methods by name as the web
 * page would and checking the returned data or the error message. Update checks read a release
 * manifest that a local file server serves from the temporary folder, while the release rules are
 * also checked directly against AppReleasePolicy.validate. Link opening is checked through the
 * intents the activity starts, and the performance and keyboard calls through Robolectric shadows
 * of the system services.
 */
package dev.obromex.mobiletest;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.inputmethod.InputMethodManager;

import com.sun.net.httpserver.HttpServer;

import dev.obromex.stubs.StaticFileServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBatteryManager;

@RunWith(RobolectricTestRunner.class)
public class RoFilesPluginTest {
    /**
     * Each test gets a new empty root, which checkAppUpdate writes into and the file server serves
     * from.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private static final String APK = "https://releases.example/downloads/Community-RO-Mobile-1.2.3.apk";
    /**
     * Sixty-four lower-case hex characters, the digest form the policy accepts; its upper-case
     * copy is rejected further down.
     */
    private static final String SHA = "a".repeat(64);
    private Page page;

    @Before
    public void start() {
        // A freshly launched activity per test keeps started intents and plugin state from
        // carrying over between tests.
        page = new Page();
    }

    /**
     * Writes the manifest where the server serves it, or deletes it for a null release, then
     * returns the plugin's answer: its data, or {"error": message}.
     */
    private JSONObject checkAppUpdate(String release) throws Exception {
        File file = new File(folder.getRoot(), "downloads/android-release.json");
        file.getParentFile().mkdirs();
        // Deleting matters because earlier calls in the same test leave the file in place.
        if (release == null) file.delete();
        else Files.write(file.toPath(), release.getBytes(US_ASCII));
        return page.call("RoFiles", "checkAppUpdate", "{}");
    }

    @Test
    public void checksForAnAppUpdate() throws Exception {
        HttpServer server = StaticFileServer.start(folder.getRoot().toPath(), 18080, false);
        try {
            String release = "{\"schema\":1,\"packageName\":\"dev.obromex.mobiletest\",\"version\":\"1.2.3\",\"versionCode\":2,"
                    + "\"downloadUrl\":\"" + APK + "\",\"bytes\":2048,\"sha256\":\"" + SHA + "\"}";
            // The same manifest reports an update with versionCode 2 and none with versionCode 1.
            assertEquals(true, checkAppUpdate(release).getBoolean("updateAvailable"));
            assertEquals(false, checkAppUpdate(release.replace("\"versionCode\":2", "\"versionCode\":1")).getBoolean("updateAvailable"));
            // The manifest may take 32 KiB, no more.
            assertEquals(APK, checkAppUpdate(" ".repeat(32 * 1024 - release.length()) + release).getString("downloadUrl"));
            // The line above pads to exactly 32 * 1024 = 32768 bytes in total and still parses;
            // padding with 32768 spaces before the release goes past the cap by release.length()
            // bytes.
            assertEquals("The app release information is too large", checkAppUpdate(" ".repeat(32 * 1024) + release).getString("error"));
            assertEquals("Unsupported app release information", checkAppUpdate(release.replace("\"schema\":1", "\"schema\":2")).getString("error"));
            // A size of 2 bytes falls below the 1024-byte minimum that the policy test shows.
            assertEquals("The app release information is invalid", checkAppUpdate(release.replace("\"bytes\":2048", "\"bytes\":2")).getString("error"));
            // A null release deletes the file, so the server answers 404 and the plugin names that
            // status.
            assertEquals("The app release server returned HTTP 404", checkAppUpdate(null).getString("error"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns the message of the IOException that validate must throw; assertThrows fails the test
     * if validate accepts the release.
     */
    private static String rejection(String name, String version, long code, String url, long bytes, String sha) {
        return assertThrows(java.io.IOException.class, () -> AppReleasePolicy.validate(name, version, code, url, bytes, sha)).getMessage();
    }

    @Test
    public void releasePolicyRejectsBadReleases() throws Exception {
        String name = AppReleasePolicy.PACKAGE_NAME;
        // Upper bounds that pass: versionCode Integer.MAX_VALUE and a size of 100L << 20 =
        // 104857600 bytes.
        AppReleasePolicy.validate(name, "1.2.3", Integer.MAX_VALUE, APK, 100L << 20, SHA);
        AppReleasePolicy.validate(name, "1.2.3", 1, APK, 1024, SHA);
        String invalid = "The app release information is invalid";
        assertEquals(invalid, rejection("other.app", "1.2.3", 1, APK, 1024, SHA));
        // Integer.MAX_VALUE + 1L = 2147483648, one past the int range, is refused even though the
        // parameter is a long.
        assertEquals(invalid, rejection(name, "1.2.3", Integer.MAX_VALUE + 1L, APK, 1024, SHA));
        // One byte below the 1024 accepted just above.
        assertEquals(invalid, rejection(name, "1.2.3", 1, APK, 1023, SHA));
        assertEquals(invalid, rejection(name, "1.2.3", 1, APK, 1024, SHA.toUpperCase()));
        assertEquals("The app release version is invalid", rejection(name, "1.2", 1, APK, 1024, SHA));
        // Both an explicit :443 port and a link whose version does not match the 1.2.3 passed in
        // get the same refusal.
        for (String url : new String[] {APK.replace("example/", "example:443/"), APK.replace("1.2.3", "1.2.4")})
            assertEquals("The app download link is not an official Community RO APK", rejection(name, "1.2.3", 1, url, 1024, SHA));
        assertEquals("The app download link is invalid", rejection(name, "1.2.3", 1, null, 1024, SHA));
    }

    /**
     * Takes the next activity the page started, checks it is a browsable VIEW intent and returns
     * its URI.
     */
    private String browsed() {
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        return intent.getDataString();
    }

    @Test
    public void opensTheAppDownloadAndCommunityLinks() throws Exception {
        // An accepted update is opened as a link in a browser intent.
        page.call("RoFiles", "downloadAppUpdate", "{\"version\":\"1.2.3\",\"downloadUrl\":\"" + APK + "\"}");
        assertEquals(APK, browsed());
        page.call("RoFiles", "openCommunityLink", "{\"destination\":\"browser\"}");
        assertEquals("https://127.0.0.1/", browsed());
        page.call("RoFiles", "openCommunityLink", "{\"destination\":\"discord\"}");
        assertEquals("https://discord.gg/example-invite", browsed());
        // The link carries 1.2.3 while the call asks for 1.2.4, so the plugin refuses it as
        // validate does.
        assertEquals("The app download link is not an official Community RO APK", page.call("RoFiles", "downloadAppUpdate",
                "{\"version\":\"1.2.4\",\"downloadUrl\":\"" + APK + "\"}").getString("error"));
        assertEquals("Unknown Community RO link", page.call("RoFiles", "openCommunityLink", "{\"destination\":\"x\"}").getString("error"));
        // The two refused calls started nothing: the three accepted intents were already taken by
        // browsed.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void reportsThePerformanceState() throws Exception {
        PowerManager power = (PowerManager) page.activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsPowerSaveMode(true);
        // THERMAL_STATUS_SEVERE is the constant 3, which the plugin reports unchanged as
        // "thermal".
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        ShadowBatteryManager battery = shadowOf((BatteryManager) page.activity.getSystemService(Context.BATTERY_SERVICE));
        battery.setIsCharging(true);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85);
        // The level is the capacity as a fraction: 85 / 100 = 0.85.
        assertEquals("{\"powerSave\":true,\"thermal\":3,\"charging\":true,\"level\":0.85}",
                page.call("RoFiles", "getPerformanceState", "{}").toString());
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 101);
        // A capacity of 101 lies outside 0 to 100, so the answer leaves out "level" instead of
        // reporting it.
        assertFalse(page.call("RoFiles", "getPerformanceState", "{}").has("level"));
    }

    @Test
    public void showsAndHidesTheChatKeyboard() throws Exception {
        InputMethodManager input = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals(true, page.call("RoFiles", "showChatKeyboard", "{}").getBoolean("requested"));
        // Checks that the call reached the input method service, not only that it answered.
        assertTrue(shadowOf(input).isSoftInputVisible());
        assertEquals(true, page.call("RoFiles", "hideChatKeyboard", "{}").getBoolean("requested"));
        assertFalse(shadowOf(input).isSoftInputVisible());
    }
}
