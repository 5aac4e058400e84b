/*
 * Dispatches the /widac subcommands by their first argument. reload and update run whether the
 * license is active or not. Every other subcommand, an unknown one included, first passes the
 * license gate, which shows LICENSE_BOX and stops while the license is inactive. Permission checks
 * go through denied, which lets operators through, while update is limited to the console instead.
 * The update check and the fetch of a spectate record run on async tasks, and the record is handed
 * back to a main-thread task to start spectating.
 */
package org.veltalio.widAC.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.veltalio.widAC.data.PlayerData;
import org.veltalio.widAC.lang.LangManager;
import org.veltalio.widAC.main;
import org.veltalio.widAC.manager.CheckManager;
import org.veltalio.widAC.record.CombatRecord;
import org.veltalio.widAC.update.UpdateManager;

/**
 * Handles /widac reload, update, alerts, spec and watch. Alerts, spec and watch require an active
 * license.
 */
public class WidACCommand implements CommandExecutor, TabCompleter {

    private final main plugin;
    private final CheckManager checkManager;
    private LangManager langManager;
    private UpdateManager updateManager;

    /**
     * Read once when the class loads: a JVM default language of tr selects the Turkish texts,
     * which only the update subcommand uses.
     */
    private static final boolean IS_TR = Locale.getDefault().getLanguage().equalsIgnoreCase("tr");

    /**
     * Shown while the license is inactive; main also prints it to the console when the check at
     * start fails.
     */
    public static final String[] LICENSE_BOX = {
        "",
        "§c+--------------------------------------------------+",
        "§c|  \u2718  §eLicense Invalid!                              §c|",
        "§c+--------------------------------------------------+",
        "§c|  §7License key missing or invalid.                 §c|",
        "§c|  §7Set widac.license-key in config.yml             §c|",
        "§c|  §7Use /widac reload after fixing the key.         §c|",
        "§c+--------------------------------------------------+",
        ""
    };

    public WidACCommand(main plugin, CheckManager checkManager, LangManager langManager) {
        this.plugin = plugin;
        this.checkManager = checkManager;
        this.langManager = langManager;
    }

    public void setLangManager(LangManager lm) {
        this.langManager = lm;
    }

    public void setUpdateManager(UpdateManager um) {
        this.updateManager = um;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // With no arguments it prints the usage line and still returns true, so Bukkit does not
        // show the command's own usage text.
        if (args.length == 0) {
            sender.sendMessage("§8[§cWidAC§8] §7Kullanım: /widac <reload|alerts>");
            return true;
        }

        String sub = args[0].toLowerCase();

        if (sub.equals("reload")) {
            if (denied(sender, "widac.reload")) return true;
            // Order matters: the config is reloaded before checkManager reads it, so the checks
            // pick up the new values.
            plugin.reloadConfig();
            if (langManager != null) langManager.reload();
            checkManager.reloadConfig(plugin.getConfig());
            // Lisans pasifse /widac reload lisansi da yeniden dener
            if (!plugin.isLicenseActive()) {
                boolean nowValid = plugin.reloadLicense();
                if (nowValid) {
                    String msg = langManager != null
                            ? langManager.get("reload.license-valid")
                            : "§a[WidAC] License verified! Protection systems are now active.";
                    sender.sendMessage(msg);
                    // The reply is echoed to the console only when a player ran the command, so
                    // the console does not receive it twice.
                    if (!(sender instanceof ConsoleCommandSender)) Bukkit.getConsoleSender().sendMessage(msg);
                } else {
                    String msg = langManager != null
                            ? langManager.get("reload.license-invalid")
                            : "§c[WidAC] License is still invalid. Please check config.yml.";
                    sender.sendMessage(msg);
                    if (!(sender instanceof ConsoleCommandSender)) Bukkit.getConsoleSender().sendMessage(msg);
                }
            } else {
                String msg = langManager != null
                        ? langManager.get("reload.config-reloaded")
                        : "§a[WidAC] Config and language files reloaded.";
                sender.sendMessage(msg);
                if (!(sender instanceof ConsoleCommandSender)) Bukkit.getConsoleSender().sendMessage(msg);
            }
        } else if (sub.equals("update")) {
            // Sadece konsol calistirabilir
            if (!(sender instanceof ConsoleCommandSender)) {
                String msg = IS_TR
                        ? "§8[§cWidAC§8] §cBu komut yalnizca sunucu konsolundan kullanilabilir."
                        : "§8[§cWidAC§8] §cThis command can only be used from the server console.";
                sender.sendMessage(msg);
                return true;
            }
            if (updateManager == null) {
                String msg = IS_TR
                        ? "[WidAC] Guncelleme sistemi hazir degil."
                        : "[WidAC] Update system is not ready.";
                Bukkit.getConsoleSender().sendMessage(msg);
                return true;
            }
            String checkingMsg = IS_TR
                    ? "[WidAC] Guncelleme kontrol ediliyor..."
                    : "[WidAC] Checking for update...";
            Bukkit.getConsoleSender().sendMessage(checkingMsg);

            // The update check, and the update when one is found, run off the main thread; only
            // the not-found case reports back.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean available = updateManager.checkUpdateAvailable();
                if (!available) {
                    String msg = IS_TR
                            ? "[WidAC] Guncelleme bulunamadi. autoupdate/ klasorunde JAR dosyasi yok."
                            : "[WidAC] No update found. No JAR in the autoupdate/ folder.";
                    Bukkit.getConsoleSender().sendMessage(msg);
                    return;
                }
                updateManager.performUpdate();
            });
        } else {
            // Lisans pasifse uyar
            if (!plugin.isLicenseActive()) {
                for (String line : LICENSE_BOX) {
                    sender.sendMessage(line);
                    Bukkit.getConsoleSender().sendMessage(line);
                }
                return true;
            }
            if (sub.equals("alerts")) {
                if (denied(sender, "widac.alerts")) return true;
                if (notPlayer(sender)) return true;
                Player player = (Player) sender;
                PlayerData data = checkManager.getOrCreate(player.getUniqueId());
                // Returns the new state; while muted, AimML flag alerts skip this staff member,
                // though the console still gets them.
                boolean muted = data.toggleAlertsMuted();
                if (muted) {
                    player.sendMessage("§8[§cWidAC§8] §7Uyarılar §ckapatıldı§7.");
                } else {
                    player.sendMessage("§8[§aWidAC§8] §7Uyarılar §aaçıldı§7.");
                }
            } else if (sub.equals("spec") && args.length >= 2) {
                if (denied(sender, "widac.spec")) return true;
                if (notPlayer(sender)) return true;
                Player player = (Player) sender;
                String token = args[1];
                // Kayıt async alınır; başarısızsa startSpec null kayıtla kendi mesajını verir
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // fetchRecord runs on the async thread; its result, which may be null, goes to
                    // startSpec on the main thread together with the token.
                    CombatRecord record = plugin.getSpecLabelClient().fetchRecord(token);
                    Bukkit.getScheduler().runTask(plugin,
                            () -> plugin.getSpecManager().startSpec(player, record, token));
                });
            } else if (sub.equals("watch") && args.length >= 2) {
                if (denied(sender, "widac.watch")) return true;
                // toggle returns true when watching the named target begins and false when it
                // stops.
                if (plugin.getWatchManager().toggle(sender, args[1])) {
                    sender.sendMessage("§8[§cWidAC§8] §7İzleme §abaşladı§7: §e" + args[1]);
                } else {
                    sender.sendMessage("§8[§cWidAC§8] §7İzleme §cdurduruldu§7: §e" + args[1]);
                }
            } else {
                sender.sendMessage("§8[§cWidAC§8] §7Kullanım: /widac <reload|alerts>");
            }
        }
        return true;
    }

    /**
     * Sends "Yetkiniz yok" and returns true when the sender is neither op nor holds permission.
     */
    private static boolean denied(CommandSender sender, String permission) {
        // Operators pass every check even without the permission node.
        if (sender.isOp() || sender.hasPermission(permission)) return false;
        sender.sendMessage("§8[§cWidAC§8] §cYetkiniz yok.");
        return true;
    }

    private static boolean notPlayer(CommandSender sender) {
        // Console and other non-player senders are refused for subcommands that act on the sender
        // as a player.
        if (sender instanceof Player) return false;
        sender.sendMessage("§8[§cWidAC§8] §cBu komut sadece oyuncular için.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        if (args.length == 1) {
            // Only reload and alerts are suggested, and only for the first argument; update, spec
            // and watch are not offered, and later arguments get no suggestions.
            return Arrays.asList("reload", "alerts");
        }
        return Collections.emptyList();
    }
}
