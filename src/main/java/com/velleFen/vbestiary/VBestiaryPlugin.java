/*
 * Starts and stops the bestiary plugin. On enable it writes the default config, resolves and
 * normalizes the language, and loads messages, book settings and categories. It then opens
 * progress storage, starts loading progress for players already online, and wires the listeners,
 * the optional integrations and the command. Progress is saved by a five-minute async timer for
 * dirty entries, and synchronously on disable before storage shuts down. reload re-reads config,
 * language, categories and caches, but keeps the same storage and progress manager.
 */
package com.velleFen.vbestiary;

import com.velleFen.vbestiary.advancement.ProgressNotifier;
import com.velleFen.vbestiary.api.VBestiaryApi;
import com.velleFen.vbestiary.book.BookBuilder;
import com.velleFen.vbestiary.book.BookConfig;
import com.velleFen.vbestiary.category.CategoryManager;
import com.velleFen.vbestiary.commands.PlayerListener;
import com.velleFen.vbestiary.commands.VBestiaryCommand;
import com.velleFen.vbestiary.hooks.PAPIHook;
import com.velleFen.vbestiary.importer.MythicMobsImporter;
import com.velleFen.vbestiary.item.ItemResolver;
import com.velleFen.vbestiary.lang.LangManager;
import com.velleFen.vbestiary.lang.LocalizedDefaultsManager;
import com.velleFen.vbestiary.progress.ProgressManager;
import com.velleFen.vbestiary.progress.VanillaMobKillListener;
import com.velleFen.vbestiary.progress.storage.DataManager;
import com.velleFen.vbestiary.progress.storage.DataManagerFactory;
import com.velleFen.vbestiary.progress.storage.MigrationService;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class VBestiaryPlugin extends JavaPlugin {

    /**
     * These managers are assigned in onEnable and stay null before it runs, or if it throws
     * partway; the null checks in onDisable and reload rely on this.
     */
    private LangManager langManager;
    private CategoryManager categoryManager;
    private ProgressManager progressManager;
    private DataManager dataManager;
    private MigrationService migrationService;
    private ProgressNotifier progressNotifier;
    private BookConfig bookConfig;
    private BookBuilder bookBuilder;
    private MythicMobsImporter mythicMobsImporter;
    private VBestiaryApi api;
    /**
     * Holds the normalized locale after enable and after each reload; reload compares the new
     * value against it to detect a language change.
     */
    private String activeLanguage = "en_US";

    @Override
    public void onEnable() {
        logBanner();
        // Writes the bundled config only when none exists, so the language lookup below sees
        // either the user's file or the defaults.
        saveDefaultConfig();
        activeLanguage = LocalizedDefaultsManager.normalizeLocale(getConfig().getString("language", "en_US"));
        // Language files are ensured and the initial set for the active locale is installed before
        // LangManager reads messages, so the first load finds them in place.
        LocalizedDefaultsManager.ensureLanguageFiles(this);
        LocalizedDefaultsManager.installInitial(this, activeLanguage);

        langManager = new LangManager(this);
        langManager.load(activeLanguage);

        bookConfig = new BookConfig(this);
        bookConfig.load();

        categoryManager = new CategoryManager(this);
        categoryManager.loadAll();

        // Storage must be initialized before ProgressManager gets it; createDataManager throws if
        // neither the configured backend nor SQLite comes up, which aborts the rest of onEnable.
        dataManager = createDataManager();
        progressManager = new ProgressManager(this, dataManager);
        migrationService = new MigrationService(this);
        // Players already online when the plugin enables, as after a server reload, get no join
        // event, so their progress is requested here.
        Bukkit.getOnlinePlayers().forEach(p -> progressManager.loadPlayerAsync(p.getUniqueId()));

        api = new VBestiaryApi(this);
        progressNotifier = new ProgressNotifier(this);
        bookBuilder = new BookBuilder(this);
        mythicMobsImporter = new MythicMobsImporter(this);
        // ItemResolver is static and is initialized again on every reload.
        ItemResolver.init(getLogger());

        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new VanillaMobKillListener(this), this);

        // The kill listener for that integration is registered only when the plugin is present and
        // enabled, and through reflection, so its class is loaded only in that case.
        if (isPluginEnabled("MythicMobs")) {
            registerMythicMobsListener();
        }

        if (isPluginEnabled("PlaceholderAPI")) {
            new PAPIHook(this).register();
            getLogger().info("PlaceholderAPI integrado.");
        }

        PluginCommand vbCmd = getCommand("vBestiary");
        // getCommand returns null when the command is missing from the plugin descriptor; the
        // command is then left unregistered without an error.
        if (vbCmd != null) {
            VBestiaryCommand handler = new VBestiaryCommand(this);
            vbCmd.setExecutor(handler);
            vbCmd.setTabCompleter(handler);
        }

        // Salvar progresso a cada 5 minutos
        // 6000 ticks is 300 s, or 5 minutes at 20 ticks per second. The first save also waits 5
        // minutes, and it runs off the main thread.
        getServer().getScheduler().runTaskTimerAsynchronously(this,
                () -> progressManager.saveAllDirtyDirect(), 6000L, 6000L);

        getLogger().info("vBestiary v" + getPluginMeta().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // Dirty progress is flushed synchronously first, because shutting storage down before the
        // save would leave nothing to write to.
        if (progressManager != null) progressManager.saveAllSync();
        if (dataManager != null) dataManager.shutdown();
        HandlerList.unregisterAll(this);
        getLogger().info("vBestiary disabled.");
    }

    /** Recarrega configs, categorias e mensagens. */
    public void reload() {
        // If the language changed, the language templates are applied and the config is re-read,
        // since the templates can change the file. The language is read again with the current
        // value as fallback. Example: the config goes from en_US to pt_BR, the templates for pt_BR
        // are applied, and the final value is whatever the re-read file now says.
        String previousLanguage = activeLanguage;
        reloadConfig();
        activeLanguage = LocalizedDefaultsManager.normalizeLocale(getConfig().getString("language", "en_US"));
        if (!previousLanguage.equals(activeLanguage)) {
            LocalizedDefaultsManager.applyLanguageTemplates(this, activeLanguage);
            reloadConfig();
            activeLanguage = LocalizedDefaultsManager.normalizeLocale(getConfig().getString("language", activeLanguage));
        }
        // Runs on every reload, so initial files for the newly active locale exist before messages
        // are reloaded.
        LocalizedDefaultsManager.installInitial(this, activeLanguage);
        langManager.load(activeLanguage);
        bookConfig.load();
        categoryManager.loadAll();
        ItemResolver.init(getLogger());
        if (progressNotifier != null) progressNotifier.reload();
        // Book caches are dropped because the reloaded messages and categories can change the
        // built pages.
        if (bookBuilder != null) bookBuilder.invalidateAllCaches();
    }

    /**
     * Requires both that the plugin is known and that it is enabled; a plugin that is installed
     * but disabled counts as absent.
     */
    private boolean isPluginEnabled(String name) {
        return getServer().getPluginManager().getPlugin(name) != null
                && getServer().getPluginManager().isPluginEnabled(name);
    }

    /**
     * Tries the configured backend, and on any exception logs it and falls back to SQLite. If
     * SQLite also fails, an IllegalStateException wraps that second error.
     */
    private DataManager createDataManager() {
        DataManager manager = DataManagerFactory.create(this);
        try {
            manager.initialize();
            return manager;
        } catch (Exception e) {
            getLogger().severe("Could not initialize configured progress storage: " + e.getMessage());
            getLogger().severe("Falling back to SQLite progress storage.");
            DataManager fallback = DataManagerFactory.createSQLite(this);
            try {
                fallback.initialize();
                return fallback;
            } catch (Exception fallbackException) {
                throw new IllegalStateException("Could not initialize SQLite progress storage.", fallbackException);
            }
        }
    }

    private void registerMythicMobsListener() {
        try {
            // The listener class must have a public constructor taking this plugin. LinkageError
            // is caught as well, since a class that references the integration's API can fail to
            // link when that API is unavailable.
            Class<?> listenerClass = Class.forName("com.velleFen.vbestiary.progress.MobKillListener");
            Object listener = listenerClass.getConstructor(VBestiaryPlugin.class).newInstance(this);
            Bukkit.getPluginManager().registerEvents((Listener) listener, this);
        } catch (ReflectiveOperationException | LinkageError e) {
            getLogger().warning("MythicMobs integration could not be enabled: " + e.getMessage());
        }
    }

    /**
     * Prints a colour-coded banner and the plugin version to the console before anything is
     * loaded.
     */
    private void logBanner() { 
        String version = getPluginMeta().getVersion();
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("§d        ____            _   _                  ");
        Bukkit.getConsoleSender().sendMessage("§d       |  _ \\          | | (_)                 ");
        Bukkit.getConsoleSender().sendMessage("§d __   _| |_) | ___  ___| |_ _  __ _ _ __ _   _ ");
        Bukkit.getConsoleSender().sendMessage("§d \\ \\ / /  _ < / _ \\/ __| __| |/ _` | '__| | | |");
        Bukkit.getConsoleSender().sendMessage("§d  \\ V /| |_) |  __/\\__ \\ |_| | (_| | |  | |_| |");
        Bukkit.getConsoleSender().sendMessage("§d   \\_/ |____/ \\___||___/\\__|_|\\__,_|_|   \\__, |");
        Bukkit.getConsoleSender().sendMessage("§d                                          __/ |");
        Bukkit.getConsoleSender().sendMessage("§d                                         |___/ ");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("         §bPlugin desenvolvido por §3DevExemplo §7- §av" + version);
        Bukkit.getConsoleSender().sendMessage("");
    }

    // ─── getters ────────────────────────────────────────────────────────────

    public LangManager getLangManager() { return langManager; }
    /**
     * Plain accessors for the shared components; each returns null if called before onEnable has
     * assigned it.
     */
    public CategoryManager getCategoryManager() { return categoryManager; }
    public ProgressManager getProgressManager() { return progressManager; }
    public DataManager getDataManager() { return dataManager; }
    public MigrationService getMigrationService() { return migrationService; }
    public ProgressNotifier getProgressNotifier() { return progressNotifier; }
    public BookConfig getBookConfig() { return bookConfig; }
    public BookBuilder getBookBuilder() { return bookBuilder; }
    public MythicMobsImporter getMythicMobsImporter() { return mythicMobsImporter; }
    public VBestiaryApi getApi() { return api; }
    public String getActiveLanguage() { return activeLanguage; }
}
