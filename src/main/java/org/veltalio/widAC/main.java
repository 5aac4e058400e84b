/*
 * Starts the plug-in in two stages. onEnable loads lang.yml, the licence client and the check
 * manager, registers /widac, checks the licence and starts update checks whatever the result. Only
 * a valid licence, now or through a later reloadLicense, runs startProtection, which builds the
 * recording, remote ML, listener, spectating and placeholder parts once. Until then the watch,
 * spec and label getters return null and onDisable returns at once.
 */
package org.veltalio.widAC;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.veltalio.widAC.command.WidACCommand;
import org.veltalio.widAC.lang.LangManager;
import org.veltalio.widAC.license.LicenseManager;
import org.veltalio.widAC.license.RemoteMLClient;
import org.veltalio.widAC.listener.CombatListener;
import org.veltalio.widAC.listener.PacketListener;
import org.veltalio.widAC.listener.SpecItemListener;
import org.veltalio.widAC.manager.CheckManager;
import org.veltalio.widAC.placeholder.WidACExpansion;
import org.veltalio.widAC.record.RecordManager;
import org.veltalio.widAC.record.RecordUploader;
import org.veltalio.widAC.spec.SpecLabelClient;
import org.veltalio.widAC.spec.SpecManager;
import org.veltalio.widAC.update.UpdateManager;
import org.veltalio.widAC.watch.WatchManager;

/**
 * Plug-in girişi: tüm parçaları oluşturur ve birbirine bağlar. Koruma sistemleri yalnızca geçerli
 * lisansla başlar.
 */
public class main extends JavaPlugin {

    private static main instance;

    private LangManager     langManager;
    private LicenseManager  licenseManager;
    private CheckManager    checkManager;
    private WatchManager    watchManager;
    private SpecManager     specManager;
    private SpecLabelClient specLabelClient;

    /**
     * volatile so the result written by reloadLicense is seen by readers on any thread.
     */
    private volatile boolean licenseActive = false;
    /**
     * Never reset: a later failed verify clears licenseActive but leaves the parts already started
     * running.
     */
    private boolean protectionStarted = false;

    public static main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Copies the jar's config.yml only when none exists, so the reads below find a file.
        saveDefaultConfig();
        langManager    = new LangManager(this);
        licenseManager = new LicenseManager(this);
        checkManager   = new CheckManager(this);

        // The command is built before startProtection gives the check manager its remote client,
        // lang manager and record manager.
        WidACCommand command = new WidACCommand(this, checkManager, langManager);
        PluginCommand widac = getCommand("widac");
        widac.setExecutor(command);
        widac.setTabCompleter(command);

        // Lisans geçersizse koruma kapalı kalır; /widac reload yeniden dener
        if (reloadLicense()) {
            Bukkit.getConsoleSender().sendMessage(langManager.get("reload.license-valid"));
        } else {
            for (String line : WidACCommand.LICENSE_BOX) Bukkit.getConsoleSender().sendMessage(line);
        }

        // Created after the licence check, so update checks run even while protection is off.
        UpdateManager updateManager = new UpdateManager(this, licenseManager);
        command.setUpdateManager(updateManager);
        updateManager.startPeriodicCheck();
    }

    @Override
    public void onDisable() {
        // specManager is still null when protection never started, so this guard has to come
        // first.
        if (!protectionStarted) return;
        specManager.stopAll();
        PacketListener.terminate();
        RemoteMLClient.shutdown();
    }

    /**
     * Verifies the licence again; when it is now valid and protection is not running yet, starts it.
     */
    public boolean reloadLicense() {
        // verify blocks on an HTTP call with a 5 s connect and 10 s read timeout. It gives false
        // for an empty code, a non-2xx or missing answer, a bad signature, or valid not being
        // true.
        licenseActive = licenseManager.verify();
        if (licenseActive) startProtection();
        return licenseActive;
    }

    /**
     * Creates and joins every protection part, once.
     */
    private void startProtection() {
        // A second valid reload returns here instead of registering the listeners and the
        // expansion twice.
        if (protectionStarted) return;
        protectionStarted = true;

        // initializeChecks runs only after the remote client, lang manager and record manager are
        // set.
        checkManager.setRemoteMLClient(new RemoteMLClient(licenseManager));
        checkManager.setLangManager(langManager);
        RecordManager recordManager = new RecordManager(this, getDataFolder().toPath());
        RecordUploader uploader = new RecordUploader(this, licenseManager, recordManager.getRecordsDir());
        // The uploader works on the record manager's records folder and is started before it is
        // handed over.
        uploader.start();
        recordManager.setUploader(uploader);
        checkManager.setRecordManager(recordManager);
        checkManager.initializeChecks();

        CombatListener combatListener = new CombatListener(this, checkManager);
        combatListener.setRecordManager(recordManager);
        Bukkit.getPluginManager().registerEvents(combatListener, this);
        new PacketListener(this, checkManager);

        watchManager    = new WatchManager();
        specManager     = new SpecManager(this);
        specLabelClient = new SpecLabelClient(licenseManager);
        Bukkit.getPluginManager().registerEvents(new SpecItemListener(specManager, specLabelClient), this);

        // Checked once here. The threshold (default 0.7) and warning limit (default 5) are passed
        // as values, so later config edits do not reach the expansion.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new WidACExpansion(checkManager,
                    getConfig().getDouble("checks.aim-ml.cheater-threshold", 0.7),
                    getConfig().getInt("alerts.max-warnings", 5)).register();
        }
    }

    public CheckManager getCheckManager()       { return checkManager; }
    public WatchManager getWatchManager()       { return watchManager; }
    public SpecManager getSpecManager()         { return specManager; }
    public SpecLabelClient getSpecLabelClient() { return specLabelClient; }
    public boolean isLicenseActive()            { return licenseActive; }
}
