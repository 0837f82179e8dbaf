/*
 * Serves the dashboard's JSON API under /api on a Javalin app. register binds each route to one
 * handler, and every handler except the docs one first calls requireAuth and returns at once when
 * it gives null, because requireAuth has already written the 401. Handlers read live server state
 * through Bukkit, conversation rows through the plug-in's shared database connection, and
 * knowledge base files under the data folder, where isInsideKnowledgeBase bounds every path built
 * from request input. Failures are answered with a status code and a small JSON error body rather
 * than thrown.
 */
package com.zaldaren.dashboard.routes;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.core.PluginTier;
import com.zaldaren.dashboard.auth.APITokenManager;
import com.zaldaren.dashboard.auth.AuthenticationManager;
import com.zaldaren.dashboard.models.APIToken;
import com.zaldaren.dashboard.models.DashboardSession;
import com.zaldaren.memory.DatabaseManager;
import com.zaldaren.rag.models.KnowledgeBase;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.Bukkit;

public class APIRoutes {

    private final Zaldaren plugin;
    private final AuthenticationManager authManager;
    /**
     * Captured once in the constructor, so every handler shares this one reference for the life of
     * the object.
     */
    private final DatabaseManager databaseManager;
    /**
     * Each user message with its player's name and the reply saved after it (null when the player's
     * next row is not a reply).
     */
    private static final String EXCHANGES_SQL = "SELECT c.player_uuid, p.username AS player_name, c.content AS message, "
        + "(SELECT CASE WHEN r.role = 'assistant' THEN r.content END FROM conversations r "
        + "WHERE r.player_uuid = c.player_uuid AND r.id > c.id ORDER BY r.id LIMIT 1) AS response, c.timestamp "
        + "FROM conversations c LEFT JOIN players p ON p.uuid = c.player_uuid WHERE c.role = 'user'";

    public APIRoutes(Zaldaren plugin, AuthenticationManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.databaseManager = plugin.getDatabaseManager();
    }

    /**
     * Segments in braces are Javalin path parameters, read in the handlers with ctx.pathParam;
     * authorization is decided inside each handler, not here.
     */
    public void register(Javalin app) {
        app.get("/api/docs", this::handleDocs);
        app.get("/api/stats", this::handleStats);
        app.get("/api/server", this::handleServerInfo);
        app.get("/api/conversations/recent", this::handleRecentConversations);
        app.get("/api/conversations/{uuid}", this::handlePlayerConversation);
        app.post("/api/ai/test", this::handleAITest);
        app.get("/api/ai/analytics", this::handleAIAnalytics);
        app.get("/api/kb/list", this::handleKBList);
        app.get("/api/kb/{id}/files", this::handleKBFiles);
        app.post("/api/kb/{id}/upload", this::handleKBUpload);
        app.delete("/api/kb/{id}/file/{filename}", this::handleKBDelete);
        app.get("/api/config", this::handleGetConfig);
        app.post("/api/config/reload", this::handleReloadConfig);
    }

    /**
     * Returns the caller's session, or null after it has already written a 401, in which case the
     * caller must stop. The Bearer value is first checked as a dashboard session, and only when
     * that fails is it checked as an API token.
     */
    private DashboardSession requireAuth(Context ctx) {
        String authHeader = ctx.header("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // substring(7) drops the seven characters of "Bearer ", so "Bearer abc" yields "abc";
            // the prefix check above is case-sensitive.
            String sessionToken = authHeader.substring(7);
            DashboardSession session = authManager.validateSession(sessionToken);
            // An API token also passes, as its owner; its admin scope makes the session an admin one.
            APITokenManager tokenManager = plugin.getDashboardManager().getTokenManager();
            APIToken apiToken = session == null ? tokenManager.validateToken(sessionToken) : null;
            if (apiToken != null) {
                // Usage is logged only for tokens that validated, and always with success true.
                tokenManager.logTokenUsage(sessionToken, ctx.path(), ctx.method().name(), true);
                // Long.MAX_VALUE as the expiry means this synthetic session never lapses by time;
                // it is built per request and not kept by this class.
                session = new DashboardSession(null, apiToken.getPlayerUuid(), apiToken.getPlayerName(),
                    sessionToken, Long.MAX_VALUE, apiToken.hasScope("admin"));
            }
            if (session == null) {
                ctx.status(401).json("{\"error\": \"Invalid or expired session\"}");
                return null;
            }
            return session;
        }
        
        // Reached when the Authorization header is absent or does not start with "Bearer ".
        ctx.status(401).json("{\"error\": \"Unauthorized\"}");
        return null;
    }

    /**
     * Needs no session, since there is no requireAuth call, so any client that reaches the server
     * gets the version and the route list.
     */
    private void handleDocs(Context ctx) {
        JsonObject docs = new JsonObject();
        docs.addProperty("version", plugin.getDescription().getVersion());
        docs.addProperty("docs_url", "https://plugin-docs.example/docs/api");

        // The list is fixed text built through createEndpoint and has to be kept in step with
        // register by hand.
        JsonArray endpoints = new JsonArray();

        endpoints.add(createEndpoint("GET", "/api/stats", "read", 
            "Get server statistics (players, TPS, memory)"));
        endpoints.add(createEndpoint("GET", "/api/server", "read", 
            "Get server information (name, version, MOTD)"));
        endpoints.add(createEndpoint("GET", "/api/conversations/recent", "read", 
            "Get recent AI conversations (use ?limit=N)"));
        endpoints.add(createEndpoint("GET", "/api/conversations/{uuid}", "read", 
            "Get conversation history for a player"));
        endpoints.add(createEndpoint("POST", "/api/ai/test", "write", 
            "Test AI with custom prompt"));
        endpoints.add(createEndpoint("GET", "/api/ai/analytics", "read", 
            "Get AI usage analytics"));
        endpoints.add(createEndpoint("GET", "/api/kb/list", "read", 
            "List knowledge bases (MAX tier)"));
        endpoints.add(createEndpoint("GET", "/api/kb/{id}/files", "read", 
            "List files in knowledge base"));
        endpoints.add(createEndpoint("DELETE", "/api/kb/{id}/file/{filename}", "admin", 
            "Delete file from knowledge base"));
        endpoints.add(createEndpoint("GET", "/api/config", "admin", 
            "Get current configuration"));
        endpoints.add(createEndpoint("POST", "/api/config/reload", "admin", 
            "Reload plugin configuration"));

        docs.add("endpoints", endpoints);

        JsonObject auth = new JsonObject();
        auth.addProperty("type", "Bearer Token");
        auth.addProperty("header", "Authorization: Bearer nvr_your_token_here");
        auth.addProperty("scopes", "read, write, admin");
        docs.add("authentication", auth);

        ctx.json(docs);
    }

    private JsonObject createEndpoint(String method, String path, String scope, String description) {
        JsonObject endpoint = new JsonObject();
        endpoint.addProperty("method", method);
        endpoint.addProperty("path", path);
        endpoint.addProperty("scope", scope);
        endpoint.addProperty("description", description);
        return endpoint;
    }

    private void handleStats(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        JsonObject stats = new JsonObject();
        stats.addProperty("online_players", Bukkit.getOnlinePlayers().size());
        stats.addProperty("max_players", Bukkit.getMaxPlayers());
        // The first entry of the server's TPS array is capped at 20.0, so a catch-up reading such
        // as 20.3 is reported as 20.0.
        stats.addProperty("tps", Math.min(20.0, Bukkit.getTPS()[0]));
        stats.addProperty("plugin_version", plugin.getDescription().getVersion());
        stats.addProperty("tier", plugin.getActiveTier().name());
        
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free, divided by 1048576 to give whole mebibytes with
        // truncation; for example 805306368 - 268435456 bytes gives 512.
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxMemory = runtime.maxMemory() / 1048576L;
        stats.addProperty("memory_used_mb", usedMemory);
        stats.addProperty("memory_max_mb", maxMemory);

        ctx.json(stats);
    }

    private void handleServerInfo(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        JsonObject info = new JsonObject();
        // Falls back to "Minecraft Server" when dashboard.ui.server_name is not set.
        info.addProperty("server_name", plugin.getConfig().getString("dashboard.ui.server_name", "Minecraft Server"));
        info.addProperty("server_version", Bukkit.getVersion());
        info.addProperty("bukkit_version", Bukkit.getBukkitVersion());
        info.addProperty("motd", Bukkit.getMotd());
        ctx.json(info);
    }

    private void handleKBList(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        // The tier is checked before the manager, so a server below MAX tier gets 403 even when
        // the manager is absent.
        if (!plugin.hasTier(PluginTier.MAX)) {
            ctx.status(403).json("{\"error\": \"Requires MAX tier\"}");
            return;
        }

        if (plugin.getKnowledgeBaseManager() == null) {
            ctx.status(503).json("{\"error\": \"Knowledge base manager not initialized\"}");
            return;
        }

        List<KnowledgeBase> kbs = plugin.getKnowledgeBaseManager().listKnowledgeBases();
        JsonArray array = new JsonArray();
        for (KnowledgeBase kb : kbs) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", kb.getId());
            obj.addProperty("name", kb.getName());
            obj.addProperty("description", kb.getDescription());
            obj.addProperty("collection", kb.getCollection());
            obj.addProperty("chunk_count", kb.getChunkCount());
            obj.addProperty("created_at", kb.getCreatedAt());
            obj.addProperty("updated_at", kb.getUpdatedAt());
            array.add(obj);
        }

        ctx.json(array);
    }

    private void handleGetConfig(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        if (!session.isAdmin()) {
            ctx.status(403).json("{\"error\": \"Admin access required\"}");
            return;
        }

        JsonObject config = new JsonObject();
        config.addProperty("ai_provider", plugin.getConfig().getString("api.provider"));
        config.addProperty("bot_name", plugin.getConfigManager().getBotName());
        config.addProperty("rate_limiting_enabled", plugin.getConfig().getBoolean("rate_limiting.enabled"));
        config.addProperty("language_filter_enabled", plugin.getConfig().getBoolean("language_filter.enabled"));
        
        ctx.json(config);
    }

    private void handleReloadConfig(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        if (!session.isAdmin()) {
            ctx.status(403).json("{\"error\": \"Admin access required\"}");
            return;
        }

        // plugin.reload() is queued to run on the main server thread on a later tick, so this
        // response is sent before the reload has run and carries nothing from its outcome.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.reload());

        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.addProperty("message", "Configuration reloaded successfully");
        ctx.json(response);
    }

    private void handleRecentConversations(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        // Defaults to 50 when the limit query parameter is absent.
        int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(50);
        
        JsonArray conversations = new JsonArray();
        // Newest exchanges come first. For one player with rows id 5 user, id 6 assistant, the row
        // for id 5 gets id 6's text as its response; with id 5 user, id 7 user, the row for id 5
        // gets null because the next row is not a reply.
        String sql = EXCHANGES_SQL + " ORDER BY c.timestamp DESC LIMIT ?";
        
        // Try-with-resources closes the statement and, with it, its ResultSet; the shared
        // connection itself stays open.
        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, limit);
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                JsonObject conv = new JsonObject();
                conv.addProperty("player_uuid", rs.getString("player_uuid"));
                conv.addProperty("player_name", rs.getString("player_name"));
                conv.addProperty("message", rs.getString("message"));
                conv.addProperty("response", rs.getString("response"));
                conv.addProperty("timestamp", rs.getLong("timestamp"));
                conversations.add(conv);
            }
        } catch (Exception e) {
            ctx.status(500).json("{\"error\": \"Database error\"}");
            return;
        }
        
        ctx.json(conversations);
    }

    private void handlePlayerConversation(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        String playerUUID = ctx.pathParam("uuid");
        
        JsonArray history = new JsonArray();
        // The UUID is matched as text exactly as it appears in the path, and only the 100 newest
        // exchanges come back; an unknown UUID yields an empty array.
        String sql = EXCHANGES_SQL + " AND c.player_uuid = ? ORDER BY c.timestamp DESC LIMIT 100";
        
        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, playerUUID);
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                JsonObject msg = new JsonObject();
                msg.addProperty("message", rs.getString("message"));
                msg.addProperty("response", rs.getString("response"));
                msg.addProperty("timestamp", rs.getLong("timestamp"));
                history.add(msg);
            }
        } catch (Exception e) {
            ctx.status(500).json("{\"error\": \"Database error\"}");
            return;
        }
        
        ctx.json(history);
    }

    private void handleAITest(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        Gson gson = new Gson();
        JsonObject request = gson.fromJson(ctx.body(), JsonObject.class);
        
        // prompt is required; system_prompt is optional and falls back to the configured system
        // prompt.
        String prompt = request.get("prompt").getAsString();
        String systemPrompt = request.has("system_prompt") ? 
            request.get("system_prompt").getAsString() : plugin.getConfigManager().getSystemPrompt();
        
        // The model is the primary provider's default, and the fixed temperature of 0.7 and
        // 300-token cap keep test replies short.
        ChatRequest.Builder requestBuilder = ChatRequest.builder()
            .model(plugin.getProviderManager().getPrimaryProvider().getDefaultModel())
            .addSystemMessage(systemPrompt)
            .addUserMessage(prompt)
            .temperature(0.7)
            .maxTokens(300);
        
        // The reply is written from the async callback, and ctx.future holds the request open until
        // it has been; an unsuccessful response is sent as the error.
        ctx.future(() -> plugin.getProviderManager().sendRequest(requestBuilder.build())
            .thenAccept(aiResponse -> {
                JsonObject result = new JsonObject();
                if (!aiResponse.isSuccess()) {
                    result.addProperty("error", "AI request failed: " + aiResponse.getErrorMessage());
                    ctx.status(500).json(result);
                    return;
                }
                result.addProperty("response", aiResponse.getContent());
                result.addProperty("tokens", aiResponse.getTotalTokens());
                result.addProperty("model", aiResponse.getModel());
                ctx.json(result);
            })
            .exceptionally(error -> {
                JsonObject result = new JsonObject();
                result.addProperty("error", "AI request failed: " + error.getMessage());
                ctx.status(500).json(result);
                return null;
            }));
    }

    private void handleAIAnalytics(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        JsonObject analytics = new JsonObject();
        
        String countSql = "SELECT COUNT(*) as total FROM conversations";
        // 86400000 ms is 24 × 60 × 60 × 1000, so the second count covers rows whose timestamp,
        // compared as epoch milliseconds, falls within the last day.
        long last24h = System.currentTimeMillis() - 86400000L;
        String recent24hSql = "SELECT COUNT(*) as count FROM conversations WHERE timestamp > ?";
        // Rows are grouped by UUID; the name is the player's current one from players.
        String topPlayersSql = "SELECT p.username AS player_name, COUNT(*) as count FROM conversations c "
            + "LEFT JOIN players p ON p.uuid = c.player_uuid GROUP BY c.player_uuid ORDER BY count DESC LIMIT 5";
        
        // All three queries use the plug-in's shared connection, left open; a failure in any of them
        // drops the whole result for a 500.
        try {
            Connection conn = databaseManager.getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(countSql)) {
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    // A COUNT query returns one row even on an empty table, so total_conversations
                    // is set to 0 rather than left out.
                    analytics.addProperty("total_conversations", rs.getInt("total"));
                }
            }
            
            try (PreparedStatement stmt = conn.prepareStatement(recent24hSql)) {
                stmt.setLong(1, last24h);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    analytics.addProperty("requests_24h", rs.getInt("count"));
                }
            }
            
            JsonArray topPlayers = new JsonArray();
            try (PreparedStatement stmt = conn.prepareStatement(topPlayersSql)) {
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    JsonObject player = new JsonObject();
                    player.addProperty("name", rs.getString("player_name"));
                    player.addProperty("requests", rs.getInt("count"));
                    topPlayers.add(player);
                }
            }
            // Added even when empty, so the response always has a top_players array when the
            // queries succeed.
            analytics.add("top_players", topPlayers);
            
        } catch (Exception e) {
            ctx.status(500).json("{\"error\": \"Database error\"}");
            return;
        }
        
        ctx.json(analytics);
    }

    private void handleKBFiles(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        String kbId = ctx.pathParam("id");
        // The id is joined into the path as given; the resolved result is checked by
        // isInsideKnowledgeBase before anything is listed.
        File kbDir = new File(plugin.getDataFolder(), "knowledge_base/" + kbId);
        
        JsonArray files = new JsonArray();
        // A path outside the root, a missing folder, or a plain file all give an empty array with
        // status 200 rather than an error; for example, id ".." resolves to the data folder and is
        // rejected.
        if (isInsideKnowledgeBase(kbDir) && kbDir.exists() && kbDir.isDirectory()) {
            File[] fileList = kbDir.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    // Only regular files directly in the folder are listed; subdirectories are
                    // skipped.
                    if (file.isFile()) {
                        JsonObject fileObj = new JsonObject();
                        fileObj.addProperty("name", file.getName());
                        fileObj.addProperty("size", file.length());
                        fileObj.addProperty("modified", file.lastModified());
                        files.add(fileObj);
                    }
                }
            }
        }
        
        ctx.json(files);
    }

    private void handleKBUpload(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        ctx.status(501).json("{\"error\": \"File upload not yet implemented\"}");
    }

    private void handleKBDelete(Context ctx) {
        DashboardSession session = requireAuth(ctx);
        if (session == null) return;

        // Deleting needs an admin session, which for API tokens means a token with the admin
        // scope.
        if (!session.isAdmin()) {
            ctx.status(403).json("{\"error\": \"Admin access required\"}");
            return;
        }

        String kbId = ctx.pathParam("id");
        String filename = ctx.pathParam("filename");
        
        // The id and filename are joined unchecked; the resolved path is tested below before
        // deletion.
        File file = new File(plugin.getDataFolder(), "knowledge_base/" + kbId + "/" + filename);
        
        // The path check, existence check and delete are chained so that each runs only if the
        // earlier ones pass; any failure, including a path outside the root or a refused delete,
        // is answered as 404.
        if (isInsideKnowledgeBase(file) && file.exists() && file.delete()) {
            ctx.json("{\"success\": true}");
        } else {
            ctx.status(404).json("{\"error\": \"File not found\"}");
        }
    }

    // Rejects paths that resolve outside the knowledge_base folder
    private boolean isInsideKnowledgeBase(File file) {
        try {
            // The trailing separator keeps a sibling such as knowledge_base_old from matching by
            // prefix. Canonical paths resolve ".." segments and symbolic links before the
            // comparison, and the root folder itself never passes, only entries below it.
            String root = new File(plugin.getDataFolder(), "knowledge_base").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }
}
