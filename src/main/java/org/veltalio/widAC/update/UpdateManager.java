/*
 * Checks a license panel for new plugin builds and installs one on request. startPeriodicCheck
 * schedules asynchronous calls to checkUpdateAvailable, which posts the license code and reports
 * availability, and prints a console notice for each stretch of positive answers. performUpdate
 * posts the same code to a download endpoint and streams the JAR to a temporary file while
 * printing a progress bar. It then verifies the file's signature through LicenseManager, moves it
 * into the plugins folder and marks a differently named old JAR for deletion at shutdown. The
 * updating and updateDone flags stop the scheduled checks once an install is running or finished,
 * and make repeated update commands report instead of starting again.
 */
package org.veltalio.widAC.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.veltalio.widAC.license.LicenseManager;
import org.veltalio.widAC.main;

public class UpdateManager {

    private final main plugin;
    private final LicenseManager licenseManager;
    /**
     * Shared by both scheduled tasks, so a notice printed by the first check suppresses the
     * periodic one until a check comes back negative.
     */
    private boolean noticeAlreadyPrinted = false;
    private boolean updateDone           = false;
    /**
     * Volatile because it is written by performUpdate and read by the asynchronous scheduler tasks
     * on other threads.
     */
    private volatile boolean updating    = false;

    /**
     * 20 * 60 * 5 = 6000 server ticks, used as both the first delay and the period of the
     * repeating check.
     */
    private static final long CHECK_INTERVAL_TICKS = 20L * 60 * 5; // 5 dakika

    // Türkçe / İngilizce mesajlar

    private static final boolean IS_TR = Locale.getDefault().getLanguage().equalsIgnoreCase("tr");

    public UpdateManager(main plugin, LicenseManager licenseManager) {
        this.plugin         = plugin;
        this.licenseManager = licenseManager;
    }

    /**
     * Periyodik güncelleme kontrolünü başlatır.
     * İlk kontrolü 2 saniye sonra, sonrakileri 5 dakikada bir yapar.
     */
    public void startPeriodicCheck() {
        // İlk kontrol — 2 saniye sonra
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // The one-shot check at 40 ticks prints unconditionally when an update exists, then
            // sets the flag so the repeating task does not announce the same update again.
            if (updateDone || updating) return;
            try {
                boolean available = checkUpdateAvailable();
                if (available) {
                    noticeAlreadyPrinted = true;
                    String msg = IS_TR
                            ? "[WidAC] Yeni bir plugin guncellemesi mevcut! Guncellemek icin sunucu konsoluna 'widac update' yazin."
                            : "[WidAC] A new plugin update is available! Type 'widac update' in the server console to update.";
                    Bukkit.getConsoleSender().sendMessage(msg);
                }
            } catch (Exception ignored) {}
        }, 40L);

        // Sonraki kontroller — her 5 dakikada
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (updateDone || updating) return;
            try {
                boolean available = checkUpdateAvailable();
                // Prints only on a change from unavailable to available; any false answer clears
                // the flag so a later update is announced again.
                if (available && !noticeAlreadyPrinted) {
                    noticeAlreadyPrinted = true;
                    String msg = IS_TR
                            ? "[WidAC] Yeni bir plugin guncellemesi mevcut! Guncellemek icin sunucu konsoluna 'widac update' yazin."
                            : "[WidAC] A new plugin update is available! Type 'widac update' in the server console to update.";
                    Bukkit.getConsoleSender().sendMessage(msg);
                } else if (!available) {
                    // checkUpdateAvailable also returns false on network errors, so a failed check
                    // followed by a successful one prints the notice again.
                    noticeAlreadyPrinted = false;
                }
            } catch (Exception ignored) {}
        }, CHECK_INTERVAL_TICKS, CHECK_INTERVAL_TICKS);
    }

    /**
     * Panelden güncelleme olup olmadığını kontrol eder.
     * POST /api/update/check  { "licenseCode": "WIDAC-XXXX-XXXX" }
     * Cevap: { "available": true|false, ... }
     */
    public boolean checkUpdateAvailable() {
        try {
            String licenseCode = licenseManager.getLicenseCode();
            // Without a license code no request is made and the result is simply false.
            if (licenseCode == null || licenseCode.isEmpty()) return false;

            URL url = new URL(licenseManager.getServerUrl() + "/api/update/check");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);

            // The code is upper-cased and concatenated into the JSON text without escaping.
            String body = "{\"licenseCode\":\"" + licenseCode.toUpperCase() + "\"}";
            try (OutputStream os = con.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int code = con.getResponseCode();
            if (code != 200) return false;

            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(con.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                // Availability is a plain substring match on the joined response lines, so
                // {"available":true} counts but {"available": true} with a space yields false.
                return sb.toString().contains("\"available\":true");
            }
        } catch (Exception e) {
            return false; // Ağ yoksa sessizce geç
        }
    }

    /**
     * Güncellemeyi indirir ve uygular.
     * POST /api/update/download  { "licenseCode": "WIDAC-XXXX-XXXX" }
     * Cevap: JAR binary, X-Signature başlığında sunucunun JAR üzerindeki imzası (Base64)
     *
     * İmza LicenseManager'daki sunucu açık anahtarıyla doğrulanmazsa JAR yüklenmez.
     *
     * Yeni jar /plugins/ klasörüne yazılır, eski jar (yeni jarla aynı dosya değilse) kapanışta
     * silinmek üzere işaretlenir.
     * Sunucu restart gerektiriyor — otomatik restart yapılmıyor.
     */
    public void performUpdate() {
        // Guards against a second concurrent install; every later exit path either clears updating
        // or sets updateDone.
        if (updating) {
            String msg = IS_TR
                    ? "[WidAC] Guncelleme zaten devam ediyor."
                    : "[WidAC] Update already in progress.";
            Bukkit.getConsoleSender().sendMessage(msg);
            return;
        }
        if (updateDone) {
            String msg = IS_TR
                    ? "[WidAC] Guncelleme zaten tamamlandi. Sunucuyu yeniden baslatmaniz yeterli."
                    : "[WidAC] Update already completed. Please restart the server.";
            Bukkit.getConsoleSender().sendMessage(msg);
            return;
        }

        updating = true;

        try {
            File pluginsDir = plugin.getDataFolder().getParentFile();
            // Locates the JAR this plugin class was loaded from, used later to decide whether the
            // old file must be deleted at shutdown.
            File currentJar = new File(
                    plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());

            String licenseCode = licenseManager.getLicenseCode();
            if (licenseCode == null || licenseCode.isEmpty()) {
                String msg = IS_TR
                        ? "[WidAC] Lisans kodu bulunamadi, guncelleme yapilamiyor."
                        : "[WidAC] License code not found, cannot update.";
                Bukkit.getConsoleSender().sendMessage(msg);
                updating = false;
                return;
            }

            // Panel endpoint: JAR indirme
            URL url = new URL(licenseManager.getServerUrl() + "/api/update/download");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(10_000);
            con.setReadTimeout(30_000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);

            String reqBody = "{\"licenseCode\":\"" + licenseCode.toUpperCase() + "\"}";
            try (OutputStream os = con.getOutputStream()) {
                os.write(reqBody.getBytes(StandardCharsets.UTF_8));
            }

            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                String msg = IS_TR
                        ? "[WidAC] Guncelleme indirilemedi. Sunucu yanit kodu: " + responseCode
                        : "[WidAC] Failed to download update. Server response: " + responseCode;
                Bukkit.getConsoleSender().sendMessage(msg);
                updating = false;
                return;
            }

            // Content-Length varsa progress göster
            long totalBytes = con.getContentLengthLong();
            String filename = "WidAC-new.jar";
            String disposition = con.getHeaderField("Content-Disposition");
            if (disposition != null && disposition.contains("filename=")) {
                // Takes the text after the first "filename=" and strips quotes, so
                // filename="WidAC-new.jar" becomes WidAC-new.jar.
                filename = disposition.split("filename=")[1].replace("\"", "").trim();
                // Dizin bileşenlerini at, dosya plugins klasörünün dışına yazılmasın
                filename = new File(filename).getName();
            }

            // Downloading under a .downloading suffix keeps a partial file from ending in .jar
            // until it has been verified and moved.
            File tempFile = new File(pluginsDir, filename + ".downloading");
            File finalFile = new File(pluginsDir, filename);

            String startMsg = IS_TR
                    ? "[WidAC] Guncelleme indiriliyor: " + filename
                    : "[WidAC] Downloading update: " + filename;
            Bukkit.getConsoleSender().sendMessage(startMsg);

            try (InputStream in = con.getInputStream();
                 FileOutputStream out = new FileOutputStream(tempFile)) {

                byte[] buffer = new byte[8192];
                int read;
                long downloaded = 0;
                int lastPercent = -1;

                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;

                    if (totalBytes > 0) {
                        // Integer percent of bytes received; with 1000 total bytes, 50 downloaded
                        // gives 5 and 49 gives 4.
                        int percent = (int) (downloaded * 100 / totalBytes);
                        // Prints only at new multiples of 5; a large chunk that jumps from 4 to 11
                        // prints nothing for that step.
                        if (percent != lastPercent && percent % 5 == 0) {
                            lastPercent = percent;
                            printProgressBar(percent, downloaded, totalBytes);
                        }
                    }
                }

                // Forces a final 100% line after the stream ends even if the last chunk did not
                // land on a printed step.
                if (totalBytes > 0) {
                    printProgressBar(100, downloaded, totalBytes);
                }
            }

            // The whole downloaded file is read back into memory and checked against the
            // X-Signature header before it may replace anything.
            if (!licenseManager.verifySignature(Files.readAllBytes(tempFile.toPath()),
                    con.getHeaderField("X-Signature"))) {
                Files.deleteIfExists(tempFile.toPath());
                String msg = IS_TR
                        ? "[WidAC] Guncelleme imzasi dogrulanamadi, JAR yuklenmedi."
                        : "[WidAC] Update signature could not be verified, the JAR was not installed.";
                Bukkit.getConsoleSender().sendMessage(msg);
                updating = false;
                return;
            }

            // The old JAR is marked only when it is a .jar and a different file from the target;
            // if the names match, the move below overwrites it instead.
            if (currentJar.exists() && currentJar.getName().endsWith(".jar")
                    && !currentJar.getCanonicalFile().equals(finalFile.getCanonicalFile())) {
                // Eski jar'ı kapanışta silinmek üzere işaretle
                currentJar.deleteOnExit();
                String deleteMsg = IS_TR
                        ? "[WidAC] Eski JAR dosyasi sunucu kapatildiginda silinecek: " + currentJar.getName()
                        : "[WidAC] Old JAR will be deleted on shutdown: " + currentJar.getName();
                Bukkit.getConsoleSender().sendMessage(deleteMsg);
            }

            // REPLACE_EXISTING lets a leftover file with the same name be overwritten.
            Files.move(tempFile.toPath(), finalFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

            // Once set, both scheduled checks and further performUpdate calls stop, until the
            // plugin is loaded again.
            updateDone = true;
            updating   = false;

            String doneMsg = IS_TR
                    ? "[WidAC] Guncelleme tamamlandi. Sunucuyu yeniden baslatmaniz gerekiyor."
                    : "[WidAC] Update complete. Please restart the server.";
            Bukkit.getConsoleSender().sendMessage(doneMsg);

        } catch (Exception e) {
            // Any failure, including I/O or signature-reading errors, clears updating so the
            // command can be retried; a temporary file may remain.
            updating = false;
            String errMsg = IS_TR
                    ? "[WidAC] Guncelleme sirasinda hata olustu: " + e.getMessage()
                    : "[WidAC] Error during update: " + e.getMessage();
            Bukkit.getConsoleSender().sendMessage(errMsg);
        }
    }

    /**
     * Draws a 20-cell bar where each cell is 5 percent; at 35 it shows seven '=' then '>' in cell
     * 7, and at 100 all twenty cells are '='.
     */
    private void printProgressBar(int percent, long downloaded, long total) {
        int filled = percent / 5;
        StringBuilder bar = new StringBuilder("[");
        for (int i = 0; i < 20; i++) {
            bar.append(i < filled ? "=" : (i == filled ? ">" : " "));
        }
        bar.append("] ");
        bar.append(percent).append("% (");
        bar.append(formatBytes(downloaded));
        // Always true from the shown callers, which pass total only when it is positive.
        if (total > 0) bar.append(" / ").append(formatBytes(total));
        bar.append(")");
        Bukkit.getConsoleSender().sendMessage("[WidAC] " + bar);
    }

    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Uses one decimal, so 1536 bytes gives 1.5 KB; the format follows the default locale, so
        // a Turkish locale prints 1,5 KB.
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * Lets callers learn whether a new JAR has been installed and is waiting for a restart.
     */
    public boolean isUpdateDone() { return updateDone; }
}
