/*
 * Drives the web dashboard over real HTTP on 127.0.0.1. Each test starts a TestServer with the
 * dashboard and user accounts enabled on a free port and unlocks the MAX tier. It then gets a
 * session by access code, player account, API token or the admin password, and calls routes
 * through send and call. Codes and tokens are read from the messages players see after in-game
 * commands. The sql helper writes straight into the plug-in's database to expire codes and
 * sessions. start sets base and the ts field, so send, sql, said and chat only work after it.
 */
package com.zaldaren.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldaren.TestServer;
import com.zaldaren.core.PluginTier;
import com.zaldaren.rag.KnowledgeBaseManager;
import com.zaldaren.rag.models.KnowledgeBase;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

import standin.StandInPlayer;

class DashboardTest {

    @TempDir
    Path dir;

    /**
     * One client serves every request. It has no cookie handler, so a session only reaches the
     * server through the Authorization header added in send.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    private String base;
    private TestServer ts;

    /** Starts the plug-in with the dashboard on a free local port; the tier stays BASIC until unlocked. */
    private TestServer start() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that is free now; the
        // dashboard then binds it when the server starts.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        // The field is set as well as returned, because sql, said and chat read the field rather
        // than the test's local variable.
        ts = new TestServer(dir)
            .set("dashboard.enabled", true)
            .set("dashboard.server.port", port)
            .set("dashboard.server.host", "127.0.0.1")
            .set("dashboard.auth.user_accounts.enabled", true)
            .start();
        return ts;
    }

    private HttpResponse<String> send(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A null token sends no Authorization header; the login and docs calls, and the checks for
        // missing authentication, rely on that.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON answer, checking the status. */
    private JsonElement call(int status, String method, String path, String token, String body) throws Exception {
        HttpResponse<String> response = send(method, path, token, body);
        // The failure message carries the method, path and response body, so a wrong status shows
        // what the server answered.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // Every route called through here must answer JSON, including 401, 403, 404 and 500
        // answers, or parsing throws.
        return JsonParser.parseString(response.body());
    }

    private JsonObject login(int status, String body) throws Exception {
        return call(status, "POST", "/auth/login", null, body).getAsJsonObject();
    }

    private void sql(String statement, Object... values) throws Exception {
        // Runs on the plug-in's own connection, so an expiry written here applies to the very next
        // HTTP call; JDBC parameters start at 1, hence i + 1.
        try (PreparedStatement stmt = ts.plugin.getDatabaseManager().getConnection().prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    /**
     * Returns the whole match, so a lookbehind pattern as used for the generated password yields
     * only the text after it.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group();
    }

    private String said(StandInPlayer player, String command) {
        // Clearing first leaves only this command's replies in the returned text.
        player.clearMessages();
        ts.run(player, command);
        return TestServer.joined(player.getMessages());
    }

    /** Asks the AI in game and waits for the reply, as a player does. */
    private void chat(StandInPlayer player, String message) throws InterruptedException {
        // The command returns before the reply arrives, so the loop polls every 10 ms, for up to
        // 10 s, for the echoed "You said:" text, then calls ts.idle() before the test goes on.
        ts.run(player, "zaldaren chat " + message);
        long deadline = System.currentTimeMillis() + 10000;
        while (!TestServer.joined(player.getMessages()).contains("You said: " + message) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        ts.idle();
    }

    @Test
    void accessCodesAccountsAndTokensFromTheDashboardCommand() throws Exception {
        try (TestServer ts = start()) {
            StandInPlayer steve = ts.join("Steve");
            steve.setOp(true);
            // Before the MAX tier is unlocked, the command only refuses.
            assertTrue(said(steve, "zaldaren dashboard").contains("requires MAX tier"));
            ts.unlock(PluginTier.MAX);

            // Access code: shown with the URL, logs in once; a reused, wrong or expired code is refused.
            String shown = said(steve, "zaldaren dashboard");
            assertTrue(shown.contains(":" + base.substring(base.lastIndexOf(':') + 1)), shown);
            // Codes have the form three capital letters, three digits and three capital letters.
            String code = find("[A-Z]{3}-\\d{3}-[A-Z]{3}", shown);
            JsonObject session = login(200, "{\"type\":\"access_code\",\"code\":\"" + code + "\"}");
            assertEquals("Steve", session.get("username").getAsString());
            // An access code gives a non-admin session even though Steve is an op.
            assertFalse(session.get("is_admin").getAsBoolean());
            // The same code a second time is refused, so a code logs in once only.
            login(401, "{\"type\":\"access_code\",\"code\":\"" + code + "\"}");
            // Well-formed but never issued.
            login(401, "{\"type\":\"access_code\",\"code\":\"AAA-000-AAA\"}");
            String expired = find("[A-Z]{3}-\\d{3}-[A-Z]{3}", said(steve, "zaldaren dashboard"));
            // Sets the expiry 1 ms in the past, so the code is refused without waiting for real
            // time to pass.
            sql("UPDATE access_codes SET expires_at = ? WHERE code = ?", System.currentTimeMillis() - 1, expired);
            login(401, "{\"type\":\"access_code\",\"code\":\"" + expired + "\"}");

            // Account: a short password is refused; then name and password log in, a wrong one does not.
            assertTrue(said(steve, "zaldaren dashboard register short").contains("at least 8"));
            assertTrue(said(steve, "zaldaren dashboard register longenough").contains("account created"));
            assertEquals("Steve", login(200, "{\"type\":\"credentials\",\"username\":\"Steve\",\"password\":\"longenough\"}")
                .get("username").getAsString());
            login(401, "{\"type\":\"credentials\",\"username\":\"Steve\",\"password\":\"wrongpass\"}");

            // Tokens: listed, accepted on the API and logged, admin routes only with the admin scope,
            // refused once revoked (and someone else's token cannot be revoked).
            String read = find("nvr_[0-9a-f]{32}", said(steve, "zaldaren dashboard token create Script"));
            String admin = find("nvr_[0-9a-f]{32}", said(steve, "zaldaren dashboard token create Ops read,admin"));
            String list = said(steve, "zaldaren dashboard token list");
            // The list shows only the first 12 characters of each token, "nvr_" plus 8 hex digits.
            assertTrue(list.contains("Script") && list.contains("Ops") && list.contains(read.substring(0, 12)), list);
            assertEquals("20.0", call(200, "GET", "/api/stats", read, null).getAsJsonObject().get("tps").getAsString());
            call(403, "GET", "/api/config", read, null);
            call(200, "GET", "/api/config", admin, null);
            // Ordered by id, the first logged use of the read token must be the GET of /api/stats
            // made before the refused /api/config call.
            try (PreparedStatement stmt = ts.plugin.getDatabaseManager().getConnection()
                    .prepareStatement("SELECT endpoint, method FROM api_token_logs WHERE token = ? ORDER BY id")) {
                stmt.setString(1, read);
                ResultSet rs = stmt.executeQuery();
                assertTrue(rs.next());
                assertEquals("/api/stats", rs.getString("endpoint"));
                assertEquals("GET", rs.getString("method"));
            }
            StandInPlayer alex = ts.join("Alex");
            alex.setOp(true);
            // Alex is an op but did not create the token, so his revoke fails and the token stays
            // valid until Steve revokes it.
            assertTrue(said(alex, "zaldaren dashboard token revoke " + read).contains("Failed"));
            assertTrue(said(steve, "zaldaren dashboard token revoke " + read).contains("revoked successfully"));
            call(401, "GET", "/api/stats", read, null);
            assertTrue(said(steve, "zaldaren dashboard token list").contains("Revoked"));

            // Cleared so the status check reads only this command's lines; the console is a valid
            // sender for the command.
            ts.server.getConsoleSender().clearMessages();
            ts.run(ts.server.getConsoleSender(), "zaldaren dashboard status");
            String status = TestServer.joined(ts.server.getConsoleSender().getMessages());
            assertTrue(status.contains("Enabled: §fYes") && status.contains("URL:"), status);
        }
    }

    @Test
    void adminLoginAndEveryApiRoute() throws Exception {
        try (TestServer ts = start()) {
            ts.unlock(PluginTier.MAX);
            StandInPlayer steve = ts.join("Steve");
            steve.setOp(true);
            // Two chats before any login give the conversation and analytics routes known data.
            chat(steve, "first question");
            chat(steve, "second question");

            // The generated password logs in for this run; the placeholder and a wrong one do not.
            String generated = find("(?<=Auto-generated password: )\\S+", String.join("\n", ts.output));
            // The placeholder text in config.yml must not work as a password.
            login(401, "{\"type\":\"admin\",\"username\":\"admin\",\"password\":\"auto_generated_on_first_start\"}");
            login(401, "{\"type\":\"admin\",\"username\":\"admin\",\"password\":\"wrong\"}");
            JsonObject adminLogin = login(200, "{\"type\":\"admin\",\"username\":\"admin\",\"password\":\"" + generated + "\"}");
            assertTrue(adminLogin.get("is_admin").getAsBoolean());
            String admin = adminLogin.get("session_token").getAsString();
            // A password set in config.yml: plain text, or a bcrypt hash.
            ts.set("dashboard.auth.admin_password", "plain-secret").writeConfig();
            ts.plugin.reloadConfig();
            login(200, "{\"type\":\"admin\",\"username\":\"admin\",\"password\":\"plain-secret\"}");
            // Once config.yml holds a password and is reloaded, the generated one is refused.
            login(401, "{\"type\":\"admin\",\"username\":\"admin\",\"password\":\"" + generated + "\"}");
            // Cost factor 4 keeps hashing quick in the test; the stored value is a bcrypt hash,
            // and the plain-text password from before is then refused.
            ts.set("dashboard.auth.admin_password", BCrypt.hashpw("hashed-secret", BCrypt.gensalt(4))).writeConfig();
            ts.plugin.reloadConfig();
            login(200, "{\"type\":\"admin\",\"username\":\"admin\",\"password\":\"hashed-secret\"}");
            login(401, "{\"type\":\"admin\",\"username\":\"admin\",\"password\":\"plain-secret\"}");

            String code = find("[A-Z]{3}-\\d{3}-[A-Z]{3}", said(steve, "zaldaren dashboard"));
            // A player session, used below to check which routes a non-admin may call.
            String player = login(200, "{\"type\":\"access_code\",\"code\":\"" + code + "\"}").get("session_token").getAsString();
            JsonObject valid = call(200, "GET", "/auth/validate", player, null).getAsJsonObject();
            assertEquals("Steve", valid.get("username").getAsString());

            // Without a token or with a bad one: 401 on every route but the docs; admin routes refuse a player.
            assertTrue(call(200, "GET", "/api/docs", null, null).getAsJsonObject().get("endpoints").getAsJsonArray().size() > 5);
            call(401, "GET", "/api/stats", null, null);
            // A malformed token gets the same 401 as no token.
            call(401, "GET", "/api/conversations/recent", "not-a-token", null);
            // The player is authenticated but not an admin, so these get 403; a.txt need not exist
            // for the DELETE to be refused.
            call(403, "GET", "/api/config", player, null);
            call(403, "POST", "/api/config/reload", player, null);
            call(403, "DELETE", "/api/kb/rules/file/a.txt", player, null);

            JsonObject stats = call(200, "GET", "/api/stats", player, null).getAsJsonObject();
            // Steve is the only player online.
            assertEquals(1, stats.get("online_players").getAsInt());
            assertEquals("MAX", stats.get("tier").getAsString());
            assertTrue(stats.has("memory_used_mb") && stats.has("max_players"), stats.toString());
            JsonObject server = call(200, "GET", "/api/server", player, null).getAsJsonObject();
            assertEquals("Minecraft Server", server.get("server_name").getAsString());
            assertTrue(server.has("motd") && server.has("bukkit_version"), server.toString());

            // Conversations: each question with the reply after it, newest first, with the player's name.
            JsonArray recent = call(200, "GET", "/api/conversations/recent?limit=1", player, null).getAsJsonArray();
            assertEquals(1, recent.size());
            JsonObject last = recent.get(0).getAsJsonObject();
            assertEquals("Steve", last.get("player_name").getAsString());
            assertEquals("second question", last.get("message").getAsString());
            assertTrue(last.get("response").getAsString().startsWith("You said: second question"), last.toString());
            // Conversations are looked up by the player's UUID, newest first, so index 1 holds the
            // first question.
            JsonArray mine = call(200, "GET", "/api/conversations/" + steve.getUniqueId(), player, null).getAsJsonArray();
            assertEquals(2, mine.size());
            assertEquals("first question", mine.get(1).getAsJsonObject().get("message").getAsString());
            assertTrue(mine.get(1).getAsJsonObject().get("response").getAsString().startsWith("You said: first question"));
            JsonObject analytics = call(200, "GET", "/api/ai/analytics", player, null).getAsJsonObject();
            assertEquals(4, analytics.get("total_conversations").getAsInt());
            assertEquals(4, analytics.get("requests_24h").getAsInt());
            JsonObject top = analytics.get("top_players").getAsJsonArray().get(0).getAsJsonObject();
            assertEquals("Steve", top.get("name").getAsString());
            assertEquals(4, top.get("requests").getAsInt());

            // AI test: the answer, or the provider's failure as the error.
            JsonObject ai = call(200, "POST", "/api/ai/test", player, "{\"prompt\":\"ping\"}").getAsJsonObject();
            assertTrue(ai.get("response").getAsString().startsWith("You said: ping"), ai.toString());
            assertTrue(ai.has("tokens") && ai.has("model"), ai.toString());
            // The test expects the prompt "[[fail]]" to make the AI provider fail; the route must
            // then answer 500 with the failure as error.
            JsonObject failed = call(500, "POST", "/api/ai/test", player, "{\"prompt\":\"[[fail]]\"}").getAsJsonObject();
            assertTrue(failed.get("error").getAsString().startsWith("AI request failed"), failed.toString());

            // Knowledge bases: the list, a folder's files, and nothing outside knowledge_base/.
            call(503, "GET", "/api/kb/list", player, null);
            // Puts a manager into the plug-in's field by name, after which the KB routes answer.
            ts.setField("knowledgeBaseManager", new KnowledgeBaseManager(ts.plugin));
            // The list comes from the database row and the files come from the folder, so both are
            // set up.
            ts.plugin.getDatabaseManager().createKnowledgeBase(new KnowledgeBase("rules", "Rules", "Server rules", "server_knowledge"));
            Path rules = Files.createDirectories(ts.dataFolder().resolve("knowledge_base/rules"));
            Files.writeString(rules.resolve("pvp.txt"), "No griefing");
            JsonObject kb = call(200, "GET", "/api/kb/list", player, null).getAsJsonArray().get(0).getAsJsonObject();
            assertEquals("rules", kb.get("id").getAsString());
            assertEquals("Rules", kb.get("name").getAsString());
            JsonObject file = call(200, "GET", "/api/kb/rules/files", player, null).getAsJsonArray().get(0).getAsJsonObject();
            assertEquals("pvp.txt", file.get("name").getAsString());
            // "No griefing" is 11 ASCII characters, so the file is 11 bytes.
            assertEquals(11, file.get("size").getAsInt());
            // %2E%2E is a percent-encoded "..": the listing must come back empty instead of
            // showing the data folder.
            assertEquals(0, call(200, "GET", "/api/kb/%2E%2E/files", player, null).getAsJsonArray().size());
            // Even with the admin session, deleting config.yml through ".." gives 404, and the
            // file must still exist.
            call(404, "DELETE", "/api/kb/%2E%2E/file/config.yml", admin, null);
            assertTrue(Files.exists(ts.dataFolder().resolve("config.yml")));
            assertTrue(call(200, "DELETE", "/api/kb/rules/file/pvp.txt", admin, null).getAsJsonObject().get("success").getAsBoolean());
            assertFalse(Files.exists(rules.resolve("pvp.txt")));

            // Admin routes with the admin session.
            JsonObject config = call(200, "GET", "/api/config", admin, null).getAsJsonObject();
            // openai is the provider the test configuration uses.
            assertEquals("openai", config.get("ai_provider").getAsString());
            assertTrue(config.has("bot_name") && config.has("rate_limiting_enabled"), config.toString());
            assertTrue(call(200, "POST", "/api/config/reload", admin, null).getAsJsonObject().get("success").getAsBoolean());
            // The reload's log line may be written after the response, so the test lets the server
            // go idle before reading the output.
            ts.idle();
            assertTrue(ts.output.stream().anyMatch(l -> l.contains("Configuration reloaded successfully")));

            // Expiry and logout end a session.
            sql("UPDATE dashboard_sessions SET expires_at = ? WHERE session_token = ?", System.currentTimeMillis() - 1, player);
            call(401, "GET", "/api/stats", player, null);
            call(401, "GET", "/auth/validate", player, null);
            // Logging out ends the admin session, so the same token then gets 401.
            assertTrue(call(200, "POST", "/auth/logout", admin, null).getAsJsonObject().get("success").getAsBoolean());
            call(401, "GET", "/api/stats", admin, null);
        }
    }

    @Test
    void pagesAndTheirFilesAreServed() throws Exception {
        try (TestServer ts = start()) {
            ts.unlock(PluginTier.MAX);
            // Each page must link its own script and the shared stylesheet, and the linked script
            // must be served too.
            for (String[] page : new String[][] {{"/login", "/js/login.js"}, {"/", "/js/app.js"}}) {
                HttpResponse<String> html = send("GET", page[0], null, null);
                assertEquals(200, html.statusCode());
                assertTrue(html.body().contains(page[1]) && html.body().contains("/css/style.css"), html.body());
                assertEquals(200, send("GET", page[1], null, null).statusCode());
            }
            HttpResponse<String> css = send("GET", "/css/style.css", null, null);
            // The stylesheet must carry a text/css content type, not just a 200 status.
            assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
            // A missing static file gets 404.
            assertEquals(404, send("GET", "/js/missing.js", null, null).statusCode());
        }
    }
}
