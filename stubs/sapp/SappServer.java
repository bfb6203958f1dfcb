package sapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the SAPP server, which can't be had: serves a folder of real files over HTTP on this machine.
 * <ul>
 * <li>{@code GET /getAppConfig/<package>/<version>/<lang>/} answers {@code {"SAPPConfig": <folder>/getAppConfig/<lang>.json}},
 * or {@code {"error": ...}} when there is no config for that language.</li>
 * <li>Any other path is a file of the folder, with its exact Content-Length, an ETag, and
 * {@code Range: bytes=<from>-} answered with 206 unless an {@code If-Range} names another ETag (416 when
 * {@code <from>} is not before the end).</li>
 * </ul>
 * Run: {@code java stubs/sapp/SappServer.java <folder> [port]} (port 7674 by default).
 */
public class SappServer {

    private static final String GET_APP_CONFIG = "/getAppConfig/";

    public static HttpServer start(final File root, final int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith(GET_APP_CONFIG)) {
                    serveConfig(exchange, root, path.substring(GET_APP_CONFIG.length()).split("/"));
                } else {
                    serveFile(exchange, new File(root, path));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serveConfig(HttpExchange exchange, File root, String[] params) throws IOException {
        String lang = params.length > 2 ? params[2] : "";
        File config = new File(root, GET_APP_CONFIG + lang + ".json");
        String body = config.isFile()
                ? "{\"SAPPConfig\":" + new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8) + "}"
                : "{\"error\":\"No config for language '" + lang + "'\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        String eTag = "\"" + length + "-" + file.lastModified() + "\"";
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        long from = 0;
        int status = 200;
        if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(eTag))) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= length) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("ETag", eTag);
        exchange.sendResponseHeaders(status, length - from == 0 ? -1 : length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7674;
        start(new File(args[0]), port);
        System.out.println("SAPP server stand-in serving " + args[0] + " on http://127.0.0.1:" + port);
    }
}
