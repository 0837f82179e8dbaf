/*
 * Handles dashboard sign-in, sign-out and session checks over JSON. handleLogin chooses one of
 * three AuthenticationManager login methods from the body's type field and returns the new
 * session's token. Clients then send that token as "Authorization: Bearer <token>" to handleLogout
 * and handleValidate. Session state is kept by AuthenticationManager, not by these handlers.
 */
package com.zaldaren.dashboard.routes;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zaldaren.Zaldaren;
import com.zaldaren.dashboard.auth.AuthenticationManager;
import com.zaldaren.dashboard.models.DashboardSession;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.sql.SQLException;

public class AuthRoutes {

    private final Zaldaren plugin;
    private final AuthenticationManager authManager;
    /**
     * One Gson instance is reused for every request body.
     */
    private final Gson gson;

    public AuthRoutes(Zaldaren plugin, AuthenticationManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.gson = new Gson();
    }

    public void register(Javalin app) {
        app.post("/auth/login", this::handleLogin);
        app.post("/auth/logout", this::handleLogout);
        app.get("/auth/validate", this::handleValidate);
    }

    private void handleLogin(Context ctx) {
        // The body must be a JSON object; which fields are read next depends on type.
        JsonObject json = gson.fromJson(ctx.body(), JsonObject.class);
        
        String type = json.has("type") ? json.get("type").getAsString() : null;
        DashboardSession session = null;
        
        // Putting the constant first lets a missing type, held as null, fall through all three
        // branches, as an unknown type does, leaving session null for the 401 below.
        if ("access_code".equals(type)) {
            String code = json.get("code").getAsString();
            session = authManager.loginWithAccessCode(code);
        } else if ("admin".equals(type)) {
            String username = json.get("username").getAsString();
            String password = json.get("password").getAsString();
            session = authManager.loginWithAdmin(username, password);
        } else if ("credentials".equals(type)) {
            String username = json.get("username").getAsString();
            String password = json.get("password").getAsString();
            session = authManager.loginWithCredentials(username, password);
        }
        
        if (session != null) {
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.addProperty("session_token", session.getSessionToken());
            response.addProperty("username", session.getUserName());
            response.addProperty("is_admin", session.isAdmin());
            response.addProperty("expires_at", session.getExpiresAt());
            ctx.json(response.toString());
        } else {
            JsonObject response = new JsonObject();
            response.addProperty("success", false);
            response.addProperty("message", "Invalid credentials");
            // Every failed or unrecognised login gets the same message, whichever method was
            // tried.
            ctx.status(401).json(response.toString());
        }
    }

    /**
     * Ends the session named by "Authorization: Bearer <token>", if any, and acknowledges.
     */
    private void handleLogout(Context ctx) throws SQLException {
        // A missing or non-Bearer header skips deletion, yet the reply still reports success, so
        // logout answers 200 unless deleteSession throws.
        String authHeader = ctx.header("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            authManager.deleteSession(authHeader.substring(7));
        }
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.addProperty("message", "Logged out successfully");
        ctx.json(response.toString());
    }

    private void handleValidate(Context ctx) {
        // Unlike requireAuth in the API routes, a header without the Bearer prefix is not
        // rejected: its raw value, or null when absent, goes to validateSession as is, and API
        // tokens are not tried.
        String sessionToken = ctx.header("Authorization");
        if (sessionToken != null && sessionToken.startsWith("Bearer ")) {
            sessionToken = sessionToken.substring(7);
        }
        
        DashboardSession session = authManager.validateSession(sessionToken);
        
        if (session != null) {
            JsonObject response = new JsonObject();
            response.addProperty("valid", true);
            response.addProperty("username", session.getUserName());
            response.addProperty("is_admin", session.isAdmin());
            response.addProperty("expires_at", session.getExpiresAt());
            ctx.json(response.toString());
        } else {
            JsonObject response = new JsonObject();
            response.addProperty("valid", false);
            response.addProperty("message", "Invalid or expired session");
            ctx.status(401).json(response.toString());
        }
    }
}
