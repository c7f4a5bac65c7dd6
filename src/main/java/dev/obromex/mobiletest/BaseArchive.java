/*
 * Describes one published GRF archive (its name, exact size, SHA-256 and optional HTTPS link) and
 * checks downloads against it. preflight probes the link before a download: it follows redirects
 * by hand, resolves a Google Drive confirmation page if needed, checks the reported size and the
 * first 46 bytes, and returns the URL to download from. verify then hashes the finished file on
 * disk, reporting progress and honouring cancellation. https and header are the shared checks for
 * links and archive signatures.
 */
package dev.obromex.mobiletest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

public final class BaseArchive {
    public final String name;
    public final long bytes;
    public final String sha256;
    public final String url;

    BaseArchive(String name, long bytes, String sha256, String url) throws IOException {
        // The name must be one of the four known ones, the size from 46 bytes to 16 GiB, and the
        // digest 64 lowercase hex digits. An empty url skips the link check.
        if (!Arrays.asList("main.grf", "data.grf", "palette.grf", "rdata.grf").contains(name)
            || bytes < 46 || bytes > 16L * 1024 * 1024 * 1024 || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid base archive manifest");
        }
        this.name = name;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.url = url;
        if (!url.isEmpty()) {
            https(url);
        }
    }

    static URL https(String value) throws IOException {
        URL url = new URL(value);
        // Malformed text already fails in the URL constructor with MalformedURLException, which is
        // an IOException.
        if (!url.getProtocol().equals("https") || url.getUserInfo() != null
            || url.getHost().isEmpty() || url.getRef() != null) {
            throw new IOException("Archive downloads require a public HTTPS URL");
        }
        return url;
    }

    static boolean header(byte[] bytes) {
        // Reads at most 15 bytes as ASCII, so an array shorter than a signature cannot match it.
        String magic = new String(bytes, 0, Math.min(15, bytes.length), StandardCharsets.US_ASCII);
        return magic.startsWith("Master of Magic") || magic.startsWith("Event Horizon");
    }

    void verify(File file, BooleanSupplier canceled, LongConsumer progress) throws Exception {
        // The size is checked before hashing so a truncated file fails fast, with both byte counts
        // in the message.
        if (file.length() != bytes) {
            throw new IncompleteDownloadException(name, bytes, file.length());
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        long progressed = 0;
        try (InputStream input = new BufferedInputStream(new FileInputStream(file), 256 * 1024)) {
            byte[] header = new byte[46];
            int read;
            int offset = 0;
            // InputStream.read may return fewer bytes than asked, so the header is filled in a
            // loop until it holds 46 bytes or the stream ends.
            while (offset < header.length
                && (read = input.read(header, offset, header.length - offset)) > 0) {
                offset += read;
            }
            if (offset != header.length || !header(header)) {
                throw new IOException(name + ": the server did not return a GRF archive");
            }
            digest.update(header);
            total = header.length;
            byte[] buffer = new byte[256 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Cancellation is checked once per chunk read.
                if (canceled.getAsBoolean()) {
                    throw new InterruptedIOException("Download verification canceled");
                }
                digest.update(buffer, 0, count);
                total += count;
                // Progress is reported at most once per 8 MiB. Since total starts at 46, the first
                // report comes after, for example, 32 full 256 KiB chunks, at 46 + 8 MiB.
                if (total - progressed >= 8 * 1024 * 1024) {
                    progress.accept(total);
                    progressed = total;
                }
            }
        }
        if (canceled.getAsBoolean()) {
            throw new InterruptedIOException("Download verification canceled");
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking with 0xff stops negative bytes from formatting sign-extended, so each byte
            // gives exactly two lowercase hex digits to compare with sha256.
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        // total is recounted from the stream, so a file that changed after the length check still
        // fails.
        if (total != bytes || !actual.toString().equals(sha256)) {
            throw new IOException(name + ": checksum mismatch. Retry this download.");
        }
        progress.accept(total);
    }

    String preflight() throws IOException {
        String candidate = url;
        // At most two attempts are made: first the published link, then, if Google Drive answered
        // with a confirmation page, the URL built from that page.
        for (int confirmation = 0; confirmation < 2; confirmation++) {
            URL current = https(candidate);
            HttpURLConnection connection = null;
            try {
                // Redirects are followed by hand so every hop is checked for HTTPS.
                for (int redirect = 0;; redirect++) {
                    connection = (HttpURLConnection) current.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    // Asks only for the first 46 bytes, which is enough for the size and signature
                    // checks.
                    connection.setRequestProperty("Range", "bytes=0-45");
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    int code = connection.getResponseCode();
                    if (code < 300 || code >= 400) {
                        break;
                    }
                    // redirect counts the hops already followed, so up to five are followed and a
                    // sixth 3xx response throws.
                    if (redirect >= 5) {
                        throw new IOException("Too many download redirects");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Missing download redirect");
                    }
                    // A relative Location is resolved against the current URL, and each hop must
                    // pass https before it is requested.
                    URL next = new URL(current, location);
                    https(next.toString());
                    connection.disconnect();
                    connection = null;
                    current = next;
                }

                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException(name + ": download host returned HTTP " + code
                        + ". Check public access or try again later.");
                }
                String contentType = connection.getContentType();
                if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("text/html")) {
                    // HTML is accepted only from the Drive hosts, where it is read as a
                    // confirmation page of at most 128 KiB.
                    if (!current.getHost().equals("drive.google.com")
                        && !current.getHost().equals("drive.usercontent.google.com")) {
                        throw new IOException(name + ": link returned a web page instead of a download");
                    }
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream html = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            if (html.size() + read > 128 * 1024) {
                                throw new IOException("Download confirmation is too large");
                            }
                            html.write(buffer, 0, read);
                        }
                        candidate = driveConfirmation(html.toString("UTF-8"));
                    }
                    // Moves to the second attempt with the confirmation URL, after finally closes
                    // this connection. A second HTML page ends the loop and leads to the
                    // interactive-confirmation error.
                    continue;
                }

                long expected = connection.getContentLengthLong();
                // A 206 reports the full length in Content-Range, so bytes 0-45/1048576 gives
                // 1048576. A 200 means the Range was ignored and Content-Length is used; that is
                // -1 if unknown, which then fails the comparison.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    String range = connection.getHeaderField("Content-Range");
                    var match = Pattern.compile("bytes 0-45/(\\d+)").matcher(range == null ? "" : range);
                    if (!match.matches()) {
                        throw new IOException("Unexpected archive range response");
                    }
                    expected = Long.parseLong(match.group(1));
                }
                if (expected != bytes) {
                    throw new IOException(name + ": download size differs from the published archive");
                }
                try (InputStream input = connection.getInputStream()) {
                    byte[] header = new byte[46];
                    int read;
                    int offset = 0;
                    while (offset < header.length
                        && (read = input.read(header, offset, header.length - offset)) > 0) {
                        offset += read;
                    }
                    // Only 46 bytes are read, even when the server sends the whole file.
                    if (offset != header.length || !header(header)) {
                        throw new IOException(name + ": link did not return game archive data");
                    }
                }
                // Returns the URL this attempt started from (the published link or the Drive
                // confirmation URL), not the last redirect target.
                return candidate;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw new IOException(name + ": Google Drive requires an interactive confirmation. Check the public download link.");
    }

    static String driveConfirmation(String html) throws IOException {
        // Scans forms in page order and uses the first one with id download-form and an action.
        var forms = Pattern.compile("(?is)<form\\b([^>]*)>(.*?)</form>").matcher(html);
        while (forms.find()) {
            Map<String, String> attributes = attributes(forms.group(1));
            if (!"download-form".equals(attributes.get("id"))) {
                continue;
            }
            String action = attributes.get("action");
            if (action == null) {
                continue;
            }
            URL endpoint = https(action);
            // A matching form with any other endpoint or a non-GET method fails at once rather
            // than moving on to later forms. method defaults to get when absent.
            if (!endpoint.getHost().equals("drive.usercontent.google.com")
                || !endpoint.getPath().equals("/download")
                || endpoint.getQuery() != null
                || !"get".equalsIgnoreCase(attributes.getOrDefault("method", "get"))) {
                throw new IOException("Unsupported Google Drive download confirmation");
            }

            Map<String, String> fields = new LinkedHashMap<>();
            // Keeps only the allowed input names, in page order; a repeated name keeps its first
            // position but takes the later value.
            var inputs = Pattern.compile("(?is)<input\\b([^>]*)>").matcher(forms.group(2));
            while (inputs.find()) {
                Map<String, String> input = attributes(inputs.group(1));
                String name = input.get("name");
                String value = input.get("value");
                if (name == null || value == null
                    || !Arrays.asList("id", "export", "confirm", "uuid", "at", "resourcekey").contains(name)) {
                    continue;
                }
                fields.put(name, value);
            }
            if (!fields.containsKey("id") || !fields.containsKey("confirm")) {
                throw new IOException("Incomplete Google Drive confirmation");
            }
            // Joins form-encoded pairs after the action, so inputs id=abc and confirm=t give
            // .../download?id=abc&confirm=t.
            StringBuilder result = new StringBuilder(action).append('?');
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (result.charAt(result.length() - 1) != '?') {
                    result.append('&');
                }
                result.append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            return result.toString();
        }
        throw new IOException("Google Drive is not offering a public download. Check sharing, download permission, or the download limit and retry later.");
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> result = new HashMap<>();
        // Matches double- or single-quoted values, and the backreference requires the same closing
        // quote. Unquoted attributes are ignored, names are lowercased, only three entities are
        // decoded, and a repeated attribute keeps its last value.
        var matcher = Pattern.compile("([\\w-]+)\\s*=\\s*([\"'])(.*?)\\2", Pattern.DOTALL).matcher(tag);
        while (matcher.find()) {
            result.put(matcher.group(1).toLowerCase(Locale.ROOT),
                matcher.group(3).replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'"));
        }
        return result;
    }

    /**
     * A separate subtype lets callers tell a wrong-sized file from other I/O errors, with a
     * message such as data.grf: incomplete download (received 10 of 20 bytes).
     */
    static final class IncompleteDownloadException extends IOException {
        IncompleteDownloadException(String name, long expected, long actual) {
            super(name + ": incomplete download (received " + actual + " of " + expected + " bytes)");
        }
    }
}
