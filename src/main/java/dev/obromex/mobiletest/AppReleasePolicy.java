/*
 * Checks release metadata from the update manifest before any of it is used. validate bounds the
 * package name, version code, size and checksum format, then passes the version and link to
 * validateDownload, which accepts only an HTTPS link on the release host whose path is built from
 * that version. Every rejection is thrown as an IOException.
 */
package dev.obromex.mobiletest;

import java.io.IOException;
import java.net.URI;

public final class AppReleasePolicy {
    public static final String PACKAGE_NAME = "dev.obromex.mobiletest";
    public static final String MANIFEST_URL = System.getProperty("cro.releaseManifest",
        "https://releases.example/downloads/android-release.json");

    public static void validate(String packageName, String version, long code, String url, long bytes, String sha256)
        throws IOException {
        // The version code must fit in an int, from 1 to Integer.MAX_VALUE. The APK must be 1 KiB
        // to 100 MiB, and sha256 must be 64 lowercase hex digits, so uppercase hex fails.
        if (!PACKAGE_NAME.equals(packageName) || code < 1 || code > Integer.MAX_VALUE
            || bytes < 1024 || bytes > 100L * 1024 * 1024 || sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("The app release information is invalid");
        }
        validateDownload(version, url);
    }

    public static void validateDownload(String version, String url) throws IOException {
        if (version == null || !version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) {
            throw new IOException("The app release version is invalid");
        }
        try {
            URI uri = new URI(url);
            String path = "/downloads/Community-RO-Mobile-" + version + ".apk";
            // The raw path must match exactly: version 2.10.3 must give
            // /downloads/Community-RO-Mobile-2.10.3.apk. An explicit port, even 443, or any query
            // or fragment is rejected.
            if (!"https".equals(uri.getScheme()) || !"releases.example".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null || !path.equals(uri.getRawPath())) {
                throw new IOException("The app download link is not an official Community RO APK");
            }
        } catch (IOException error) {
            // This method's own rejection is rethrown unchanged so its message is kept; other
            // parse errors, including a null url, are wrapped below.
            throw error;
        } catch (Exception error) {
            throw new IOException("The app download link is invalid", error);
        }
    }
}
