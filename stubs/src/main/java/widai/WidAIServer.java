// Stand-in for the maker's WidAI service (licence, ML analyze, update and combat-record/spec endpoints):
// written from WidAC's callers for local runs and tests; its licence check always refuses.
package widai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WidAIServer {
    // Signs sealed answers; LicenseManager holds the matching public key (EC P-256, PKCS#8, Base64).
    private static final String PRIVATE_KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCA+5GEd73v3Q6ebgXMfM9L8oDvOjJSLJrIiNb2AxMKYwg==";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final Path folder;
    private final int requestsPerMinute, playersPerMinute;
    private final long evalIntervalMs;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // spec token -> record id
    private long windowStart;
    private int requests;
    private final Set<String> players = new HashSet<>();

    public WidAIServer(int port, Path folder, int requestsPerMinute, int playersPerMinute, long evalIntervalMs) throws IOException {
        this.folder = folder;
        this.requestsPerMinute = requestsPerMinute;
        this.playersPerMinute = playersPerMinute;
        this.evalIntervalMs = evalIntervalMs;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
        log("listening on 127.0.0.1:" + getPort() + ", folder " + folder.toAbsolutePath());
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        new WidAIServer(Integer.parseInt(args[0]), Path.of(args[1]), Integer.parseInt(args[2]),
                Integer.parseInt(args[3]), Long.parseLong(args[4])).start();
    }

    // In one JVM with the stand-in server (tests), its lines join the server's output.
    private static void log(String line) {
        if (stubserver.StubServer.get() != null) stubserver.StubServer.get().print("[WidAI] " + line);
        else System.out.println("[WidAI] " + line);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.equals("/api/update/download")) {
                download(ex);
                return;
            }
            JsonObject req = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            String code = req.has("licenseCode") ? req.get("licenseCode").getAsString() : "";
            switch (path) {
                case "/api/license/verify" -> {
                    sessions.add(code);
                    log("licence refused: " + code);
                    send(ex, 200, seal(code, answer(false, "Invalid license")));
                }
                case "/api/ml/analyze" -> send(ex, 200, seal(code, analyze(code, req)));
                case "/api/records/upload" -> upload(ex, req);
                case "/api/spec/record" -> {
                    String id = tokens.get(str(req, "specToken"));
                    if (id == null) send(ex, 404, "{}");
                    else send(ex, 200, Files.readString(folder.resolve("records").resolve(id + ".json")));
                }
                case "/api/spec/label" -> label(ex, req);
                case "/api/update/check" -> {
                    File jar = newestJar();
                    JsonObject o = new JsonObject();
                    o.addProperty("available", jar != null);
                    if (jar != null) o.addProperty("filename", jar.getName());
                    send(ex, 200, o.toString());
                }
                default -> send(ex, 404, "{}");
            }
        } catch (Exception e) {
            log("bad request " + ex.getRequestURI() + ": " + e);
            send(ex, 400, "{}");
        }
    }

    private JsonObject analyze(String code, JsonObject req) {
        if (!sessions.contains(code)) return answer(false, "No active session");
        String uuid = str(req, "playerUuid");
        JsonObject o = new JsonObject();
        synchronized (players) {
            long now = System.currentTimeMillis();
            if (now - windowStart >= 60_000) {
                windowStart = now;
                requests = 0;
                players.clear();
            }
            String reason = requests >= requestsPerMinute ? "request_limit"
                    : !players.contains(uuid) && players.size() >= playersPerMinute ? "player_limit" : null;
            if (reason != null) {
                long resetIn = (windowStart + 60_000 - now + 999) / 1000;
                o.addProperty("valid", false);
                o.addProperty("rate_limited", true);
                o.addProperty("reason", reason);
                o.addProperty("reset_in_seconds", resetIn);
                o.addProperty("rate_limit_per_min", requestsPerMinute);
                o.addProperty("player_limit", playersPerMinute);
                o.addProperty("players_this_minute", players.size());
                log("analyze " + str(req, "playerName") + ": rate limited (" + reason + "), reset in " + resetIn + " s");
                return o;
            }
            requests++;
            players.add(uuid);
        }
        // Mean aim angle a (degrees from the target): the closer the aim locks on, the higher C.
        JsonArray angles = req.has("aimAngles") ? req.getAsJsonArray("aimAngles") : new JsonArray();
        double sum = 0;
        for (JsonElement a : angles) sum += Math.abs(a.getAsDouble());
        double c = angles.isEmpty() ? 0 : Math.max(0, Math.min(1, 1 - sum / angles.size() / 30));
        BigDecimal confidence = BigDecimal.valueOf(c).setScale(4, RoundingMode.HALF_UP);
        o.addProperty("valid", true);
        o.addProperty("confidence", confidence.doubleValue()); // a JSON number as Java writes it: 3.0E-4
        o.addProperty("eval_interval_ms", evalIntervalMs);
        o.addProperty("player_limit", playersPerMinute);
        log("analyze " + str(req, "playerName") + ": " + angles.size() + " aim angles, confidence " + confidence.toPlainString());
        return o;
    }

    private void upload(HttpExchange ex, JsonObject req) throws IOException {
        String filename = Path.of(str(req, "filename")).getFileName().toString();
        Path dir = Files.createDirectories(folder.resolve("records"));
        Files.writeString(dir.resolve(filename), req.get("data").toString());
        String id = filename.endsWith(".json") ? filename.substring(0, filename.length() - 5) : filename;
        byte[] t = new byte[8];
        RANDOM.nextBytes(t);
        String token = HexFormat.of().formatHex(t);
        tokens.put(token, id);
        log("record " + id + " stored, spec token: " + token);
        send(ex, 200, "{\"success\":true,\"specToken\":\"" + token + "\"}");
    }

    private void label(HttpExchange ex, JsonObject req) throws IOException {
        String id = str(req, "recordId");
        if (id == null || !id.equals(tokens.get(str(req, "specToken")))) {
            send(ex, 200, "{\"success\":false}");
            return;
        }
        double label = req.get("label").getAsDouble();
        Path dir = Files.createDirectories(folder.resolve("labels"));
        JsonObject o = new JsonObject();
        o.addProperty("recordId", id);
        o.addProperty("specToken", str(req, "specToken"));
        o.addProperty("label", label);
        Files.writeString(dir.resolve(id + ".json"), o.toString());
        log("label " + label + " stored for record " + id);
        send(ex, 200, "{\"success\":true}");
    }

    private void download(HttpExchange ex) throws Exception {
        File jar = newestJar();
        if (jar == null) {
            send(ex, 404, "{}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/java-archive");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + jar.getName() + "\"");
        byte[] bytes = Files.readAllBytes(jar.toPath()); // read once: the bytes signed are the bytes sent
        ex.getResponseHeaders().set("X-Signature", sign(bytes));
        ex.sendResponseHeaders(200, bytes.length); // a fixed length is sent as Content-Length
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        log("update " + jar.getName() + " sent (" + bytes.length + " bytes)");
    }

    private File newestJar() {
        File[] jars = folder.resolve("autoupdate").toFile().listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length == 0) return null;
        return Arrays.stream(jars).max(Comparator.comparingLong(File::lastModified)).get();
    }

    private static JsonObject answer(boolean valid, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("valid", valid);
        o.addProperty("message", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // {"iv","data","sig"}: AES-256/GCM of the JSON under SHA-256(licence code), ECDSA signature over data.
    private static String seal(String code, JsonObject answer) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] data = cipher.doFinal(answer.toString().getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        JsonObject o = new JsonObject();
        o.addProperty("iv", b64.encodeToString(iv));
        o.addProperty("data", b64.encodeToString(data));
        o.addProperty("sig", sign(data));
        return o.toString();
    }

    // SHA256withECDSA signature over data, Base64.
    private static String sign(byte[] data) throws Exception {
        PrivateKey pk = KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pk);
        signer.update(data);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
