// Stand-in for the Shield backend, which can't be had here. A small HTTP server on this
// machine's loopback address that knows one site id and secret key, refuses a request whose
// Site-Id is unknown or whose Shield-Signature does not match its Timestamp, serves the site's
// config from a JSON file, takes the check and tampered-payload posts and prints what arrived.
//
// java -cp <gson jar> stubs/BackendStub.java [port] [config file] [site id] [secret key]

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path configFile = Path.of(args.length > 1 ? args[1] : "stubs/fp-data-configs.json");
        String siteId = args.length > 2 ? args[2] : "demo-site";
        String secretKey = args.length > 3 ? args[3] : "demo-secret";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/shield-fp/v1/mobile/fp-data-configs", exchange -> {
            if (accepted(exchange, "GET", siteId, secretKey)) {
                reply(exchange, 200, Files.readString(configFile));
            }
        });
        server.createContext("/shield-api/v1/check", exchange -> {
            if (accepted(exchange, "POST", siteId, secretKey)) {
                received(exchange, "check");
            }
        });
        server.createContext("/shield-fp/v1/api/intelligence/action/payload-tampered", exchange -> {
            if (accepted(exchange, "POST", siteId, secretKey)) {
                received(exchange, "tampered");
            }
        });
        server.start();
        System.out.println("listening on http://" + server.getAddress().getAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + " for site " + siteId);
    }

    private static boolean accepted(HttpExchange exchange, String method, String siteId, String secretKey) throws IOException {
        String stamp = exchange.getRequestHeaders().getFirst("Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("Shield-Signature");
        if (!method.equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error("method not allowed"));
        } else if (!siteId.equals(exchange.getRequestHeaders().getFirst("Site-Id"))) {
            reply(exchange, 401, error("unknown site id"));
        } else if (stamp == null || signature == null || !MessageDigest.isEqual(
                sign(stamp, siteId, secretKey).getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8))) {
            reply(exchange, 401, error("signature does not match timestamp"));
        } else {
            return true;
        }
        System.out.println(exchange.getRequestURI().getPath() + " refused: " + exchange.getResponseCode());
        return false;
    }

    private static void received(HttpExchange exchange, String what) throws IOException {
        JsonElement payload;
        try {
            payload = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply(exchange, 400, error("payload is not JSON"));
            return;
        }
        System.out.println(what + " session=" + exchange.getRequestHeaders().getFirst("Session-Id")
                + " device=" + exchange.getRequestHeaders().getFirst("Device-Id")
                + " payload=" + new Gson().toJson(payload));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        reply(exchange, 200, answer.toString());
    }

    /** Hex HMAC-SHA256, keyed by the secret key, of the stamp and the site id joined by ":". */
    private static String sign(String stamp, String siteId, String secretKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((stamp + ":" + siteId).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String why) {
        JsonObject body = new JsonObject();
        body.addProperty("error", why);
        return body.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
