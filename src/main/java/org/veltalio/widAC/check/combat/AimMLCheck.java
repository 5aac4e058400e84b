/*
 * Sends a player's recorded rotation and aim-angle history to a remote model on attacks and acts
 * on the returned confidence. onAttack runs on the main thread and records the aim angle to the
 * target. It only goes on when there are at least 20 samples, net yaw reaches 5 degrees, the
 * remote client is present and not paused, the per-player interval has passed and no earlier
 * request is pending. The request runs asynchronously, and its debug reports, recording and
 * flagging are scheduled back onto the main thread. Flagging counts warnings and applies the
 * configured kick or ban once the warning limit is reached.
 */
package org.veltalio.widAC.check.combat;

import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.veltalio.widAC.check.Check;
import org.veltalio.widAC.data.PlayerData;
import org.veltalio.widAC.lang.LangManager;
import org.veltalio.widAC.license.RemoteMLClient;
import org.veltalio.widAC.main;
import org.veltalio.widAC.manager.CheckManager;
import org.veltalio.widAC.record.RecordManager;
import org.veltalio.widAC.util.MathUtil;

/**
 * AimML — uzak ML sunucusu ile aim deseni tespiti
 *
 *  1. Oyuncu saldırdığında yaw/pitch delta + aim açı geçmişi toplanır
 *  2. Yeterli örneklem (≥20) + minimum hareket (≥5°) varsa tetiklenir
 *  3. Veriler async olarak uzak sunucuya gönderilir
 *  4. Sunucunun döndürdüğü interval oyuncunun bir sonraki değerlendirmesi için kullanılır
 *  5. Skor ≥ eşik ise oyuncu işaretlenir
 */
public class AimMLCheck extends Check {

    /**
     * Remote model client; while null, onAttack stops after the sample checks and no request is
     * sent.
     */
    private RemoteMLClient remoteML;
    private RecordManager  recordManager;
    private LangManager    langManager;

    /**
     * Confidence at or above this flags the player; with the default 0.70 a score of 0.72 flags
     * and 0.65 does not.
     */
    private double  cheaterThreshold  = 0.70;
    private int     evaluationInterval = 120;
    private boolean debugMode         = false;
    /**
     * Warning count at which applyPunishment runs, compared with >= after each flag increments the
     * count.
     */
    private int     maxWarnings       = 5;
    /**
     * Matched case-insensitively against KICK and BAN; any other value flags without punishing.
     */
    private String  punishment        = "KICK";
    private String  prefix            = "&8[&cWidAC&8]";

    /**
     * The name AimML is also the key under which this check's violation level is stored in
     * PlayerData.
     */
    public AimMLCheck() {
        super("AimML", "ML-based aim pattern detection");
    }

    // ── Setters ───────────────────────────────────────────────────────────────

    public void setRemoteMLClient(RemoteMLClient c) { this.remoteML      = c; }
    /**
     * All three collaborators may stay null: no remote client means no evaluation, no record
     * manager means no recording, and no language manager means the built-in fallback texts are
     * used.
     */
    public void setRecordManager(RecordManager rm)   { this.recordManager = rm; }
    public void setLangManager(LangManager lm)       { this.langManager   = lm; }

    // ── ANA MANTIĞI ───────────────────────────────────────────────────────────

    @Override
    public void onAttack(Player player, Entity target, PlayerData data) {
        // ── Aim açısını kaydet ──
        if (target != null) {
            // Recorded before any early return, so the aim-angle history grows on every attack
            // even when no evaluation follows.
            double angle = MathUtil.angleTo(player, target);
            data.recordAimAngle(angle);
        }

        // 1. Yeterli örneklem var mı?
        int sampleCount = data.getMlRotationHistoryCount();
        // The history count also sets how many leading array entries are summed below; fewer than
        // 20 means no evaluation yet.
        if (sampleCount < 20) return;

        // 2. Minimum öz hareket var mı?
        // Örneklemdeki yaw delta toplamını hesapla
        float[] yawDeltas = data.getMlYawDeltaHistory();
        // Signed sum of the first sampleCount yaw deltas; for example 20 deltas of 0.2 degrees
        // give 4.0 and the attack is skipped, while 0.3 each gives 6.0 and it continues.
        float   totalRotation = 0;
        for (int i = 0; i < sampleCount; i++) {
            totalRotation += yawDeltas[i];
        }

        if (totalRotation < 5.0f) {
            return;
        }

        float[]  pitchDeltas   = data.getMlPitchDeltaHistory();
        float[]  rawYaws       = data.getMlRawYawHistory();
        float[]  rawPitches    = data.getMlRawPitchHistory();
        double[] aimAngles     = data.getAimAngleHistory();
        int      aimAngleCount = data.getAimAngleCount();

        // These returns come before the interval check, so a missing or paused client does not
        // reset the evaluation timer.
        if (remoteML == null)        return;  // uzak istemci yok
        if (remoteML.isPaused())     return;  // istemci duraklatılmış

        // ── Oyuncu başına interval kontrolü + concurrent guard ──
        long now       = System.currentTimeMillis();
        long elapsed   = now - data.getLastMlEvaluationTime();
        long nextIntMs = data.getNextMlEvaluationIntervalMs();
        // Example: last evaluation at 10,000 ms, interval 3,000 ms and an attack at 12,000 ms give
        // an elapsed time of 2,000, so the attack returns here; at 13,000 ms it goes on.
        if (elapsed < nextIntMs)         return;  // hâlâ bekliyor
        if (data.isEvaluationInFlight()) return;  // önceki async hâlâ uçuyor

        // Both are set on the main thread before scheduling, so an attack that arrives while the
        // request is pending is stopped by the in-flight guard instead of starting a second
        // request.
        data.setEvaluationInFlight(true);
        data.setLastMlEvaluationTime(System.currentTimeMillis());

        // 3. Async: uzak sunucudan predict iste (bloklamayan)
        String name               = player.getName();
        String uuid               = player.getUniqueId().toString();

        Bukkit.getScheduler().runTaskAsynchronously(main.getInstance(), () -> {
            // A negative value is treated as no answer from the server.
            double confidence;
            try {
                confidence = remoteML.predictRaw(name, uuid,
                        yawDeltas, pitchDeltas, rawYaws, rawPitches,
                        aimAngles, aimAngleCount);

                // Predict döndükten HEMEN SONRA interval'ı güncelle (finally'den önce)
                // Böylece bir sonraki çağrı güncellenmiş interval'la yapılır
                long serverInterval = remoteML.getLastEvalIntervalMs();
                // Only a positive interval from the server replaces the player's current one; zero
                // or negative keeps the previous value.
                if (serverInterval > 0) data.setNextMlEvaluationIntervalMs(serverInterval);
            } finally {
                // Runs even when predictRaw throws, so the player is not left marked in flight for
                // good; after an exception the rest of the task is skipped.
                data.setEvaluationInFlight(false);
            }

            if (confidence < 0) {
                if (debugMode) {
                    String dMsg = colorize("&7[WidAC Debug] &e" + name + " &8→ &cSunucu yanıt vermedi");
                    // Messages are sent from a main-thread task, not from the async thread.
                    Bukkit.getScheduler().runTask(main.getInstance(), () -> {
                        Bukkit.getConsoleSender().sendMessage(dMsg);
                        for (Player op : Bukkit.getOnlinePlayers()) if (op.isOp()) op.sendMessage(dMsg);
                    });
                }
                return; // geçerli skor yok
            }

            // ── SKOR RAPORU (her predict sonrası — temiz dahil) ────────────────
            if (debugMode) {
                String msg = buildDebugMessage(name, confidence);
                Bukkit.getScheduler().runTask(main.getInstance(), () -> {
                    Bukkit.getConsoleSender().sendMessage(msg);
                    for (Player op : Bukkit.getOnlinePlayers()) if (op.isOp()) op.sendMessage(msg);
                });
            }

            // ── OTOMATIK KAYIT: Orta-yüksek skorda kaydı başlat ──
            if (confidence >= 0.30 && recordManager != null
                    && !recordManager.isRecording(UUID.fromString(uuid))) {
                // Recording starts from 0.30, below the flag threshold, so a score of 0.45 records
                // without flagging; the player is looked up again and skipped if no longer online.
                Bukkit.getScheduler().runTask(main.getInstance(), () -> {
                    Player p = Bukkit.getPlayer(UUID.fromString(uuid));
                    if (p != null && p.isOnline()) {
                        recordManager.startRecording(p, confidence, null);
                    }
                });
            }

            // Compared inclusively, so a score exactly equal to the threshold flags.
            if (confidence >= cheaterThreshold) {
                Bukkit.getScheduler().runTask(main.getInstance(), () -> {
                    Player p = Bukkit.getPlayer(UUID.fromString(uuid));
                    if (p != null && p.isOnline()) {
                        // The fixed 8.0 increase also meets the vlIncrease >= 8.0 recording rule
                        // inside flag.
                        flag(p, data, 8.0, confidence);
                    }
                });
            }
        });
    }

    @Override
    public void onTick(Player player, PlayerData data) {}

    // ── FLAGGING ──────────────────────────────────────────────────────────────

    protected void flag(Player player, PlayerData data, double vlIncrease, double confidence) {
        // This overload takes a double confidence, so it does not override the base flag: the
        // base's one-minute attack window and alert cooldown do not apply, and every call both
        // adds violation level and sends the alert.
        data.addVL(getName(), vlIncrease);

        // Skoru yüzde olarak sakla
        int confidencePct = (int) Math.round(confidence * 100.0);
        // Stored as a rounded percentage: 0.724 becomes 72.4, which rounds to 72.
        data.setLastConfidencePct(confidencePct);
        // Yüksek güvenli VL artırımında otomatik kayıt (dual safety net)
        if (recordManager != null && vlIncrease >= 8.0
                && !recordManager.isRecording(player.getUniqueId())) {
            // A second way into recording next to the 0.30 rule in onAttack; the isRecording check
            // stops a running recording from being started twice.
            recordManager.startRecording(player, confidence, null);
        }

        // Uyarı/ceza işlemleri
        data.incrementWarningCount();

        // Uyarı mesajını gönder
        String message = buildAlertMessage(player);
        // Sent to the console whatever any staff member's mute setting is.
        Bukkit.getConsoleSender().sendMessage(message);

        // Adminlere gönder (uyarı kapatma ayarını dikkate al)
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isOp() || online.hasPermission("widac.alerts")) {
                CheckManager cm = main.getInstance().getCheckManager();
                // Looks up each staff member's own PlayerData, creating it if absent, to read the
                // mute state toggled by /widac alerts.
                PlayerData od = cm.getOrCreate(online.getUniqueId());
                if (!od.isAlertsMuted()) {
                    online.sendMessage(message);
                }
            }
        }

        // Ceza uygula
        if (data.getWarningCount() >= maxWarnings) {
            // With the default limit of 5, the fifth flag counted here triggers the punishment.
            applyPunishment(player);
        }
    }

    // ── ALARM MESAJI ─────────────────────────────────────────────────────────

    private String buildAlertMessage(Player player) {
        // Placeholders such as %widac_score% are filled only through PlaceholderAPI; when that
        // plugin is not enabled they stay in the message as literal text.
        String raw;
        if (langManager != null) {
            raw = langManager.get("alert.warning",
                    "prefix", colorize(prefix),
                    "player", player.getName());
        } else {
            raw = colorize(prefix + " &e" + player.getName() +
                    " &7yakalandı &8| &7Skor: &c%widac_score% &8| &7Eşik: &6%widac_threshold% &8(&f%widac_warnings%&8/&f%widac_max_warnings%&8)");
        }

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            raw = PlaceholderAPI.setPlaceholders(player, raw);
        }
        return raw;
    }

    // ── DEBUG (skor raporu) ───────────────────────────────────────────────────

    private String buildDebugMessage(String playerName, double confidence) {
        // Example: confidence 0.724 gives 72.4 and threshold 0.70 gives 70, so the report shows
        // 72.4% and 70%.
        String confStr  = String.format("%.1f", confidence * 100);
        int    threshPct = (int) Math.round(cheaterThreshold * 100);
        // Unlike the alert message, placeholders here are filled by plain string replacement, so
        // PlaceholderAPI is not needed.
        String raw;
        if (langManager != null) {
            raw = langManager.get("alert.debug", "player", playerName);
        } else {
            raw = colorize("&7[WidAC Debug] &e" + playerName +
                    " &7→ &fSkor: &c%widac_score% &8| &7Eşik: &6%widac_threshold%");
        }
        // Placeholder'ları manuel değiştir
        raw = raw.replace("%widac_score%",     confStr + "%")
                 .replace("%widac_threshold%", threshPct + "%");
        return raw;
    }

    // ── CEZA ──────────────────────────────────────────────────────────────────

    private void applyPunishment(Player player) {
        // toUpperCase lets kick or Kick match the KICK case.
        switch (punishment.toUpperCase()) {
            case "KICK": {
                String msg = langManager != null
                        ? langManager.get("alert.kick-message")
                        : colorize("&cWidAC Anti-Cheat tarafından sunucudan atıldınız.");
                player.kickPlayer(msg);
                break;
            }
            case "BAN": {
                String msg = langManager != null
                        ? langManager.get("alert.ban-message")
                        : colorize("&cWidAC Anti-Cheat tarafından yasaklandınız.");
                // A null expiry makes the name ban permanent; the kick follows because adding to
                // the ban list does not disconnect a player who is already online.
                Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), msg, null, "WidAC");
                player.kickPlayer(msg);
                break;
            }
            default:
                break;
        }
    }

    // ── YARDIMCI ─────────────────────────────────────────────────────────────

    private String colorize(String msg) {
        // Every ampersand becomes the section sign Minecraft uses to start a color code, so &c
        // becomes §c.
        return msg.replace("&", "§");
    }

    // ── KONFİGÜRASYON ─────────────────────────────────────────────────────────

    public void setCheaterThreshold(double v)   { this.cheaterThreshold   = v; }
    public void setEvaluationInterval(int v)     { this.evaluationInterval = v; }
    /**
     * When true, failed requests are also reported to the console and operators.
     */
    public void setDebugMode(boolean v)          { this.debugMode         = v; }
    public void setMaxWarnings(int v)            { this.maxWarnings       = v; }
    public void setPunishment(String v)          { this.punishment        = v; }
    public void setPrefix(String v)              { this.prefix            = v; }
}
