// Stand-in for the config server and the upload backend, which can't be had here: a small HTTP
// server on 127.0.0.1 for runs on this machine and for tests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class StandInServer {
    private final HttpServer server;

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Serves configFile at /config (POST or GET) and stores POST /upload?name=FILE bodies in
     * uploadDir. Port 0 picks a free port.
     */
    public static StandInServer start(int port, File configFile, File uploadDir) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", ex -> {
            if (!configFile.isFile()) {
                send(ex, 404, "no config file", "text/plain");
            } else {
                ex.getRequestBody().readAllBytes();
                send(ex, 200, Files.readAllBytes(configFile.toPath()), "application/json");
            }
        });
        server.createContext("/upload", ex -> {
            final String name = queryName(ex.getRequestURI().getRawQuery());
            if (!"POST".equals(ex.getRequestMethod()) || name == null || name.isEmpty()) {
                send(ex, 400, "POST /upload?name=FILE", "text/plain");
                return;
            }
            uploadDir.mkdirs();
            final long count;
            try (InputStream in = ex.getRequestBody()) {
                count = Files.copy(in, new File(uploadDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            send(ex, 200, String.valueOf(count), "text/plain");
        });
        server.start();
        return new StandInServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Args: port (default 8765), config file (default stubs/configs.json), upload dir (default target/uploads). */
    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final File config = new File(args.length > 1 ? args[1] : "stubs/configs.json");
        final File uploads = new File(args.length > 2 ? args[2] : "target/uploads");
        final StandInServer s = start(port, config, uploads);
        System.out.println("stand-in server on http://127.0.0.1:" + s.port());
    }

    /** The base name of the "name" query parameter, or null. */
    private static String queryName(String query) {
        if (query == null) {
            return null;
        }
        for (String part : query.split("&")) {
            if (part.startsWith("name=")) {
                final String value = java.net.URLDecoder.decode(part.substring(5), StandardCharsets.UTF_8);
                final String base = new File(value.replace('\\', '/')).getName();
                return base.equals("..") || base.equals(".") ? null : base;
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
