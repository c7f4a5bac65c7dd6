/*
 * Routes the game page's multi-file chooser to a set of GRF archives, and denies every web
 * permission request except one microphone grant. On a chooser request it first tries the archive
 * list stored in shared preferences. If that list is missing or no longer valid, or
 * replaceOnNextOpen was called, it opens the system document picker and stores the validated pick.
 * The static validate, shared by the picker result, saved and saveDownloaded, checks names, sizes
 * and headers and returns URIs in a fixed order.
 */
package dev.obromex.mobiletest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public final class ArchivePicker extends BridgeWebChromeClient {
    /**
     * These are the accepted file names, matched after lowercasing, and the order in which
     * validated URIs are returned; rdata.grf is the only optional one.
     */
    private static final List<String> ORDER = Arrays.asList(
        "main.grf", "data.grf", "rdata.grf", "palette.grf");
    private final ActivityResultLauncher<Intent> picker;
    private final Bridge owner;
    /**
     * Holds the chooser callback waiting on the system picker. A non-null value means a picker is
     * open, and further chooser requests are cancelled until its result arrives.
     */
    private ValueCallback<Uri[]> pending;
    private boolean replace;

    ArchivePicker(Bridge bridge) {
        super(bridge);
        owner = bridge;
        picker = bridge.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ValueCallback<Uri[]> callback = pending;
            // Cleared before any other work so the callback is answered exactly once, even if the
            // handling below throws.
            pending = null;
            if (callback == null) {
                return;
            }
            try {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    // Null reports a cancelled chooser to the WebView, so the page is not left
                    // waiting.
                    callback.onReceiveValue(null);
                    return;
                }
                Intent intent = result.getData();
                List<Uri> uris = new ArrayList<>();
                // Multiple selections arrive as ClipData; a single pick may set only the data URI.
                if (intent.getClipData() != null) {
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                        uris.add(intent.getClipData().getItemAt(i).getUri());
                    }
                } else if (intent.getData() != null) {
                    uris.add(intent.getData());
                }
                int permission = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                for (Uri uri : uris) {
                    // Persisted read access keeps these URIs openable after a restart, which saved
                    // relies on when it re-reads them.
                    owner.getContext().getContentResolver().takePersistableUriPermission(uri, permission);
                }
                Uri[] valid = validate(uris.toArray(new Uri[0]));
                JSONArray saved = new JSONArray();
                for (Uri uri : valid) {
                    saved.put(uri.toString());
                }
                // Stores the ordered, validated list synchronously with commit, so the next
                // chooser open can reuse it.
                owner.getContext().getSharedPreferences("game-archives", Context.MODE_PRIVATE).edit().putString("uris", saved.toString()).commit();
                callback.onReceiveValue(valid);
            } catch (Exception error) {
                // Any failure, including an incomplete or invalid selection, reaches the page as a
                // cancel.
                callback.onReceiveValue(null);
            }
        });
    }

    void replaceOnNextOpen() {
        replace = true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Uri origin = request.getOrigin();
        String[] resources = request.getResources();
        // Grant microphone capture only to the release game server.
        boolean trustedGameServer = "https".equals(origin.getScheme())
            && RoTcpPlugin.GAME_HOST.equals(origin.getHost())
            && (origin.getPort() == -1 || origin.getPort() == 443)
            && resources.length == 1
            && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0]);
        // Only an HTTPS origin on the release game server host, on the default or 443 port, asking
        // for exactly one resource (audio capture) gets the default handling. Everything else,
        // including audio combined with video, is denied.
        if (trustedGameServer) {
            super.onPermissionRequest(request);
            return;
        }
        request.deny();
    }

    Uri[] saved() throws Exception {
        // With nothing stored, the default [] yields an empty array, so validate throws for
        // missing archives and the caller falls back to the picker.
        JSONArray json = new JSONArray(owner.getContext().getSharedPreferences("game-archives", Context.MODE_PRIVATE).getString("uris", "[]"));
        Uri[] values = new Uri[json.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Uri.parse(json.getString(i));
        }
        return validate(values);
    }

    private Uri[] validate(Uri[] uris) throws Exception {
        return validate(owner.getContext(), uris);
    }

    static void saveDownloaded(Context context, List<File> files) throws Exception {
        List<Uri> uris = new ArrayList<>();
        for (File file : files) {
            // Wraps app-private files as content URIs through the app's FileProvider authority, so
            // they go through the same ContentResolver checks as picked documents.
            uris.add(FileProvider.getUriForFile(
                context, context.getPackageName() + ".fileprovider", file
            ));
        }
        Uri[] valid = validate(context, uris.toArray(new Uri[0]));
        JSONArray saved = new JSONArray();
        for (Uri uri : valid) {
            saved.put(uri.toString());
        }
        // Unlike the picker path, a failed commit is reported here as an error.
        if (!context.getSharedPreferences("game-archives", Context.MODE_PRIVATE)
            .edit().putString("uris", saved.toString()).commit()) {
            throw new IOException("Could not save downloaded archive selection");
        }
    }

    private static Uri[] validate(Context context, Uri[] uris) throws Exception {
        Map<String, Uri> found = new HashMap<>();
        for (Uri uri : uris) {
            String name = null;
            long size = 0;
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
                }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // A URI with no metadata row leaves name null; null is not in ORDER, so the
                    // URI is skipped like any unrelated file.
                    name = cursor.getString(0).toLowerCase(Locale.ROOT);
                    size = cursor.getLong(1);
                }
            }
            if (!ORDER.contains(name)) {
                continue;
            }
            if (found.containsKey(name)) {
                throw new IllegalArgumentException("Invalid archive: " + name);
            }
            if (size < 46) {
                throw new IllegalArgumentException("Invalid archive: " + name);
            }
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                byte[] header = new byte[15];
                int read;
                int offset = 0;
                // InputStream.read may return fewer bytes than asked, so the header is filled in a
                // loop; a stream that ends before 15 bytes counts as unreadable.
                while (input != null && offset < header.length
                    && (read = input.read(header, offset, header.length - offset)) > 0) {
                    offset += read;
                }
                if (input == null || offset != header.length) {
                    throw new IllegalArgumentException("Unreadable archive");
                }
                String magic = new String(header, StandardCharsets.US_ASCII);
                if (!magic.startsWith("Master of Magic") && !magic.startsWith("Event Horizon")) {
                    throw new IllegalArgumentException("Invalid GRF header");
                }
            }
            found.put(name, uri);
        }
        // rdata.grf is optional, but the other three must all be present.
        if (!found.keySet().containsAll(Arrays.asList("main.grf", "data.grf", "palette.grf"))) {
            throw new IllegalArgumentException("Complete archives are required");
        }
        List<Uri> ordered = new ArrayList<>();
        // For example, picking palette.grf, notes.txt, MAIN.GRF and data.grf returns main, data
        // and palette in that order, with notes.txt dropped.
        for (String name : ORDER) {
            if (found.containsKey(name)) {
                ordered.add(found.get(name));
            }
        }
        return ordered.toArray(new Uri[0]);
    }

    @Override
    public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> callback,
        FileChooserParams params
    ) {
        // Only multi-file choosers opened by the bundled local app are handled here.
        String game = "https://localhost";
        // Compares only the scheme and host of the current page, so any port on localhost matches.
        // Single-file choosers and choosers on other origins keep the default behaviour.
        if (params.getMode() != FileChooserParams.MODE_OPEN_MULTIPLE
            || !game.equals(Uri.parse(view.getUrl()).getScheme() + "://" + Uri.parse(view.getUrl()).getHost())) {
            return super.onShowFileChooser(view, callback, params);
        }
        if (pending != null) {
            callback.onReceiveValue(null);
            return true;
        }
        if (!replace) {
            try {
                // Reuses the stored selection without showing any UI; any validation failure falls
                // through to the picker.
                callback.onReceiveValue(saved());
                return true;
            } catch (Exception ignored) {
            }
        }
        // Cleared before launch, so a forced picker applies to one open only.
        replace = false;
        pending = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        picker.launch(intent);
        return true;
    }
}
