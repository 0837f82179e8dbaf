/*
 * Reads the dashboard.enabled flag once, at construction. When it is set, initialize builds the
 * authentication and API token managers, checks the admin password, starts the web server with the
 * authentication manager, and schedules a repeating cleanup of sessions and access codes. The
 * getters return null until initialize has reached the matching step. Any exception during setup
 * is logged and clears enabled, so isEnabled then reports false. shutdown stops the server only if
 * one was created.
 */
package com.zaldaren.dashboard;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.dashboard.auth.APITokenManager;
import com.zaldaren.dashboard.auth.AuthenticationManager;

import java.util.UUID;

/**
 * Main dashboard manager
 */
public class DashboardManager {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private AuthenticationManager authManager;
    private APITokenManager tokenManager;
    private DashboardServer server;
    /**
     * Starts from config and is cleared only when initialize fails; isEnabled also requires a live
     * server.
     */
    private boolean enabled;

    public DashboardManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.enabled = plugin.getConfig().getBoolean("dashboard.enabled", false);
    }

    public void initialize() {
        if (!enabled) {
            logger.info("Dashboard disabled in config");
            return;
        }

        try {
            // Initialize authentication
            this.authManager = new AuthenticationManager(plugin);
            logger.debug("Dashboard authentication manager initialized");

            // Initialize API token manager
            this.tokenManager = new APITokenManager(plugin);
            // The token manager must exist before the server starts, and authManager must be
            // assigned before ensureAdminPassword, because that method writes the generated
            // password into it.
            logger.debug("Dashboard API token manager initialized");

            // Warn if no admin password is configured
            ensureAdminPassword();

            // Start web server
            this.server = new DashboardServer(plugin, authManager);
            // start rethrows any bind or setup failure as a RuntimeException, which lands in the
            // catch below. The cleanup task is then never scheduled.
            server.start();

            // Start cleanup task
            startCleanupTask();

            logger.info("[MAX] Dashboard initialized successfully");
            logger.info("[MAX] Dashboard URL: " + server.getDashboardURL());

        } catch (Exception e) {
            logger.error("Failed to initialize dashboard", e);
            // Managers that were already assigned stay referenced, so the getters can return
            // objects even after a failed start.
            this.enabled = false;
        }
    }

    public void shutdown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Generate, print and use a password for this run if no admin password is configured
     */
    private void ensureAdminPassword() {
        if (!plugin.getConfig().getBoolean("dashboard.auth.admin_enabled", true)) {
            return;
        }

        String password = plugin.getConfig().getString("dashboard.auth.admin_password");
        
        // The placeholder value shipped as the default counts as unset, just like a missing or
        // empty entry.
        if (password == null || password.isEmpty() || password.equals("auto_generated_on_first_start")) {
            // Generate random password
            String generatedPassword = UUID.randomUUID().toString().substring(0, 16);
            authManager.setGeneratedAdminPassword(generatedPassword);
            
            logger.warn("========================================");
            logger.warn("DASHBOARD ADMIN PASSWORD NOT SET!");
            logger.warn("Auto-generated password: " + generatedPassword);
            logger.warn("Please set 'dashboard.auth.admin_password' in config.yml");
            logger.warn("========================================");
        }
    }

    /**
     * Start periodic cleanup task
     */
    private void startCleanupTask() {
        // The interval is in seconds, and the scheduler counts in ticks at 20 per second. The
        // default 300 gives a period of 6000 ticks, and the first run always waits a fixed 6000
        // ticks.
        int cleanupInterval = plugin.getConfig().getInt("dashboard.sessions.cleanup_interval", 300);
        
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // The task runs off the main thread, and the null check guards against an unset
            // authManager.
            if (authManager != null) {
                authManager.cleanupSessions();
                authManager.getAccessCodeGenerator().cleanup();
            }
        }, 6000L, cleanupInterval * 20L);
    }

    public AuthenticationManager getAuthManager() {
        return authManager;
    }

    public APITokenManager getTokenManager() {
        return tokenManager;
    }

    public DashboardServer getServer() {
        return server;
    }

    public boolean isEnabled() {
        // The check needs the config flag, a constructed server and an assigned Javalin app. If
        // any one is missing, the dashboard counts as off.
        return enabled && server != null && server.isRunning();
    }
}
