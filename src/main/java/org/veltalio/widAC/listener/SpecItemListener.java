/*
 * Handles right-clicks by players who have a spectator session, using the display name of the item
 * in their main hand. Speed and pause items change the session's playback and stop further
 * handling. Label items end the session. For a cheat or legit verdict, the label is sent to a
 * remote service on an async task, and the result is reported back to the player on the main
 * thread. The undecided item ends the session without sending anything.
 */
package org.veltalio.widAC.listener;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.veltalio.widAC.main;
import org.veltalio.widAC.spec.SpecLabelClient;
import org.veltalio.widAC.spec.SpecManager;
import org.veltalio.widAC.spec.SpecSession;

/**
 * Özel spectator item'larına sağ tık dinleyicisi.
 * Hız/duraklatma item'ları oynatmayı ayarlar, etiket item'ları
 * (HİLE / HİLE DEĞİL / KARARSIZIM) izlemeyi bitirip etiketi gönderir.
 */
public class SpecItemListener implements Listener {

    private final SpecManager specManager;
    private final SpecLabelClient labelClient;

    public SpecItemListener(SpecManager specManager, SpecLabelClient labelClient) {
        this.specManager = specManager;
        this.labelClient = labelClient;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Action action = event.getAction();

        // Left-clicks and physical actions are ignored, and only players with an active session
        // get past the next check, so normal play is untouched.
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        if (!specManager.hasSession(player.getUniqueId())) return;

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;

        String displayName = meta.getDisplayName();

        // Event'i iptal et
        event.setCancelled(true);

        // İsim içeriğine göre etiket türü
        boolean isUndecided = displayName.contains("KARARSIZIM");
        // Order matters because "HİLE DEĞİL" also contains "HİLE". isCheat therefore excludes the
        // legit and undecided names; for example, "HİLE DEĞİL" gives isLegit true and isCheat
        // false.
        boolean isLegit = displayName.contains("HİLE DEĞİL");
        boolean isCheat = displayName.contains("HİLE") && !isLegit && !isUndecided;

        // 1. Önce hız menü itemlerini (x0.25, x1.50 vb.) ele alalım
        if (handleSpeedItem(player, displayName)) {
            return;
        }

        if (!isCheat && !isLegit && !isUndecided) {
            return;
        }

        SpecSession session = specManager.getSession(player.getUniqueId());
        if (session == null) return;

        if (isUndecided) {
            specManager.stopSpec(player);
            player.sendMessage("§e§l[WidAC] §7Karar verilmedi — etiket gönderilmedi.");
            return;
        }

        // "HİLE" = cheater = 1.0, "HİLE DEĞİL" = legit = 0.0
        double labelValue = isCheat ? 1.0 : 0.0;
        String labelName = isCheat ? "§cHİLECİ" : "§aTEMİZ";

        final String specToken = session.specToken;
        final String recordId  = session.recordId;

        player.sendMessage("§a§l[WidAC] §7Etiket gönderiliyor: " + labelName + " §7→ sunucuya yükleniyor...");

        // Token ve recordId stopSpec'ten önce alındı, ardından async gönder
        specManager.stopSpec(player);

        // The label send runs off the main thread. The inner runTask brings the reply back to the
        // main thread before the player is messaged, as Bukkit expects player calls there.
        Bukkit.getScheduler().runTaskAsynchronously(main.getInstance(), () -> {
            boolean ok = labelClient.sendLabel(specToken, recordId, labelValue);
            Bukkit.getScheduler().runTask(main.getInstance(), () -> {
                if (ok) {
                    player.sendMessage("§a§l[WidAC] §7Etiket sunucuya kaydedildi: " + labelName);
                } else {
                    player.sendMessage("§c[WidAC] §7Etiket gönderilemedi (token geçersiz veya bağlantı hatası).");
                }
            });
        });
    }

    /**
     * Hız ayarı item'larını işler.
     * @return Eğer işlendiyse true döner.
     */
    private boolean handleSpeedItem(Player player, String displayName) {
        // This looks the session up on its own. With no session it returns false, so the caller
        // goes on to the label checks.
        SpecSession session = specManager.getSession(player.getUniqueId());
        if (session == null) return false;

        // Names are matched by substring in this if-else order and the first match wins. For
        // example, a name containing "x0.25" never reaches the "x0.50" branch.
        if (displayName.contains("x0.25")) {
            session.setPlaybackSpeed(0.25);
            player.sendMessage("§9[WidAC] §7Hız: §90.25x");
            return true;
        } else if (displayName.contains("x0.50")) {
            session.setPlaybackSpeed(0.5);
            player.sendMessage("§b[WidAC] §7Hız: §b0.50x");
            return true;
        } else if (displayName.contains("x0.75")) {
            session.setPlaybackSpeed(0.75);
            player.sendMessage("§3[WidAC] §7Hız: §30.75x");
            return true;
        } else if (displayName.contains("DURDUR")) {
            // DURDUR toggles pausing. Resuming is done through setPlaybackSpeed(1.0) rather than a
            // separate resume call, so any earlier speed is replaced by 1.0x.
            if (session.isPaused()) {
                session.setPlaybackSpeed(1.0);
                player.sendMessage("§a[WidAC] §7Oynatma §adevam ediyor §7(1.0x)");
            } else {
                session.pause();
                player.sendMessage("§c[WidAC] §7Oynatma §cduraklatıldı§7. Tekrar tıkla → devam");
            }
            return true;
        } else if (displayName.contains("x1.50")) {
            session.setPlaybackSpeed(1.5);
            player.sendMessage("§6[WidAC] §7Hız: §61.50x");
            return true;
        } else if (displayName.contains("x2.00")) {
            session.setPlaybackSpeed(2.0);
            player.sendMessage("§e[WidAC] §7Hız: §e2.00x");
            return true;
        }

        return false;
    }
}
