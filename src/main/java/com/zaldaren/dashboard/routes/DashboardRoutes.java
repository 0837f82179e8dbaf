/*
 * Serves the dashboard's static pages, scripts and stylesheets from resources bundled in the
 * plug-in, reading them through loadResource on every request with no caching. A page that fails
 * to load gives 500, while a missing script or stylesheet gives 404.
 */
package com.zaldaren.dashboard.routes;

import com.zaldaren.Zaldaren;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DashboardRoutes {

    private final Zaldaren plugin;

    public DashboardRoutes(Zaldaren plugin) {
        this.plugin = plugin;
    }

    public void register(Javalin app) {
        app.get("/login", this::serveLogin);
        app.get("/", this::serveDashboard);
        // A {filename} parameter matches a single path segment, so the requested name cannot
        // contain a slash.
        app.get("/js/{filename}", this::serveJS);
        app.get("/css/{filename}", this::serveCSS);
    }

    private void serveLogin(Context ctx) {
        String html = loadResource("dashboard/login.html");
        if (html != null) {
            ctx.html(html);
        } else {
            ctx.status(500).result("Failed to load login page");
        }
    }

    private void serveDashboard(Context ctx) {
        String html = loadResource("dashboard/index.html");
        if (html != null) {
            ctx.html(html);
        } else {
            ctx.status(500).result("Failed to load dashboard");
        }
    }

    private void serveJS(Context ctx) {
        String filename = ctx.pathParam("filename");
        String js = loadResource("dashboard/js/" + filename);
        
        if (js != null) {
            ctx.contentType("application/javascript").result(js);
        } else {
            ctx.status(404).result("Not found");
        }
    }

    private void serveCSS(Context ctx) {
        String filename = ctx.pathParam("filename");
        String css = loadResource("dashboard/css/" + filename);
        
        if (css != null) {
            ctx.contentType("text/css").result(css);
        } else {
            ctx.status(404).result("Not found");
        }
    }

    /**
     * Reads a bundled resource as UTF-8 text and returns null both when it does not exist and when
     * reading fails; only the failure is logged. try-with-resources accepts the null stream that
     * getResource returns for a missing path.
     */
    private String loadResource(String path) {
        try (InputStream in = plugin.getResource(path)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            plugin.getZaldarenLogger().error("Failed to load resource: " + path, e);
        }
        return null;
    }
}
