/*
 * Bukkit plugin entry point that builds the chatbot's managers at enable time and hands them to
 * the rest of the plugin through getters. onEnable runs a fixed chain: logger, configuration,
 * server identity, license tier, AI providers, database, conversation managers, filters,
 * listeners, update checks and tier-gated features, then commands and repeating tasks. The
 * resolved PluginTier decides which Medium and MAX managers are created, and config flags decide
 * the rest. Any manager that was not built stays null, so its getter returns null. onDisable shuts
 * the managers down in a fixed order, and reload rebuilds only configuration, license tier and
 * providers.
 */
package com.zaldaren;

import com.zaldaren.ai.AIProvider;
import com.zaldaren.ai.ProviderFactory;
import com.zaldaren.ai.ProviderManager;
import com.zaldaren.commands.ZaldarenCommand;
import com.zaldaren.config.ConfigManager;
import com.zaldaren.core.LicenseManager;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.core.PluginTier;
import com.zaldaren.core.ServerInfo;
import com.zaldaren.dashboard.DashboardManager;
import com.zaldaren.features.max.AICommandExecutor;
import com.zaldaren.features.max.BotPersonalityManager;
import com.zaldaren.features.max.DiscordWebhookSender;
import com.zaldaren.features.max.ModerationManager;
import com.zaldaren.filter.LanguageFilter;
import com.zaldaren.integrations.IntegrationManager;
import com.zaldaren.listeners.ChatEventListener;
import com.zaldaren.listeners.EventAwarenessListener;
import com.zaldaren.listeners.MentionChatListener;
import com.zaldaren.memory.ConversationManager;
import com.zaldaren.memory.DatabaseManager;
import com.zaldaren.memory.GlobalChatManager;
import com.zaldaren.memory.GroupConversationManager;
import com.zaldaren.memory.ProximityChatManager;
import com.zaldaren.rag.KnowledgeBaseManager;
import com.zaldaren.rag.RAGSearcher;
import com.zaldaren.ratelimit.RateLimitManager;
import com.zaldaren.updater.UpdateChecker;
import com.zaldaren.vectordb.VectorDBManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Zaldaren - AI-powered chatbot for Minecraft servers
 * 
 * Main plugin class that manages all core components
 */
public class Zaldaren extends JavaPlugin {
    
    /**
     * Static handle set at the start of onEnable and never cleared, so getInstance returns null
     * before the plugin is first enabled.
     */
    private static Zaldaren instance;
    
    private ConfigManager configManager;
    private ZaldarenLogger zaldarenLogger;
    private LicenseManager licenseManager;
    private ServerInfo serverInfo;
    /**
     * Tier returned by the license check in onEnable and replaced by reload, kept for logging and
     * getActiveTier. Feature gates call hasTier instead, which asks licenseManager directly.
     */
    private PluginTier activeTier;
    
    // AI & Conversation managers
    private ProviderManager providerManager;
    private ZaldarenCommand commandHandler;
    private DatabaseManager databaseManager;
    private ConversationManager conversationManager;
    
    // Medium tier managers
    private GroupConversationManager groupConversationManager;
    /**
     * At most one of groupConversationManager, globalChatManager and proximityChatManager is
     * assigned, chosen by the group conversation mode in onEnable. The other two stay null, and
     * all three stay null below Medium tier or when group conversations are off.
     */
    private GlobalChatManager globalChatManager;
    private ProximityChatManager proximityChatManager;
    private RateLimitManager rateLimitManager;
    private LanguageFilter languageFilter;
    private IntegrationManager integrationManager;
    private UpdateChecker updateChecker;
    
    // MAX tier managers
    private AICommandExecutor aiCommandExecutor;
    /**
     * These MAX tier fields are assigned only in initializeFeatures, each behind its own config
     * flag, so every one of them may be null at runtime.
     */
    private ModerationManager moderationManager;
    private DiscordWebhookSender discordWebhookSender;
    private BotPersonalityManager botPersonalityManager;
    private VectorDBManager vectorDBManager;
    private KnowledgeBaseManager knowledgeBaseManager;
    private RAGSearcher ragSearcher;
    private DashboardManager dashboardManager;
    
    /**
     * Each step may depend on fields set by earlier steps, so moving a step can hand a null or
     * unready manager to a later constructor.
     */
    @Override
    public void onEnable() {
        instance = this;
        
        // Initialize logger first
        zaldarenLogger = new ZaldarenLogger(this);
        zaldarenLogger.info("========================================");
        zaldarenLogger.info("  Zaldaren AI Chatbot");
        zaldarenLogger.info("  Version: " + getDescription().getVersion());
        zaldarenLogger.info("========================================");
        
        // Save default config
        saveDefaultConfig();
        
        // Initialize config manager
        try {
            // A failure here disables the plugin and returns before any other field is set, which
            // is why onDisable null-checks every manager except the logger created above.
            configManager = new ConfigManager(this);
            zaldarenLogger.info("Configuration loaded successfully");
        } catch (Exception e) {
            zaldarenLogger.severe("Failed to load configuration: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize server info
        serverInfo = new ServerInfo(this);
        // ServerInfo must be initialized before the license check, because the validated server
        // identity is passed into validateLicense.
        serverInfo.initialize();
        zaldarenLogger.debug("Server UUID: " + serverInfo.getServerUuid());
        
        // Initialize license manager
        licenseManager = new LicenseManager(this);
        // The key and both URLs come from ConfigManager, so the license check depends on the
        // configuration having loaded successfully above.
        activeTier = licenseManager.validateLicense(
                configManager.getLicenseKey(),
                configManager.getLicenseValidationUrl(),
                configManager.getLicenseActivationUrl(),
                serverInfo
        );
        
        // Show tier information
        if (activeTier == PluginTier.BASIC) {
            zaldarenLogger.info("Running in FREE tier - Basic features available");
            zaldarenLogger.info("Want more features? Visit: https://plugin-store.example/upgrade");
        } else {
            zaldarenLogger.info("Thank you for supporting Zaldaren! " + activeTier.getDisplayName() + " tier activated");
        }
        
        // Initialize provider system
        ProviderFactory providerFactory = new ProviderFactory(this);
        providerManager = providerFactory.createProviderManager();
        
        // createProviderManager can return null, and a manager can exist with no provider. Both
        // cases only log a warning, and the plugin keeps enabling with getAIProvider returning
        // null.
        if (providerManager != null && providerManager.hasProvider()) {
            zaldarenLogger.info("Provider setup: " + providerManager.getSummary());
        } else {
            zaldarenLogger.warn("AI provider not initialized! Commands will not work.");
            zaldarenLogger.warn("Please configure your API key in config.yml");
        }
        
        // Initialize database
        databaseManager = new DatabaseManager(this);
        // The database is initialized before any conversation manager, because each of them
        // receives this DatabaseManager in its constructor.
        databaseManager.initialize();
        zaldarenLogger.info("Database initialized");
        
        // Initialize conversation manager
        conversationManager = new ConversationManager(this, databaseManager);
        zaldarenLogger.info("Conversation manager initialized");
        
        // Initialize group conversation features (Medium tier+)
        if (hasTier(PluginTier.MEDIUM) && configManager.isGroupConversationsEnabled()) {
            String mode = configManager.getGroupConversationMode();
            
            // The mode string is matched case-sensitively, so "Global" falls into the default
            // branch. Only the proximity manager starts a background update task.
            switch (mode) {
                case "private":
                    groupConversationManager = new GroupConversationManager(this, databaseManager);
                    zaldarenLogger.info("Group conversation manager initialized (private mode)");
                    break;
                case "global":
                    globalChatManager = new GlobalChatManager(this, databaseManager);
                    zaldarenLogger.info("Global chat manager initialized (global mode)");
                    break;
                case "proximity":
                    proximityChatManager = new ProximityChatManager(this, databaseManager);
                    proximityChatManager.startUpdateTask();
                    zaldarenLogger.info("Proximity chat manager initialized (proximity mode)");
                    break;
                // An unrecognised mode falls back to the private-mode GroupConversationManager but
                // logs only the warning, not the initialized message.
                default:
                    zaldarenLogger.warn("Unknown group conversation mode: " + mode + ", defaulting to private");
                    groupConversationManager = new GroupConversationManager(this, databaseManager);
                    break;
            }
        }
        
        // Initialize rate limiting
        rateLimitManager = new RateLimitManager(this);
        zaldarenLogger.info("Rate limit manager initialized");
        
        // Initialize language filter
        languageFilter = new LanguageFilter(this);
        zaldarenLogger.info("Language filter initialized");
        
        // Initialize third-party integrations
        integrationManager = new IntegrationManager(this);
        integrationManager.initialize();
        
        // Register mention chat listener
        if (configManager.isMentionTriggerEnabled()) {
            getServer().getPluginManager().registerEvents(
                new MentionChatListener(this),
                this
            );
            zaldarenLogger.info("Mention chat listener registered - say '" + 
                configManager.getBotName() + "' in chat to trigger AI");
        }
        
        // Register group chat event listener (Medium tier+)
        if (hasTier(PluginTier.MEDIUM) && configManager.isGroupConversationsEnabled()) {
            String mode = configManager.getGroupConversationMode();
            // Private mode and any unrecognised mode get no ChatEventListener. Global and
            // proximity modes register it in addition to the mention listener above.
            if (mode.equals("global") || mode.equals("proximity")) {
                getServer().getPluginManager().registerEvents(
                    new ChatEventListener(this),
                    this
                );
                zaldarenLogger.info("Group chat event listener registered");
            }
        }
        
        // Register event awareness listener (Medium tier+)
        if (hasTier(PluginTier.MEDIUM) && getConfig().getBoolean("event_awareness.enabled", true)) {
            // event_awareness.enabled is read from the raw Bukkit config rather than through
            // ConfigManager and defaults to true. Any Medium or higher tier therefore registers
            // this listener unless the key is explicitly false.
            getServer().getPluginManager().registerEvents(
                new EventAwarenessListener(this),
                this
            );
            zaldarenLogger.info("Event awareness listener registered");
        }
        
        // Initialize update checker
        if (configManager.isUpdateCheckEnabled()) {
            // The updater is created only when checks are enabled. Its null state later decides
            // whether the 12-hour task is scheduled at all.
            updateChecker = new UpdateChecker(this, configManager.getUpdateUrl());
            zaldarenLogger.info("Update checker initialized");
            
            // Check for updates asynchronously
            updateChecker.checkForUpdatesAsync();
        }
        
        // Initialize features based on tier
        initializeFeatures();
        
        // Register commands
        commandHandler = new ZaldarenCommand(this);
        // getCommand returns null unless "zaldaren" is declared in plugin.yml.
        getCommand("zaldaren").setExecutor(commandHandler);
        getCommand("zaldaren").setTabCompleter(commandHandler);
        zaldarenLogger.info("Commands registered");
        
        // Schedule periodic tasks
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Runs on an asynchronous scheduler thread, not the main server thread. At the
            // standard 20 ticks per second, 6000 ticks is 300 seconds, so the first cleanup comes
            // five minutes after enable and then every five minutes.
            if (rateLimitManager != null) {
                rateLimitManager.cleanup();
            }
        }, 6000L, 6000L); // Every 5 minutes
        
        if (updateChecker != null) {
            // Scheduled only if updateChecker existed at enable time. 864000 ticks divided by 20
            // is 43200 seconds, which is 12 hours, used both as the initial delay and as the
            // interval.
            getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
                if (updateChecker != null) {
                    updateChecker.performPeriodicCheck();
                }
            }, 864000L, 864000L); // Every 12 hours
        }
        
        zaldarenLogger.info("Zaldaren enabled successfully!");
        zaldarenLogger.info("========================================");
    }
    
    @Override
    public void onDisable() {
        // Managers are shut down in a fixed order, with the database closed last, after every
        // other manager has finished its shutdown. Each call is guarded because an early return in
        // onEnable or disabled features leave many fields null.
        zaldarenLogger.info("Shutting down Zaldaren...");
        
        // Shutdown dashboard
        if (dashboardManager != null) {
            dashboardManager.shutdown();
        }
        
        // Shutdown integration manager
        if (integrationManager != null) {
            integrationManager.shutdown();
        }
        
        // Shutdown update checker
        if (updateChecker != null) {
            updateChecker.shutdown();
        }
        
        // Shutdown license manager
        if (licenseManager != null) {
            licenseManager.shutdown();
        }
        
        // Shutdown vector DB manager if running
        if (vectorDBManager != null) {
            vectorDBManager.shutdown();
        }
        
        // Shutdown provider manager if running
        if (providerManager != null) {
            providerManager.shutdown();
        }
        
        // Close database connections
        if (databaseManager != null) {
            databaseManager.close();
        }
        
        zaldarenLogger.info("Zaldaren disabled successfully!");
    }
    
    /**
     * Get plugin instance
     */
    public static Zaldaren getInstance() {
        // Returns the instance stored at enable time. Other classes can reach the managers through
        // it without holding a plugin reference.
        return instance;
    }
    
    /**
     * Get configuration manager
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Get logger
     */
    public ZaldarenLogger getZaldarenLogger() {
        return zaldarenLogger;
    }
    
    /**
     * Initialize features based on tier
     */
    private void initializeFeatures() {
        // Medium tier currently only logs here, because its managers are created earlier in
        // onEnable. Each MAX feature is created only if the tier allows it and its own config
        // flag, which defaults to false, is true.
        zaldarenLogger.info("Loading Basic tier features...");
        
        // Medium tier features
        if (licenseManager.hasTier(PluginTier.MEDIUM)) {
            zaldarenLogger.info("Loading Medium tier features...");
        }
        
        // MAX tier features
        if (licenseManager.hasTier(PluginTier.MAX)) {
            zaldarenLogger.info("Loading MAX tier features...");
            
            // Initialize Discord webhooks
            if (getConfig().getBoolean("webhooks.discord.enabled", false)) {
                discordWebhookSender = new DiscordWebhookSender(this);
                zaldarenLogger.info("Discord webhooks initialized");
            }
            
            // Initialize AI command executor
            if (getConfig().getBoolean("commands.allow_ai_commands", false)) {
                aiCommandExecutor = new AICommandExecutor(this);
                // commands.dry_run is read only for this log line, with a default of true, so the
                // message shows what a missing key resolves to.
                zaldarenLogger.info("AI command executor initialized (dry-run: " + 
                    getConfig().getBoolean("commands.dry_run", true) + ")");
            } else {
                zaldarenLogger.info("AI command execution disabled (enable in config.yml)");
            }
            
            // Initialize advanced moderation
            if (getConfig().getBoolean("moderation.enabled", false)) {
                moderationManager = new ModerationManager(this);
                zaldarenLogger.info("Advanced moderation initialized (" + 
                    getConfig().getString("moderation.method", "hybrid") + " mode)");
            } else {
                zaldarenLogger.info("Advanced moderation disabled (enable in config.yml)");
            }
            
            // Initialize multi-bot system
            if (getConfig().getBoolean("bots.enabled", false)) {
                botPersonalityManager = new BotPersonalityManager(this);
                // Unlike the other MAX managers, the bot personality and dashboard managers need a
                // separate initialize call after construction.
                botPersonalityManager.initialize();
            } else {
                zaldarenLogger.info("Multi-bot support disabled (enable in config.yml)");
            }
            
            // Initialize Vector Database
            if (getConfig().getBoolean("vector_db.enabled", false)) {
                vectorDBManager = new VectorDBManager(this);
                // initialize returns a future, so this method continues without waiting. The
                // success or failure message may be logged after "MAX tier features loaded
                // successfully!".
                vectorDBManager.initialize().thenAccept(success -> {
                    if (success) {
                        zaldarenLogger.info("Vector database initialized (" + 
                            vectorDBManager.getMode() + " mode)");
                    } else {
                        zaldarenLogger.warn("Vector database initialization failed!");
                    }
                });
            } else {
                zaldarenLogger.info("Vector database disabled (enable in config.yml)");
            }
            
            // Initialize RAG (Retrieval Augmented Generation)
            if (getConfig().getBoolean("rag.enabled", false)) {
                // This checks only that the vector manager object was created above, which happens
                // whenever vector_db.enabled is true. It does not depend on the outcome of the
                // asynchronous initialization. RAG must therefore stay after the vector database
                // block.
                if (vectorDBManager != null) {
                    knowledgeBaseManager = new KnowledgeBaseManager(this);
                    ragSearcher = new RAGSearcher(this);
                    zaldarenLogger.info("RAG system initialized (knowledge bases enabled)");
                    
                    // Auto-extract RAG templates
                    extractRAGTemplates();
                } else {
                    zaldarenLogger.warn("RAG requires vector_db to be enabled! Skipping RAG initialization.");
                }
            } else {
                zaldarenLogger.info("RAG system disabled (enable in config.yml)");
            }
            
            // Initialize Web Dashboard
            if (getConfig().getBoolean("dashboard.enabled", false)) {
                dashboardManager = new DashboardManager(this);
                // Created last in the MAX block, after the vector database and RAG managers have
                // been assigned.
                dashboardManager.initialize();
            } else {
                zaldarenLogger.info("Web dashboard disabled (enable in config.yml)");
            }
            
            zaldarenLogger.info("MAX tier features loaded successfully!");
        }
    }
    
    // ===== Manager Getters =====
    
    public LicenseManager getLicenseManager() {
        // Returns the LicenseManager built during enable, which hasTier and initializeFeatures
        // query for tier checks.
        return licenseManager;
    }
    
    public PluginTier getActiveTier() {
        return activeTier;
    }
    
    /**
     * Check if plugin has access to a specific tier
     */
    public boolean hasTier(PluginTier tier) {
        // Delegates every tier check to LicenseManager. It must not be called before
        // licenseManager is assigned in onEnable.
        return licenseManager.hasTier(tier);
    }
    
    /**
     * Get the active AI provider
     */
    public AIProvider getAIProvider() {
        // Returns null when no provider manager was created. Otherwise it returns whatever the
        // manager reports as primary, which may also be absent.
        return providerManager != null ? providerManager.getPrimaryProvider() : null;
    }
    
    /**
     * Get the provider manager
     */
    public ProviderManager getProviderManager() {
        return providerManager;
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public ConversationManager getConversationManager() {
        // Always created during a successful enable, regardless of tier.
        return conversationManager;
    }
    
    public GroupConversationManager getGroupConversationManager() {
        // Non-null only in private or unrecognised group mode at Medium tier or higher.
        return groupConversationManager;
    }
    
    public GlobalChatManager getGlobalChatManager() {
        // Non-null only when the group conversation mode is exactly "global".
        return globalChatManager;
    }
    
    public ProximityChatManager getProximityChatManager() {
        // Non-null only in proximity mode, whose manager also runs its own update task.
        return proximityChatManager;
    }
    
    public RateLimitManager getRateLimitManager() {
        return rateLimitManager;
    }
    
    public LanguageFilter getLanguageFilter() {
        return languageFilter;
    }
    
    public UpdateChecker getUpdateChecker() {
        // Null when update checks were disabled at enable time.
        return updateChecker;
    }
    
    public AICommandExecutor getAICommandExecutor() {
        // Null unless the tier is MAX and commands.allow_ai_commands is true.
        return aiCommandExecutor;
    }
    
    public ModerationManager getModerationManager() {
        return moderationManager;
    }
    
    public DiscordWebhookSender getDiscordWebhookSender() {
        return discordWebhookSender;
    }
    
    public BotPersonalityManager getBotPersonalityManager() {
        return botPersonalityManager;
    }
    
    public VectorDBManager getVectorDBManager() {
        // May be non-null before its asynchronous initialization has completed.
        return vectorDBManager;
    }
    
    public KnowledgeBaseManager getKnowledgeBaseManager() {
        return knowledgeBaseManager;
    }
    
    public RAGSearcher getRAGSearcher() {
        // Non-null only together with the knowledge base manager, when RAG and the vector database
        // were both enabled.
        return ragSearcher;
    }
    
    public DashboardManager getDashboardManager() {
        return dashboardManager;
    }
    
    /**
     * Reload plugin configuration
     */
    public void reload() {
        // The Bukkit config is reloaded before ConfigManager is rebuilt, so the new manager reads
        // the fresh file. Listeners, the group manager, rate limiting, filters and MAX managers
        // keep the objects created at enable. A feature enabled by the new tier or config is not
        // created here.
        reloadConfig();
        configManager = new ConfigManager(this);
        
        // Revalidate license
        activeTier = licenseManager.revalidate(
                configManager.getLicenseValidationUrl(),
                configManager.getLicenseActivationUrl(),
                serverInfo
        );
        
        // Recreate provider manager
        ProviderFactory providerFactory = new ProviderFactory(this);
        // The factory is built before the old provider manager is shut down, and the new one is
        // created right after. There is a window where the old manager is shut down but still
        // assigned to the field.
        if (providerManager != null) {
            providerManager.shutdown();
        }
        providerManager = providerFactory.createProviderManager();
        
        // Reload MAX tier features
        if (hasTier(PluginTier.MAX)) {
            // Only these two MAX managers re-read their settings, and only if they were created at
            // enable time.
            if (moderationManager != null) {
                moderationManager.reload();
            }
            if (discordWebhookSender != null) {
                discordWebhookSender.reload();
            }
        }
        
        zaldarenLogger.info("Configuration reloaded successfully");
        zaldarenLogger.info("Active tier: " + activeTier.getDisplayName());
        // Unlike onEnable, no warning is logged when the new provider manager is null.
        if (providerManager != null) {
            zaldarenLogger.info("Provider setup: " + providerManager.getSummary());
        }
    }
    
    /**
     * Extract RAG template files to plugin folder
     */
    private void extractRAGTemplates() {
        try {
            // Copies bundled templates into the plugin data folder once. The ".extracted" marker
            // file records that the step ran, and deleting the marker makes the next start run it
            // again.
            Path templatesDir = getDataFolder().toPath().resolve("rag_templates");
            
            // Check if templates already extracted
            Path extractedMarker = templatesDir.resolve(".extracted");
            if (Files.exists(extractedMarker)) {
                zaldarenLogger.debug("RAG templates already extracted, skipping");
                return;
            }
            
            // Create templates directory
            if (!Files.exists(templatesDir)) {
                Files.createDirectories(templatesDir);
            }
            
            // Extract template files
            String[] templates = {
                "server_rules.md",
                "faq.md",
                "commands_guide.md",
                "README.txt"
            };
            
            int extracted = 0;
            for (String template : templates) {
                String resourcePath = "rag_templates/" + template;
                Path targetPath = templatesDir.resolve(template);
                
                // An existing file is never overwritten, so a template the user has already edited
                // survives even when the marker is missing.
                if (!Files.exists(targetPath)) {
                    // getResource returns null for a missing bundled file. try-with-resources
                    // accepts a null resource and skips closing it, so the null check below
                    // handles that case.
                    try (InputStream in = getResource(resourcePath)) {
                        if (in != null) {
                            Files.copy(in, targetPath);
                            extracted++;
                        } else {
                            zaldarenLogger.warn("Template resource not found: " + resourcePath);
                        }
                    }
                }
            }
            
            // Create marker file
            Files.createFile(extractedMarker);
            
            // The count covers only files actually copied. If faq.md already existed and the other
            // three were copied, the log reports 3, and when nothing is copied no message is
            // logged.
            if (extracted > 0) {
                zaldarenLogger.info("[MAX] Extracted " + extracted + " RAG template files to: " + templatesDir);
                zaldarenLogger.info("[MAX] Customize these templates and upload with /zaldaren kb upload");
            }
            
        } catch (Exception e) {
            // Any I/O or other failure is reduced to a warning, so RAG stays enabled even if
            // extraction fails.
            zaldarenLogger.warn("Failed to extract RAG templates: " + e.getMessage());
        }
    }
}
