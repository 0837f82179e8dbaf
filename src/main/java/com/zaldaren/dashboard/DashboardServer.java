package com.zaldaren.dashboard;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.dashboard.auth.AuthenticationManager;
import com.zaldaren.dashboard.routes.APIRoutes;
import com.zaldaren.dashboard.routes.AuthRoutes;
import com.zaldaren.dashboard.routes.DashboardRoutes;

import io.javalin.Javalin;
import io.javalin.http.staticfiles.Location;
import io.javalin.json.JavalinGson;

import java.net.InetAddress;

/**
 * Dashboard web server using Javalin
 */
public class DashboardServer {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final AuthenticationManager authManager;
    private Javalin app;
    /**
     * Port and host are read once, so config changes need a new instance.
     */
    private final int port;
    private final String host;

    public DashboardServer(Zaldaren plugin, AuthenticationManager authManager) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.authManager = authManager;
        this.port = plugin.getConfig().getInt("dashboard.server.port", 8080);
        this.host = plugin.getConfig().getString("dashboard.server.host", "0.0.0.0");
    }

    /**
     * Start the dashboard server
     */
    public void start() {
        try {
            // The app is assigned only after start returns. If binding throws, app stays null, so
            // stop does nothing and isRunning reports false.
            app = Javalin.create(config -> {
                // Enable CORS if configured
                if (plugin.getConfig().getBoolean("dashboard.security.cors_enabled", true)) {
                    // With cors_enabled left at its default of true, requests from any origin are
                    // accepted.
                    config.plugins.enableCors(cors -> {
                        cors.add(it -> it.anyHost());
                    });
                }

                config.showJavalinBanner = false;
                // ctx.json writes Gson trees; a String is sent as it is, as JSON text.
                config.jsonMapper(new JavalinGson());
                
                // Serve static files from resources
                config.staticFiles.add("/dashboard", Location.CLASSPATH);

            }).start(host, port);

            // Register error handler
            app.exception(Exception.class, (e, ctx) -> {
                // Any exception a route does not handle becomes a plain-text 500. The full stack
                // trace goes to the log, not to the client.
                logger.error("Dashboard error: " + e.getMessage(), e);
                ctx.status(500).result("Internal server error");
            });

            // Register routes
            new AuthRoutes(plugin, authManager).register(app);
            // Routes are added after the server is already listening. Auth routes come first, then
            // API routes, then page routes.
            new APIRoutes(plugin, authManager).register(app);
            new DashboardRoutes(plugin).register(app);

            logger.info("Dashboard server started on http://" + host + ":" + port);
            logger.info("Access dashboard at: http://" + getServerIP() + ":" + port);

        } catch (Exception e) {
            logger.error("Failed to start dashboard server", e);
            throw new RuntimeException("Dashboard server failed to start", e);
        }
    }

    /**
     * Stop the dashboard server
     */
    public void stop() {
        if (app != null) {
            app.stop();
            logger.info("Dashboard server stopped");
        }
    }

    /**
     * Get server IP address
     */
    private String getServerIP() {
        try {
            // This resolves this machine's own hostname. Depending on the system's name setup it
            // may return a loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // A lookup failure yields placeholder text, so the URL string is still built.
            return "YOUR_SERVER_IP";
        }
    }

    /**
     * Get dashboard URL
     */
    public String getDashboardURL() {
        // The address is looked up again on each call and ignores the configured host; only the
        // port comes from config.
        return "http://" + getServerIP() + ":" + port;
    }

    /**
     * Check if server is running
     */
    public boolean isRunning() {
        // Nothing clears app after stop, so this stays true once start has succeeded.
        return app != null;
    }
}
