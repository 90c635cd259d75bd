// Replacement for the LTS ingestion server, which can't be had here: an HTTPS server on 127.0.0.1
// that takes signed, gzipped log reports and keeps what it received per group and stream.
package endpoint;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LtsEndpoint {
    private static final Pattern PATH =
            Pattern.compile("^/v3/([^/]+)/lts/groups/([^/]+)/streams/([^/]+)/logs$");
    private static final Pattern AUTHORIZATION =
            Pattern.compile("^V11-HMAC-SHA256 Credential=([^/]+)/\\S+, SignedHeaders=\\S+, Signature=([0-9a-f]{64})$");

    private final String accessKey;
    private final HttpsServer server;
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();

    /** A server for one access key, with the certificate of a PKCS12 key store. */
    public LtsEndpoint(String keyStorePath, String password, String accessKey) throws Exception {
        this.accessKey = accessKey;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each log received for group and stream: its contents' fields plus "labels". */
    public synchronized List<JsonObject> received(String group, String stream) {
        return new ArrayList<>(received.getOrDefault(group + "/" + stream, List.of()));
    }

    public synchronized Map<String, Integer> receivedCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        received.forEach((key, logs) -> counts.put(key, logs.size()));
        return counts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                answer(exchange, 404, "LTS.0404", "No such resource");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher auth = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
            // Only the access key and the form of the signature are checked here; the HMAC is
            // never recomputed, so any 64 hex digits pass, whereas the real service rejects a
            // signature that does not match the request.
            if (!auth.matches() || !auth.group(1).equals(accessKey)) {
                answer(exchange, 401, "LTS.0401", "Unknown access key or no signature");
                return;
            }
            JsonObject body;
            try (InputStream raw = exchange.getRequestBody();
                 InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                         ? new GZIPInputStream(raw) : raw) {
                body = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                answer(exchange, 400, "LTS.0400", "Bad request body: " + e.getMessage());
                return;
            }
            List<JsonObject> logs = new ArrayList<>();
            JsonObject labels = body.has("labels") ? body.getAsJsonObject("labels") : new JsonObject();
            if (!body.has("logs") || !body.get("logs").isJsonArray()) {
                answer(exchange, 400, "LTS.0400", "Bad request body: no logs");
                return;
            }
            for (JsonElement item : body.getAsJsonArray("logs")) {
                for (JsonElement content : item.getAsJsonObject().getAsJsonArray("contents")) {
                    JsonObject log = content.getAsJsonObject().deepCopy();
                    log.add("labels", labels);
                    logs.add(log);
                }
            }
            synchronized (this) {
                // The project id in group 1 of the path is not checked; logs are kept under
                // group/stream alone, so two projects with the same names share one list.
                received.computeIfAbsent(path.group(2) + "/" + path.group(3), key -> new ArrayList<>()).addAll(logs);
            }
            answer(exchange, 200, "SVCSTG.ALS.200.200", "Report success.");
        } catch (RuntimeException e) {
            answer(exchange, 400, "LTS.0400", "Bad request body: " + e.getMessage());
        }
    }

    private static void answer(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("errorCode", code);
        json.addProperty("errorMessage", message);
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
