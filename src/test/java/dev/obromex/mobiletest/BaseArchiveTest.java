/*
 * Tests BaseArchive, which carries one published archive's name, size, lowercase hex checksum and
 * download URL. The constructor validates these manifest values. preflight follows the link
 * through a local HTTPS server, checking redirects and what the response starts with. verify
 * checks a downloaded file's length and checksum, reporting progress and honouring a cancel
 * supplier. driveConfirmation turns a Google Drive confirmation page into a direct download URL.
 */
package dev.obromex.mobiletest;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import dev.obromex.stubs.StaticFileServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.function.ThrowingRunnable;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseArchiveTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared mutable array of 1000 bytes ("Master of Magic main.grf " is 25 characters, repeated
     * 40 times); verifiesTheDownloadedFile flips one bit and restores it, so the array is
     * unchanged between tests.
     */
    static final byte[] MAIN = BaseDownloadStoreTest.archive("main.grf");
    static final String SHA = "37a42bc1e241dfbe67691260b8852398d7bc5b8dae7834c6654320527d350e19";

    private static String failure(ThrowingRunnable action) {
        return assertThrows(IOException.class, action).getMessage();
    }

    private static BaseArchive main(String url) throws IOException {
        return new BaseArchive("main.grf", MAIN.length, SHA, url);
    }

    @Test
    public void checksTheManifest() {
        // An unknown name, a size of 45 and an uppercase checksum each fail with the same manifest
        // message, while a non-HTTPS URL has its own message; an empty URL is accepted, as the
        // verify test shows.
        assertEquals("Invalid base archive manifest", failure(() -> new BaseArchive("other.grf", 46, SHA, "")));
        assertEquals("Invalid base archive manifest", failure(() -> new BaseArchive("main.grf", 45, SHA, "")));
        assertEquals("Invalid base archive manifest", failure(() -> new BaseArchive("main.grf", 46, SHA.toUpperCase(), "")));
        assertEquals("Archive downloads require a public HTTPS URL", failure(() -> main("http://localhost/main.grf")));
    }

    @Test
    public void preflightChecksTheLinkAndItsRedirects() throws Exception {
        Files.write(folder.newFile("main.grf").toPath(), MAIN);
        Files.write(folder.newFile("short.grf").toPath(), "Master of Magic".getBytes(US_ASCII));
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes(US_ASCII));
        // Zero bytes of the right length pass the size check but fail the content check.
        Files.write(folder.newFile("plain.grf").toPath(), new byte[MAIN.length]);
        HttpServer server = StaticFileServer.start(folder.getRoot().toPath(), 18443, true);
        server.createContext("/hop/", exchange -> {
            // For "/hop/N", substring(5) yields N: each hop redirects to hop N-1, hop 0 to
            // /main.grf, and a negative N to a plain-http URL.
            int left = Integer.parseInt(exchange.getRequestURI().getPath().substring(5));
            exchange.getResponseHeaders().set("Location", left == 0 ? "/main.grf" : left < 0
                    ? "http://localhost:18443/main.grf" : "/hop/" + (left - 1));
            // A length of -1 sends the redirect with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        try {
            String link = "https://localhost:18443/";
            assertEquals(link + "main.grf", main(link + "main.grf").preflight());
            // Five redirects are followed; a sixth is refused.
            assertEquals(link + "hop/4", main(link + "hop/4").preflight());
            assertEquals("Too many download redirects", failure(() -> main(link + "hop/5").preflight()));
            // A redirect to plain HTTP is refused even partway through the chain.
            assertEquals("Archive downloads require a public HTTPS URL", failure(() -> main(link + "hop/-1").preflight()));
            // short.grf starts like an archive but is not 1000 bytes long, so the size check
            // fails; page.html is detected as HTML and none.grf gives a 404.
            assertEquals("main.grf: download size differs from the published archive", failure(() -> main(link + "short.grf").preflight()));
            assertEquals("main.grf: link returned a web page instead of a download", failure(() -> main(link + "page.html").preflight()));
            assertEquals("main.grf: link did not return game archive data", failure(() -> main(link + "plain.grf").preflight()));
            assertEquals("main.grf: download host returned HTTP 404. Check public access or try again later.",
                    failure(() -> main(link + "none.grf").preflight()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readsTheDriveConfirmationForm() throws Exception {
        String action = "https://drive.usercontent.google.com/download";
        // Only the form with id download-form is read, whatever the tag case or quote style. Only
        // id, confirm and uuid are kept, and the last id wins. Entities are decoded and values
        // form-encoded ("a b" to a+b, &amp; to %26).
        assertEquals(action + "?id=a+b&confirm=t&uuid=%26", BaseArchive.driveConfirmation(
                "<form id=\"other\" action=\"https://example.org/\"></form><FORM id='download-form' action=\"" + action + "\">"
                        + "<input name=\"id\" value=\"x\"><input name=\"confirm\" value=\"t\"><input name=\"evil\" value=\"1\">"
                        + "<input name=\"uuid\" value=\"&amp;\"><input name=\"id\" value=\"a b\"></FORM>"));
        // A POST form is unsupported, a form missing confirm and uuid is incomplete, and a page
        // with no form means Drive is not offering the file.
        assertEquals("Unsupported Google Drive download confirmation", failure(() -> BaseArchive.driveConfirmation(
                "<form id=\"download-form\" action=\"" + action + "\" method=\"post\"></form>")));
        assertEquals("Incomplete Google Drive confirmation", failure(() -> BaseArchive.driveConfirmation(
                "<form id=\"download-form\" action=\"" + action + "\"><input name=\"id\" value=\"x\"></form>")));
        assertEquals("Google Drive is not offering a public download. Check sharing, download permission, or the download limit and retry later.",
                failure(() -> BaseArchive.driveConfirmation("<p>quota</p>")));
    }

    @Test
    public void verifiesTheDownloadedFile() throws Exception {
        File file = folder.newFile();
        List<Long> progress = new ArrayList<>();
        Files.write(file.toPath(), MAIN);
        // The cancel supplier returns false and progress is reported once, with the full 1000
        // bytes.
        main("").verify(file, () -> false, progress::add);
        assertEquals(List.of((long) MAIN.length), progress);
        // A cancel supplier that returns true stops verification with an error.
        assertEquals("Download verification canceled", failure(() -> main("").verify(file, () -> true, ignored -> {})));
        // The bit is flipped back right after writing, so the shared MAIN is restored before the
        // assertion can fail.
        MAIN[40] ^= 1;
        Files.write(file.toPath(), MAIN);
        MAIN[40] ^= 1;
        assertEquals("main.grf: checksum mismatch. Retry this download.", failure(() -> main("").verify(file, () -> false, ignored -> {})));
        Files.write(file.toPath(), new byte[10]);
        // A 10-byte file is reported by length before any checksum is computed.
        assertEquals("main.grf: incomplete download (received 10 of 1000 bytes)", failure(() -> main("").verify(file, () -> false, ignored -> {})));
    }
}
