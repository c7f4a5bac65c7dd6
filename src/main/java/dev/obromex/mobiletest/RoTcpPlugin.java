/*
 * Relays raw TCP sockets to the web layer, limited to one configured host and three ports. connect
 * registers a Connection under the caller's id. A pooled thread then connects, resolves the call
 * and streams received bytes as base64 "data" events on the "tcp" channel, followed by "error" or
 * "close" events when the socket fails or ends. write decodes base64 and queues the bytes on that
 * connection's own writer thread, so writes go out in call order while a per-connection byte
 * budget caps the backlog. close, closeAll and plugin destruction all end connections through
 * Connection.close.
 */
package dev.obromex.mobiletest;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "RoTcp")
public class RoTcpPlugin extends Plugin {
  /**
   * Caps the bytes that write has accepted but not yet sent, per connection: 512 × 1024 = 524,288
   * bytes.
   */
  private static final int MAX_PENDING_BYTES = 512 * 1024;
  /** The game server's host; the setting cro.gameHost points the app at another one. */
  static final String GAME_HOST = System.getProperty("cro.gameHost", "203.0.113.10");
  private final ConcurrentHashMap<String, Connection> connections = new ConcurrentHashMap<>();
  /**
   * Each connection's connect and read loop hold one pooled thread for the life of the socket.
   */
  private final ExecutorService readers = Executors.newCachedThreadPool();

  private final class Connection {
    final String id;
    final Socket socket = new Socket();
    final AtomicBoolean closed = new AtomicBoolean();
    final AtomicInteger pending = new AtomicInteger();
    final ExecutorService writer = Executors.newSingleThreadExecutor();

    Connection(String id) { this.id = id; }

    void close() {
      // compareAndSet makes close idempotent, so the reader, the writer and an explicit close can
      // all call it while only the first does the work.
      if (!closed.compareAndSet(false, true)) return;
      // The two-argument remove drops the entry only while it still maps to this object, so
      // closing a rejected duplicate leaves the live connection with that id in place.
      connections.remove(id, this);
      // Closing the socket unblocks a reader waiting in read, and the writer shutdown makes later
      // writes fail with RejectedExecutionException.
      try { socket.close(); } catch (Exception ignored) {}
      writer.shutdown();
    }
  }

  static boolean allowed(String host, int port) {
    // Uses an exact string match, so a null host or any other spelling of the server is refused.
    return GAME_HOST.equals(host) && (port == 6900 || port == 6121 || port == 5121);
  }

  private void emit(Connection connection, String type, final String data) {
    JSObject event = new JSObject();
    event.put("id", connection.id);
    event.put("type", type);
    // error and close events carry no data field.
    if (data != null) event.put("data", data);
    notifyListeners("tcp", event);
  }

  @PluginMethod
  public void connect(PluginCall call) {
    String id = call.getString("id");
    String host = call.getString("host");
    Integer rawPort = call.getInt("port");
    // A missing id, an id over 80 characters, a missing port and a disallowed endpoint all get the
    // same rejection.
    if (id == null || id.length() > 80 || rawPort == null || !allowed(host, rawPort)) {
      call.reject("Server endpoint is not configured for this build.");
      return;
    }
    if (connections.size() >= 4) { call.reject("Too many game connections."); return; }

    final Connection connection = new Connection(id);
    final int port = rawPort;
    if (connections.putIfAbsent(id, connection) != null) {
      connection.close();
      call.reject("Duplicate connection.");
      return;
    }
    readers.execute(() -> {
      boolean connected = false;
      try {
        // Connecting fails after at most 10 seconds (10_000 ms).
        connection.socket.connect(new InetSocketAddress(host, port), 10_000);
        connection.socket.setTcpNoDelay(true);
        connection.socket.setKeepAlive(true);
        // A close that lands during connecting counts as a failed connect, so the call is
        // rejected, not resolved.
        if (connection.closed.get()) throw new IOException("Connection canceled.");
        connected = true;
        call.resolve();
        InputStream input = connection.socket.getInputStream();
        byte[] buffer = new byte[32 * 1024];
        int read;
        // read returns -1 at end of stream, which ends the loop; each chunk of up to 32 KiB goes
        // out as one data event.
        while (!connection.closed.get() && (read = input.read(buffer)) != -1) {
          if (read <= 0) continue;
          emit(connection, "data", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
        }
      } catch (Exception error) {
        // connected decides how a failure is reported: before connecting the pending call is
        // rejected, and after it an error event is sent unless the app already closed the
        // connection.
        if (!connected) call.reject("Could not connect to the game server.");
        else if (!connection.closed.get()) emit(connection, "error", null);
      } finally {
        // A close event is sent only when the socket ended on its own; a connection the app closed
        // gets none.
        if (!connection.closed.get()) emit(connection, "close", null);
        connection.close();
      }
    });
  }

  @PluginMethod
  public void write(PluginCall call) {
    final Connection connection = connections.get(call.getString("id", ""));
    final String encoded = call.getString("data", "");
    if (connection == null || connection.closed.get()) { call.reject("Connection is closed."); return; }
    // 90,000 base64 characters decode to at most 67,500 bytes, well under the pending cap.
    if (encoded.length() > 90_000) { call.reject("Packet batch too large."); return; }
    final byte[] bytes;
    try { bytes = Base64.decode(encoded, Base64.NO_WRAP); }
    catch (Exception error) { call.reject("Invalid packet data."); return; }
    // The atomic add reserves the bytes and yields the new total in one step; going over the cap
    // undoes the reservation and drops the whole connection.
    if (connection.pending.addAndGet(bytes.length) > MAX_PENDING_BYTES) {
      connection.pending.addAndGet(-bytes.length);
      connection.close();
      call.reject("Network send queue is full.");
      return;
    }
    try {
      connection.writer.execute(() -> {
        try {
          connection.socket.getOutputStream().write(bytes);
          // Resolves only after the bytes have been written to the socket's output stream.
          call.resolve();
        } catch (Exception error) {
          emit(connection, "error", null);
          connection.close();
          call.reject("Game connection interrupted.");
        } finally {
          // Releases the reservation and zeroes the decoded bytes whether or not the write
          // succeeded.
          connection.pending.addAndGet(-bytes.length);
          Arrays.fill(bytes, (byte) 0);
        }
      });
    } catch (RejectedExecutionException error) {
      // The writer was shut down by a close after the earlier check, so the reservation is
      // released and the call rejected.
      connection.pending.addAndGet(-bytes.length);
      call.reject("Connection is closed.");
    }
  }

  @PluginMethod
  public void close(PluginCall call) {
    Connection connection = connections.get(call.getString("id", ""));
    if (connection != null) connection.close();
    // Resolves even for an unknown or already closed id.
    call.resolve();
  }

  @PluginMethod
  public void closeAll(PluginCall call) {
    for (Connection connection : connections.values()) connection.close();
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    for (Connection connection : connections.values()) connection.close();
    // shutdownNow also interrupts reader threads after their sockets are closed.
    readers.shutdownNow();
  }
}
