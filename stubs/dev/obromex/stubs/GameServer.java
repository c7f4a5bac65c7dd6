/*
 * Stand-in for the game server (its login, char and map servers), which can't be had here: it
 * listens on 127.0.0.1 at the ports that RoTcpPlugin allows and sends back every byte it receives.
 * Start: java stubs/dev/obromex/stubs/GameServer.java (with the app's setting
 * -Dcro.gameHost=127.0.0.1).
 */
package dev.obromex.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GameServer implements Closeable {
    public static final int[] PORTS = {6900, 6121, 5121};
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public GameServer() throws IOException {
        for (int port : PORTS) {
            ServerSocket listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            listeners.add(listener);
            new Thread(() -> accept(listener), "game-server-" + port).start();
        }
    }

    private void accept(ServerSocket listener) {
        try {
            while (true) {
                Socket client = listener.accept();
                clients.add(client);
                new Thread(() -> echo(client)).start();
            }
        } catch (IOException closed) {
            // The listener was closed.
        }
    }

    private void echo(Socket client) {
        try (client; InputStream input = client.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) client.getOutputStream().write(buffer, 0, read);
        } catch (IOException closed) {
            // The client or close() ended the connection.
        } finally {
            clients.remove(client);
        }
    }

    /** Goes down as a server does: stops listening and ends every connection. */
    @Override
    public void close() throws IOException {
        for (ServerSocket listener : listeners) listener.close();
        for (Socket client : clients) client.close();
    }

    public static void main(String[] args) throws Exception {
        new GameServer();
        System.out.println("Game server stand-in on 127.0.0.1, ports 6900, 6121 and 5121");
    }
}
