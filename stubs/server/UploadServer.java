/*
 * Stand-in for the app's upload back end (not to be had): a single-file program,
 * `java stubs/server/UploadServer.java 8080 [folder]`. A multipart POST to any path stores its field
 * "file" in the folder (default: uploads) and answers {"ok": "<URL where it now serves the file>"};
 * PUT /files/<name>?offset=<n> writes its body into the file <name> at byte n (how the short-video
 * upload stand-in hands on its parts); GET /files/<name> serves a stored file. It also plays the app
 * back end's GET /storage/createSecurityToken?session=<id>: fresh random STS values, an Expiration
 * an hour ahead and the returnUrl where it serves files.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

public class UploadServer {

    private static Path folder;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        folder = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "uploads"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", UploadServer::handle);
        server.start();
        System.out.println("UploadServer on http://127.0.0.1:" + port + "/ storing in " + folder.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Path file = folder.resolve(path.replaceFirst("^/files/", "")).normalize();
        boolean served = path.startsWith("/files/") && file.startsWith(folder);
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
            if (served && Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readAllBytes(file));
            } else {
                answer(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } else if ("PUT".equals(exchange.getRequestMethod()) && served && query.startsWith("offset=")) {
            try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
                out.seek(Long.parseLong(query.substring("offset=".length())));
                out.write(exchange.getRequestBody().readAllBytes());
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer(exchange, 200, ("{\"ok\":\"http://" + host + path + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/storage/createSecurityToken")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String token = "{\"data\":{\"AccessKeyId\":\"" + UUID.randomUUID() + "\",\"AccessKeySecret\":\""
                    + UUID.randomUUID() + "\",\"SecurityToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":\""
                    + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
                    + "\",\"returnUrl\":\"http://" + host + "/files/\"}}";
            answer(exchange, 200, token.getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String stored = type == null || !type.contains("boundary=") ? null
                    : store(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            if (stored == null) {
                answer(exchange, 400, "{\"error\":\"no field file\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                String host = exchange.getRequestHeaders().getFirst("Host");
                answer(exchange, 200, ("{\"ok\":\"http://" + host + "/files/" + stored + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        } else {
            answer(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stores the part named "file" of a multipart body; returns its stored name, or null. */
    private static String store(byte[] body, String boundary) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = text.substring(start, headersEnd);
            if (headers.contains("name=\"file\"")) {
                String name = "upload";
                int at = headers.indexOf("filename=\"");
                if (at >= 0) {
                    name = Paths.get(headers.substring(at + 10, headers.indexOf('"', at + 10))).getFileName().toString();
                }
                String stored = UUID.randomUUID().toString().replace("-", "") + "_" + name;
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headersEnd + 4, next - headersEnd - 4);
                Files.write(folder.resolve(stored), content.toByteArray());
                return stored;
            }
            start = next + 2;
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
