/*
 * Drives the RoTcp plugin through Page against real sockets on 127.0.0.1. One test connects to the
 * echoing GameServer on each of its three ports, writes base64 data and reads the echoes and close
 * events from one listener registration. The other binds a ServerSocket that never calls accept,
 * to reach each refusal the plugin makes: the allowed ports, the connection limit, duplicate and
 * closed ids, bad data, batch size and a full send queue.
 */
package dev.obromex.mobiletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dev.obromex.stubs.GameServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoTcpPluginTest {
    /**
     * Returns the error message, or "" on success because optString gives "" for a missing key.
     */
    private static String connect(Page page, String id, int port) throws Exception {
        return page.call("RoTcp", "connect", "{\"id\":\"" + id + "\",\"host\":\"127.0.0.1\",\"port\":" + port + "}")
                .optString("error");
    }

    private static String write(Page page, String id, String data) throws Exception {
        return page.call("RoTcp", "write", "{\"id\":\"" + id + "\",\"data\":\"" + data + "\"}").optString("error");
    }

    @Test
    public void connectsWritesAndCloses() throws Exception {
        Page page = new Page();
        // Sent without waiting: the addListener call stays open and each event arrives as a
        // further answer under this id, taken one at a time by page.answer(events).
        String events = page.send("RoTcp", "addListener", "{\"eventName\":\"tcp\"}");
        try (GameServer server = new GameServer()) {
            assertEquals("", connect(page, "a", 6900));
            // Data travels as base64 both ways, so the echo event carries the same text that was
            // written.
            assertEquals("", write(page, "a", "aGVsbG8="));
            assertEquals("{\"id\":\"a\",\"type\":\"data\",\"data\":\"aGVsbG8=\"}", page.answer(events).toString());
            assertEquals("", page.call("RoTcp", "closeAll", "{}").optString("error"));
            assertEquals("", connect(page, "b", 6121));
            assertEquals("", page.call("RoTcp", "close", "{\"id\":\"b\"}").optString("error"));
            assertEquals("", connect(page, "c", 5121));
            // The echo shows that the server holds c before it goes down.
            assertEquals("", write(page, "c", "aGk="));
            assertEquals("{\"id\":\"c\",\"type\":\"data\",\"data\":\"aGk=\"}", page.answer(events).toString());
            // Closing the server ends c's socket from the far side, which produces the close event
            // below.
            server.close();
            // Only the connection that the server ended reports it; a and b closed silently.
            assertEquals("{\"id\":\"c\",\"type\":\"close\"}", page.answer(events).toString());
        }
    }

    @Test
    public void refusesWhatTheRulesForbid() throws Exception {
        Page page = new Page();
        try (ServerSocket silent = new ServerSocket()) {
            // Set before bind so the connections it takes in inherit the small buffer, which fills
            // sooner.
            silent.setReceiveBufferSize(4096);
            silent.bind(new InetSocketAddress("127.0.0.1", 6900));
            // Port 80 is not one of the allowed game ports.
            assertEquals("Server endpoint is not configured for this build.", connect(page, "x", 80));
            for (String id : new String[] {"1", "2", "3", "4"}) assertEquals("", connect(page, id, 6900));
            // Four connections are open, so a fifth is refused.
            assertEquals("Too many game connections.", connect(page, "5", 6900));
            page.call("RoTcp", "close", "{\"id\":\"4\"}");
            // Connection 1 is still open, so its id cannot be reused; 4 was closed and now reports
            // that on write.
            assertEquals("Duplicate connection.", connect(page, "1", 6900));
            assertEquals("Connection is closed.", write(page, "4", "AA=="));
            // A single character cannot be valid base64.
            assertEquals("Invalid packet data.", write(page, "1", "A"));
            // 90,001 characters are refused while the 90,000-character writes below are accepted.
            assertEquals("Packet batch too large.", write(page, "1", "A".repeat(90_001)));
            // The peer reads nothing, so the writes wait until the pending bytes pass the cap.
            List<String> calls = new ArrayList<>();
            // All 100 writes are sent before any answer is read; each is 90,000 characters, or
            // 67,500 bytes once decoded, about 6.75 MB in all, which the unread socket cannot
            // absorb.
            for (int i = 0; i < 100; i++) {
                calls.add(page.send("RoTcp", "write", "{\"id\":\"1\",\"data\":\"" + "A".repeat(90_000) + "\"}"));
            }
            List<String> errors = new ArrayList<>();
            // Waits on each call in turn and collects its error or "".
            for (String call : calls) errors.add(page.answer(call).optString("error"));
            assertTrue(errors.toString(), errors.contains("Network send queue is full."));
        }
    }
}
