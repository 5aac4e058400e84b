/*
 * Sends saved record files to a remote endpoint through the license manager. uploadSingle wraps a
 * file's JSON with the license code and file name, posts it, and deletes the local file when a
 * response comes back. start schedules uploadAll on an async timer, which retries every .json file
 * still in the folder.
 */
package org.veltalio.widAC.record;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.veltalio.widAC.license.LicenseManager;
import org.veltalio.widAC.main;

public class RecordUploader {

    private static final long RETRY_INTERVAL_TICKS = 72000; // 1 saat

    private final main          plugin;
    private final LicenseManager license;
    private final Path           recordsDir;

    public RecordUploader(main plugin, LicenseManager license, Path recordsDir) {
        this.plugin     = plugin;
        this.license    = license;
        this.recordsDir = recordsDir;
    }

    public void start() {
        // The first pass runs after 6000 ticks, about five minutes at 20 ticks per second.
        Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin, this::uploadAll,
            6000L, RETRY_INTERVAL_TICKS
        );
    }

    public boolean uploadSingle(Path file) {
        try {
            String content  = Files.readString(file);
            String filename = file.getFileName().toString();

            // The file content is placed as-is as the "data" value, so the file must hold one
            // complete JSON value.
            String body = "{\"licenseCode\":\"" + license.getLicenseCode() + "\"," +
                "\"filename\":\"" + filename + "\"," +
                "\"data\":" + content + "}";

            String response = license.postPublic("/api/records/upload", body);
            // A null response counts as failure, and the file stays for the next uploadAll pass.
            if (response == null) return false;

            // Sunucuda başarıyla işlendi: lokaldekini sil.
            Files.deleteIfExists(file);
            plugin.getLogger().info("[WidAC] Record uploaded and deleted locally: " + filename);
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[WidAC] Immediate upload failed: " + file.getFileName(), e);
            return false;
        }
    }

    private void uploadAll() {
        if (!Files.exists(recordsDir)) return;

        List<Path> files;
        try (Stream<Path> listing = Files.list(recordsDir)) {
            files = listing
                .filter(p -> p.toString().endsWith(".json"))
                .collect(Collectors.toList());
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[WidAC] RecordUploader: klasor listelenemedi", e);
            return;
        }

        if (files.isEmpty()) return;

        int uploaded = 0, failed = 0;

        for (Path file : files) {
            // Each file is tried on its own, so one failure does not stop the rest.
            if (uploadSingle(file)) uploaded++;
            else                    failed++;
        }

        if (uploaded > 0 || failed > 0) {
            plugin.getLogger().info("[WidAC] Fallback upload: " + uploaded + " gonderildi, " + failed + " basarisiz.");
        }
    }
}
