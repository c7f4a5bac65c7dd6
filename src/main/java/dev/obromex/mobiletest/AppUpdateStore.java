/*
 * Fetches the release manifest, validates it through AppReleasePolicy and compares its version
 * code with the installed one. check does its network I/O on the calling thread and returns a
 * small JSON summary. Any HTTP, size, parse or policy failure is thrown to the caller.
 */
package dev.obromex.mobiletest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AppUpdateStore {
    private final Context context;

    AppUpdateStore(Context context) {
        this.context = context;
    }

    JSONObject check() throws Exception {
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists only from API 28; older devices have just the int versionCode
        // field.
        long installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? installed.getLongVersionCode()
            : installed.versionCode;
        HttpURLConnection connection = (HttpURLConnection) new URL(AppReleasePolicy.MANIFEST_URL).openConnection();
        // Redirects are not followed, so a 3xx response fails the HTTP 200 check below instead of
        // being fetched from another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("The app release server returned HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the manifest at 32 KiB. For example, eight full 4096-byte reads reach
                    // exactly 32768 and pass, but one more byte throws.
                    if (bytes.size() + read > 32 * 1024) {
                        throw new IOException("The app release information is too large");
                    }
                    bytes.write(buffer, 0, read);
                }
                JSONObject release = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                if (release.getInt("schema") != 1) {
                    throw new IOException("Unsupported app release information");
                }
                String version = release.getString("version");
                String url = release.getString("downloadUrl");
                long code = release.getLong("versionCode");
                // Validation runs before anything is returned, so a manifest that fails it never
                // yields an update offer.
                AppReleasePolicy.validate(release.getString("packageName"), version, code, url,
                    release.getLong("bytes"), release.getString("sha256"));
                return new JSONObject()
                    .put("installedVersion", installed.versionName)
                    .put("installedVersionCode", installedCode)
                    .put("version", version)
                    .put("versionCode", code)
                    .put("updateAvailable", code > installedCode)
                    .put("downloadUrl", url)
                    .put("bytes", release.getLong("bytes"));
            }
        } finally {
            // Runs on success and on every thrown failure, releasing the connection either way.
            connection.disconnect();
        }
    }
}
