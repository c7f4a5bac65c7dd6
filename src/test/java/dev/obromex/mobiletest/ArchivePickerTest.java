package dev.obromex.mobiletest;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ArchivePickerTest {
    private Page page;
    /**
     * Every value handed to the chooser callback, in order; choose() compares the size before and
     * after the call to tell whether the picker answered synchronously.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void start() {
        page = new Page();
    }

    /** A document that the system picker hands back. */
    private Uri document(String path, String content) throws Exception {
        // Subfolders let two picked documents share a file name, as the duplicate and bad-content
        // picks need.
        File file = new File(page.activity.getExternalFilesDir(null), "game-archives/" + path);
        file.getParentFile().mkdirs();
        // The content is written four times, so "Master of Magic" (15 characters) becomes a
        // 60-byte file and "Master" becomes 24 bytes.
        Files.write(file.toPath(), content.repeat(4).getBytes(US_ASCII));
        return FileProvider.getUriForFile(page.activity, "dev.obromex.mobiletest.fileprovider", file);
    }

    private static WebChromeClient.FileChooserParams params(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // The default intent uses ACTION_GET_CONTENT, so seeing ACTION_OPEN_DOCUMENT instead
            // shows that the picker built its own intent.
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /** Opens the page's multi-file chooser; answers the system picker, if it opened, with the documents. */
    private Uri[] choose(Uri... picked) {
        int before = answers.size();
        page.activity.archivePicker.onShowFileChooser(page.webView(), answers::add,
                params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // No synchronous answer means the picker started the system picker; the picked URIs go
        // back as ClipData items, the first one seeding the clip.
        if (answers.size() == before) {
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
            // picked[0] is read here, so choose() with no arguments works only when a saved choice
            // answers immediately.
            ClipData clip = ClipData.newRawUri("", picked[0]);
            for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
            Intent result = new Intent();
            result.setClipData(clip);
            shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        } else {
            // An immediate answer must not also start an activity.
            assertNull(started);
        }
        // The latest answer, which is null when the picker refused the pick.
        return answers.get(answers.size() - 1);
    }

    @Test
    public void choosesArchivesAndReusesTheSavedChoice() throws Exception {
        Uri main = document("MAIN.GRF", "Master of Magic"), data = document("data.grf", "Event Horizon  ");
        Uri palette = document("palette.grf", "Master of Magic"), notes = document("notes.txt", "notes");
        Uri[] ordered = {main, data, palette};
        // A provider may hand a header over in parts.
        shadowOf(page.activity.getContentResolver()).registerInputStreamSupplier(palette, () -> new SequenceInputStream(
                new ByteArrayInputStream("Master".getBytes(US_ASCII)), new ByteArrayInputStream(" of Magic".getBytes(US_ASCII))));
        // notes.txt is dropped and the archives come back as main, data, palette whatever the pick
        // order; MAIN.GRF counts as main despite its case.
        assertArrayEquals(ordered, choose(palette, notes, main, data));
        // With no documents given, the saved choice is returned without opening the picker.
        assertArrayEquals(ordered, choose());
        page.call("RoFiles", "chooseArchives", "{}");
        Uri rdata = document("rdata.grf", "Master of Magic");
        // After chooseArchives the picker opens again, and rdata.grf is placed after data and
        // before palette.
        assertArrayEquals(new Uri[] {main, data, rdata, palette},
                choose(rdata, palette, data, main));
        // A single-file chooser keeps Capacitor's own.
        page.activity.archivePicker.onShowFileChooser(page.webView(), answers::add,
                params(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void refusesAnInvalidPick() throws Exception {
        Uri main = document("main.grf", "Master of Magic"), data = document("data.grf", "Master of Magic");
        Uri palette = document("palette.grf", "Master of Magic");
        // Refused picks, in order: palette missing, a second main.grf from another folder, a
        // palette with the wrong content, and a palette holding only "Master" repeated.
        Uri[][] picks = {{main, data}, {main, data, palette, document("copy/main.grf", "Master of Magic")},
            {main, data, document("bad/palette.grf", "Not a GRF here.")}, {main, data, document("small/palette.grf", "Master")}};
        for (Uri[] pick : picks) assertNull(choose(pick));
        // Because every pick was refused, nothing was saved and verification reports the archives
        // missing.
        assertEquals("Complete archives are required", page.call("RoFiles", "verifyAssets", "{}").getString("error"));
    }

    private String permission(String origin, String... resources) {
        // Stays "none" if the handler has neither granted nor denied by the time the looper is
        // idle.
        String[] answer = {"none"};
        page.activity.archivePicker.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answer[0] = "grant"; }
            public void deny() { answer[0] = "deny"; }
        });
        // The handler may answer from a posted task, so the main looper is drained before the
        // answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void grantsTheMicrophoneToTheGameServerAlone() {
        // The app already holds the audio permissions, so only the origin and the requested
        // resources decide the outcome.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        assertEquals("grant", permission("https://127.0.0.1", audio));
        // An explicit :443 counts as the default port; another scheme, port or host is denied, and
        // asking for video alongside audio denies the whole request.
        assertEquals("grant", permission("https://127.0.0.1:443", audio));
        assertEquals("deny", permission("http://127.0.0.1", audio));
        assertEquals("deny", permission("https://127.0.0.1:8443", audio));
        assertEquals("deny", permission("https://localhost", audio));
        assertEquals("deny", permission("https://127.0.0.1", audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    }
}
