/*
 * Sends player aim data or feature vectors to a remote analysis endpoint through LicenseManager
 * and turns the decrypted reply into a confidence score, with -1.0 meaning no usable score.
 * predict posts a FlatBuffers body and falls back to predictJson on any exception, while
 * predictRaw posts JSON directly. Every path hands an invalid reply to handleInvalidResponse,
 * which either re-verifies the license and signals one retry with -2.0, or records a rate-limit
 * pause and prints a console banner. The pause deadline, limits, offline-warning time and
 * countdown scheduler are static, so all instances share them, and isPaused clears an expired
 * pause. Reply fields are read by plain substring scanning rather than a JSON parser.
 */
package org.veltalio.widAC.license;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import com.google.flatbuffers.FlatBufferBuilder;
import org.veltalio.widAC.main;

public class RemoteMLClient {
    private final LicenseManager license;
    /**
     * Epoch milliseconds until which analysis is paused; 0 means no pause because any current time
     * exceeds it. It is set only in handleInvalidResponse.
     */
    private static volatile long ratePausedUntilMs = 0;
    /**
     * True while a pause has been announced, so that isPaused prints the resume notice once after
     * the deadline passes.
     */
    private static volatile boolean ratePauseLogged = false;
    private static volatile long lastOfflineWarnMs = 0;
    /**
     * warnOffline reports at most once per this window; failures at 0 s, 10 s and 31 s produce
     * warnings at 0 s and 31 s only.
     */
    private static final long OFFLINE_WARN_INTERVAL_MS = 30_000;
    /**
     * Shared by all instances; each constructor shuts down the previous executor and replaces it.
     */
    private static volatile ScheduledExecutorService scheduler = null;
    private static volatile ScheduledFuture<?> countdownFuture = null;

    /**
     * Starts at Integer.MAX_VALUE so callers see no limit until a reply carries a positive
     * player_limit; zero or missing values never overwrite it.
     */
    private static volatile int lastPlayerLimit = Integer.MAX_VALUE;
    private static volatile int lastRateLimitPerMin = 0;
    /**
     * Stays -1 until a predictRaw reply carries a positive eval_interval_ms.
     */
    private static volatile long lastEvalIntervalMs = -1L;

    public RemoteMLClient(LicenseManager license) {
        this.license = license;
        // Because the scheduler is static, a new instance first cancels any running countdown and
        // stops the old executor before creating its own.
        stopCountdown();
        if (scheduler != null && !scheduler.isShutdown()) scheduler.shutdownNow();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WidAC-Countdown");
            // A daemon thread keeps the countdown from holding the JVM open.
            t.setDaemon(true);
            return t;
        });
        // Restarts the countdown for a pause recorded earlier that has not yet expired.
        if (ratePausedUntilMs > System.currentTimeMillis()) {
            startCountdown(ratePausedUntilMs);
        }
    }

    /**
     * Cancels the countdown and stops the shared executor; until a new instance is constructed,
     * startCountdown returns without scheduling anything.
     */
    public static void shutdown() {
        stopCountdown();
        ScheduledExecutorService s = scheduler;
        if (s != null && !s.isShutdown()) {
            s.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * The first call after the deadline, while ratePauseLogged is set, clears the flag, stops the
     * countdown and prints the resume notice. The predict methods do not consult this themselves.
     */
    public boolean isPaused() {
        long now = System.currentTimeMillis();
        boolean paused = now < ratePausedUntilMs;
        if (!paused && ratePauseLogged) {
            ratePauseLogged = false;
            stopCountdown();
            Bukkit.getConsoleSender().sendMessage("[WidAC] WidAC resumed.");
        }
        return paused;
    }

    /**
     * Prints the remaining whole seconds once per second, starting one second after the call, and
     * does nothing if the scheduler is null or shut down. For a deadline 30.5 s ahead, the first
     * tick sees 29.5 s and prints 29.
     */
    private void startCountdown(long resumeAtMs) {
        stopCountdown();
        if (scheduler == null || scheduler.isShutdown()) return;
        countdownFuture = scheduler.scheduleAtFixedRate(() -> {
            // Integer division truncates, so with 900 ms left remaining is 0 and the task cancels
            // itself without printing.
            long remaining = (resumeAtMs - System.currentTimeMillis()) / 1000L;
            if (remaining <= 0) {
                stopCountdown();
                return;
            }
            Bukkit.getConsoleSender().sendMessage(
                    "[WidAC] WidAC paused. Resuming in " + remaining + " seconds.");
        }, 1, 1, TimeUnit.SECONDS);
    }

    private static void stopCountdown() {
        ScheduledFuture<?> f = countdownFuture;
        // cancel(false) lets a tick that is already running finish; the field is cleared in either
        // case.
        if (f != null && !f.isDone()) f.cancel(false);
        countdownFuture = null;
    }


    public int getPlayerLimit() {
        return lastPlayerLimit;
    }

    public int getRateLimitPerMin() {
        return lastRateLimitPerMin;
    }

    public long getLastEvalIntervalMs() {
        return lastEvalIntervalMs;
    }

    /**
     * Logs to the plugin logger immediately and schedules a console message on the server thread;
     * a scheduling failure is swallowed, so this never throws into the caller.
     */
    private void warnOffline() {
        long now = System.currentTimeMillis();
        if (now - lastOfflineWarnMs < OFFLINE_WARN_INTERVAL_MS) return;
        lastOfflineWarnMs = now;
        main.getInstance().getLogger()
                .warning("[WidAC] WidAI sunucusuna baglanamadi! Bu bir bakim calismasi olabilir, lutfen plugin yapimcisi ile iletisime gecin.");
        try {
            Bukkit.getScheduler().runTask(main.getInstance(), () ->
                    Bukkit.getConsoleSender().sendMessage("§c[WidAC] §7WidAI sunucusuna bağlanılamadı! Bu bir bakım çalışması olabilir, lütfen plugin yapımcısı ile iletişime geçin."));
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a JSON body by concatenation from the license code, player identifiers, all four
     * float arrays and the first aimAngleCount entries of aimAngles. Returns the confidence on
     * success, or -1.0 on no reply, a failed decrypt or verify, an invalid reply, or any
     * exception. On success it updates lastPlayerLimit and lastEvalIntervalMs when they are
     * positive.
     */
    public double predictRaw(String playerName, String playerUuid,
                             float[] yawDeltas, float[] pitchDeltas,
                             float[] rawYaws, float[] rawPitches,
                             double[] aimAngles, int aimAngleCount) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"licenseCode\":\"").append(license.getLicenseCode()).append("\",");
            sb.append("\"playerName\":\"").append(playerName).append("\",");
            sb.append("\"playerUuid\":\"").append(playerUuid).append("\",");
            sb.append("\"yawDeltas\":[");
            for (int i = 0; i < yawDeltas.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(yawDeltas[i]);
            }
            sb.append("],");
            sb.append("\"pitchDeltas\":[");
            for (int i = 0; i < pitchDeltas.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(pitchDeltas[i]);
            }
            sb.append("],");
            sb.append("\"rawYaws\":[");
            for (int i = 0; i < rawYaws.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(rawYaws[i]);
            }
            sb.append("],");
            sb.append("\"rawPitches\":[");
            for (int i = 0; i < rawPitches.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(rawPitches[i]);
            }
            sb.append("],");
            sb.append("\"aimAngles\":[");
            // aimAngleCount, not the array length, bounds this loop, so only the filled prefix of
            // a larger buffer is sent; a count above the length throws and is caught, giving -1.0.
            for (int i = 0; i < aimAngleCount; i++) {
                if (i > 0) sb.append(",");
                sb.append(aimAngles[i]);
            }
            sb.append("]");
            sb.append("}");

            // A null reply is treated as the server being unreachable.
            String response = license.post("/api/ml/analyze", sb.toString());
            if (response == null) {
                warnOffline();
                return -1.0;
            }

            String dec = license.decryptAndVerify(response);
            if (dec == null) {
                main.getInstance().getLogger().warning("[WidAC] WidAI analyze: sunucu yaniti dogrulanamadi (AES/ECDSA hatasi).");
                return -1.0;
            }

            // Validity is a substring check that accepts only these two spacings; any other form
            // counts as invalid.
            boolean valid = dec.contains("\"valid\":true") || dec.contains("\"valid\": true");
            if (!valid) {
                double result = handleInvalidResponse(dec);
                // -2.0 means the session was re-verified. The same body is sent once more, and any
                // failure of that retry yields -1.0 without calling handleInvalidResponse again,
                // so there is no retry loop.
                if (result == -2.0) {
                    String response2 = license.post("/api/ml/analyze", sb.toString());
                    if (response2 == null) return -1.0;
                    String dec2 = license.decryptAndVerify(response2);
                    if (dec2 == null) return -1.0;
                    if (!(dec2.contains("\"valid\":true") || dec2.contains("\"valid\": true"))) return -1.0;
                    return extractDouble(dec2, "\"confidence\":");
                }
                return result;
            }

            // extractDouble returns 0.0 for a missing key, so the > 0 guards keep the previous
            // value; a reply without player_limit leaves Integer.MAX_VALUE in place.
            int pl = (int) extractDouble(dec, "\"player_limit\":");
            if (pl > 0) lastPlayerLimit = pl;
            long evalMs = (long) extractDouble(dec, "\"eval_interval_ms\":");
            if (evalMs > 0) lastEvalIntervalMs = evalMs;
            return extractDouble(dec, "\"confidence\":");
        } catch (Exception e) {
            main.getInstance().getLogger().warning("[WidAC] WidAI predictRaw exception: " + e.getMessage());
            return -1.0;
        }
    }

    /**
     * Follows the same flow as predictRaw, but sends a FlatBuffers body via postBinary, and its
     * retry also updates lastPlayerLimit. Any exception, including one thrown while building the
     * buffer, falls back to predictJson with the same features, which sends a separate request.
     */
    public double predict(String playerName, String playerUuid, double[] features) {
        try {
            byte[] body = buildFlatBuffer(license.getLicenseCode(), playerName, playerUuid, features);
            String response = license.postBinary("/api/ml/analyze", body);
            if (response == null) {
                warnOffline();
                return -1.0;
            }

            String dec = license.decryptAndVerify(response);
            if (dec == null) {
                main.getInstance().getLogger().warning("[WidAC] WidAI analyze: sunucu yaniti dogrulanamadi.");
                return -1.0;
            }
            boolean valid = dec.contains("\"valid\":true") || dec.contains("\"valid\": true");
            if (!valid) {
                double result = handleInvalidResponse(dec);
                if (result == -2.0) {
                    String response2 = license.postBinary("/api/ml/analyze", body);
                    if (response2 == null) return -1.0;
                    String dec2 = license.decryptAndVerify(response2);
                    if (dec2 == null) return -1.0;
                    if (!(dec2.contains("\"valid\":true") || dec2.contains("\"valid\": true"))) return -1.0;
                    int pl2 = (int) extractDouble(dec2, "\"player_limit\":");
                    if (pl2 > 0) lastPlayerLimit = pl2;
                    return extractDouble(dec2, "\"confidence\":");
                }
                return result;
            }
            int pl = (int) extractDouble(dec, "\"player_limit\":");
            if (pl > 0) lastPlayerLimit = pl;
            return extractDouble(dec, "\"confidence\":");
        } catch (Exception e) {
            // An exception raised after the first post also lands here, so a single call can reach
            // the server twice.
            return predictJson(playerName, playerUuid, features);
        }
    }

    /**
     * Returns -2.0 only for a "No active session" message, after calling license.verify();
     * otherwise it returns -1.0. A rate-limited reply sets the shared pause and limits, starts the
     * countdown and prints one of two boxed banners, chosen by reason.
     */
    private double handleInvalidResponse(String dec) {
        String msg = extractString(dec, "\"message\"");
        if (msg != null && msg.contains("No active session")) {
            main.getInstance().getLogger().warning("[WidAC] Session expired (server restarted), re-verifying...");
            license.verify();
            return -2.0;
        }

        if (dec.contains("\"rate_limited\":true") || dec.contains("\"rate_limited\": true")) {
            double resetIn = extractDouble(dec, "\"reset_in_seconds\":");
            int rateLimit = (int) extractDouble(dec, "\"rate_limit_per_min\":");
            int pLimit = (int) extractDouble(dec, "\"player_limit\":");
            int playersThisMin = (int) extractDouble(dec, "\"players_this_minute\":");
            String reason = extractString(dec, "\"reason\"");
            if (pLimit > 0) lastPlayerLimit = pLimit;
            if (rateLimit > 0) lastRateLimitPerMin = rateLimit;


            // resetIn is in seconds and may be fractional, so 12.5 gives a deadline 12500 ms
            // ahead. A missing value gives 0, a deadline of now, so isPaused turns false at once.
            long resumeMs = System.currentTimeMillis() + (long)(resetIn * 1000);
            ratePausedUntilMs = resumeMs;
            ratePauseLogged = true;
            startCountdown(resumeMs);

            // Only the reason "player_limit" gets the player banner; any other or missing reason
            // gets the request-limit banner.
            if ("player_limit".equals(reason)) {
                // Oyuncu kotasina ulasildi
                String line = "PvP players this minute: " + playersThisMin + " | License limit: " + pLimit;
                Bukkit.getConsoleSender().sendMessage("");
                Bukkit.getConsoleSender().sendMessage("§c+--------------------------------------------------+");
                Bukkit.getConsoleSender().sendMessage("§c|  §e\u26A0  WidAC — PLAYER LIMIT REACHED             §c|");
                Bukkit.getConsoleSender().sendMessage("§c+--------------------------------------------------+");
                // padMsg fills the text to 48 characters so the right border lines up; a longer
                // text is left unpadded and pushes the border out.
                Bukkit.getConsoleSender().sendMessage("§c|  §7" + padMsg(line, 48) + "§c|");
                Bukkit.getConsoleSender().sendMessage("§c+--------------------------------------------------+");
                Bukkit.getConsoleSender().sendMessage("");
            } else {
                // Istek kotasina ulasildi (varsayilan)
                String line = "Request limit: " + (rateLimit > 0 ? rateLimit : "?") + " req/min | Player limit: " + (pLimit > 0 ? pLimit : "?");
                Bukkit.getConsoleSender().sendMessage("");
                Bukkit.getConsoleSender().sendMessage("§c+--------------------------------------------------+");
                Bukkit.getConsoleSender().sendMessage("§c|  §e\u26A0  WidAC — RATE LIMIT REACHED               §c|");
                Bukkit.getConsoleSender().sendMessage("§c+--------------------------------------------------+");
                Bukkit.getConsoleSender().sendMessage("§c|  §7" + padMsg(line, 48) + "§c|");
                Bukkit.getConsoleSender().sendMessage("§c+--------------------------------------------------+");
                Bukkit.getConsoleSender().sendMessage("");
            }
        } else {
            // Other failures are logged with the message, or with the whole decrypted reply when
            // no message is present.
            main.getInstance().getLogger().warning("[WidAC] WidAI analyze hatasi: " + (msg != null ? msg : dec));
        }
        return -1.0;
    }

    /**
     * The strings and the vector are created before startTable because FlatBuffers does not allow
     * building objects inside an open table. Slots 0 to 3 hold the license code, name, uuid and
     * features, in that order.
     */
    private byte[] buildFlatBuffer(String licenseCode, String playerName, String playerUuid, double[] features) {
        FlatBufferBuilder builder = new FlatBufferBuilder(512);

        int licCodeOff = builder.createString(licenseCode);
        int nameOff    = builder.createString(playerName);
        int uuidOff    = builder.createString(playerUuid);


        // Doubles take element size 8 and alignment 8. The builder writes back to front, so adding
        // from last to first leaves the vector in its original order.
        builder.startVector(8, features.length, 8);
        for (int i = features.length - 1; i >= 0; i--) {
            builder.addDouble(features[i]);
        }
        int featuresOff = builder.endVector();

        builder.startTable(4);
        builder.addOffset(0, licCodeOff, 0);
        builder.addOffset(1, nameOff, 0);
        builder.addOffset(2, uuidOff, 0);
        builder.addOffset(3, featuresOff, 0);
        int root = builder.endTable();
        builder.finish(root);

        // The returned buffer's position sits at the start of the finished data, so remaining()
        // equals the message length.
        ByteBuffer buf = builder.dataBuffer();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return bytes;
    }

    /**
     * Serves as the JSON fallback for predict, with the same validation and single retry, but it
     * does not update lastPlayerLimit. It logs any exception and returns -1.0 for every failure.
     */
    private double predictJson(String playerName, String playerUuid, double[] features) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"licenseCode\":\"").append(license.getLicenseCode()).append("\",");
            sb.append("\"playerName\":\"").append(playerName).append("\",");
            sb.append("\"playerUuid\":\"").append(playerUuid).append("\",");
            sb.append("\"features\":[");
            for (int i = 0; i < features.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(features[i]);
            }
            sb.append("]}");
            String response = license.post("/api/ml/analyze", sb.toString());
            if (response == null) {
                warnOffline();
                return -1.0;
            }

            String dec = license.decryptAndVerify(response);
            if (dec == null) {
                main.getInstance().getLogger().warning("[WidAC] WidAI analyze: sunucu yaniti dogrulanamadi.");
                return -1.0;
            }
            boolean valid = dec.contains("\"valid\":true") || dec.contains("\"valid\": true");
            if (!valid) {
                double result = handleInvalidResponse(dec);
                if (result == -2.0) {
                    String response2 = license.post("/api/ml/analyze", sb.toString());
                    if (response2 == null) return -1.0;
                    String dec2 = license.decryptAndVerify(response2);
                    if (dec2 == null) return -1.0;
                    if (!(dec2.contains("\"valid\":true") || dec2.contains("\"valid\": true"))) return -1.0;
                    return extractDouble(dec2, "\"confidence\":");
                }
                return result;
            }
            return extractDouble(dec, "\"confidence\":");
        } catch (Exception e) {
            main.getInstance().getLogger().warning("[WidAC] WidAI predict error: " + e.getMessage());
            return -1.0;
        }
    }

    /**
     * Returns 0.0 when the key is absent or no number follows. It scans past non-digits after the
     * key and reads the number with its sign and exponent. For example, "\"confidence\":0.87," gives
     * 0.87 and "\"confidence\":1.0E-4," gives 0.0001.
     */
    private static double extractDouble(String json, String key) {
        int idx = json.indexOf(key);
        if (idx < 0) return 0.0;
        int start = idx + key.length();
        while (start < json.length() && !Character.isDigit(json.charAt(start))
                && json.charAt(start) != '-') start++;
        int end = start;
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || "-+.eE".indexOf(json.charAt(end)) >= 0)) end++;
        if (start == end) return 0.0;
        try {
            return Double.parseDouble(json.substring(start, end));
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Returns the text between the next two quote characters after the key, or null if the key or
     * either quote is missing. For "\"message\":\"No active session\"", the search starts past the
     * colon and yields No active session. The value ends at the next quote character.
     */
    private static String extractString(String json, String key) {
        int idx = json.indexOf(key);
        if (idx < 0) return null;
        int start = json.indexOf('"', idx + key.length() + 1);
        if (start < 0) return null;
        start++;
        int end = json.indexOf('"', start);
        if (end < 0) return null;
        return json.substring(start, end);
    }
    /**
     * Right-pads with spaces to width and treats null as empty; a 40-character line gets 8 spaces.
     */
    private static String padMsg(String s, int width) {
        if (s == null) s = "";
        if (s.length() >= width) return s;
        return s + " ".repeat(width - s.length());
    }
}
