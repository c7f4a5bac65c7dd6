/*
 * Stand-in for the servers that the app fetches files from, which can't be had here: a plain
 * static file server over a folder. Over HTTP it stands for the patch server
 * (patcher/plist.txt, patcher/data/<name>.thor) and the release server
 * (downloads/android-release.json); over HTTPS, with the self-signed certificate for localhost in
 * stubs/localhost.p12, for the archive hosts.
 * Start, from the project's root: java stubs/dev/obromex/stubs/StaticFileServer.java <folder> <port> [https]
 */
package dev.obromex.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StaticFileServer {
    public static final String KEYSTORE = "stubs/localhost.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private StaticFileServer() {}

    /** Serves the files under root on 127.0.0.1; any other path answers 404. */
    public static HttpServer start(Path root, int port, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        HttpServer server;
        if (https) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(Path.of(KEYSTORE))) {
                keys.load(input, PASSWORD);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(context));
            server = secure;
        } else {
            server = HttpServer.create(address, 0);
        }
        Path folder = root.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.toString());
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream output = exchange.getResponseBody()) {
                Files.copy(file, output);
            } catch (IOException hungUp) {
                // The client read what it needed and closed the connection.
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        boolean https = args.length > 2 && args[2].equals("https");
        start(Path.of(args[0]), Integer.parseInt(args[1]), https);
        System.out.println("Serving " + args[0] + " on " + (https ? "https" : "http") + "://127.0.0.1:" + args[1]);
    }
}
