/*
 * Persists API tokens in api_tokens and usage records in api_token_logs, using the connection from
 * DatabaseManager. createToken builds an APIToken carrying a new "nvr_" string and inserts it with
 * last_used empty and revoked set to 0. validateToken reloads that row, turns it down when
 * APIToken.isValid says no, and otherwise stamps last_used. revokeToken sets the revoked flag, and
 * getTokens lists one player's tokens, newest first. Each method prepares its own statement per
 * call and closes it before returning.
 */
package com.zaldaren.dashboard.auth;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.dashboard.models.APIToken;
import com.zaldaren.memory.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * API token manager
 *
 * Stores tokens in the api_tokens table. SQL failures never propagate: they surface as null,
 * an empty list or false.
 */
public class APITokenManager {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final DatabaseManager databaseManager;

    public APITokenManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.databaseManager = plugin.getDatabaseManager();
    }

    /**
     * Create a new API token
     */
    public APIToken createToken(UUID playerUuid, String playerName, String purpose, Set<String> scopes) {
        String token = generateToken();
        // The creation time is taken from the new APIToken and stored as is, so the object and the
        // row agree.
        APIToken apiToken = new APIToken(token, playerUuid.toString(), playerName, purpose, scopes);

        try {
            // revoked is fixed at 0 in the SQL text itself, so every new token starts unrevoked.
            String sql = "INSERT INTO api_tokens (token, player_uuid, player_name, purpose, scopes, created_at, last_used, revoked) VALUES (?, ?, ?, ?, ?, ?, ?, 0)";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, token);
                stmt.setString(2, playerUuid.toString());
                stmt.setString(3, playerName);
                stmt.setString(4, purpose);
                // Scopes are flattened to one string column. The read paths pass that string back
                // to the APIToken constructor.
                stmt.setString(5, apiToken.getScopesString());
                stmt.setLong(6, apiToken.getCreatedAt());
                // Binding null stores SQL NULL, which the read paths map back to a null last_used.
                stmt.setObject(7, null);
                stmt.executeUpdate();
            }

            logger.info("Created API token for " + playerName + " (purpose: " + purpose + ", scopes: " + apiToken.getScopesString() + ")");
            // The caller gets the same in-memory object that was written, not a reload from the
            // database.
            return apiToken;

        } catch (SQLException e) {
            logger.error("Failed to create API token", e);
            return null;
        }
    }

    /**
     * Validate API token
     */
    public APIToken validateToken(String token) {
        try {
            String sql = "SELECT * FROM api_tokens WHERE token = ?";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, token);
                
                // The result set is left out of try-with-resources, but closing its statement also
                // closes it under JDBC rules.
                ResultSet rs = stmt.executeQuery();
                
                if (rs.next()) {
                    // The getObject check is needed because getLong returns 0 for NULL. Without
                    // it, "never used" would read as time 0.
                    APIToken apiToken = new APIToken(
                        rs.getString("token"),
                        rs.getString("player_uuid"),
                        rs.getString("player_name"),
                        rs.getString("purpose"),
                        rs.getString("scopes"),
                        rs.getLong("created_at"),
                        rs.getObject("last_used") != null ? Long.valueOf(rs.getLong("last_used")) : null,
                        rs.getInt("revoked") == 1
                    );

                    // Invalid tokens return null, the same as unknown ones, and do not get their
                    // last_used updated.
                    if (!apiToken.isValid()) {
                        return null;
                    }

                    // updateLastUsed handles its own errors, so a failed timestamp write does not
                    // fail validation.
                    updateLastUsed(token);
                    return apiToken;
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to validate API token", e);
        }

        return null;
    }

    /**
     * Get all tokens for a player
     */
    public List<APIToken> getTokens(UUID playerUuid) {
        List<APIToken> tokens = new ArrayList<>();

        try {
            // There is no revoked filter, so revoked tokens are listed too.
            String sql = "SELECT * FROM api_tokens WHERE player_uuid = ? ORDER BY created_at DESC";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                
                ResultSet rs = stmt.executeQuery();
                
                while (rs.next()) {
                    tokens.add(new APIToken(
                        rs.getString("token"),
                        rs.getString("player_uuid"),
                        rs.getString("player_name"),
                        rs.getString("purpose"),
                        rs.getString("scopes"),
                        rs.getLong("created_at"),
                        rs.getObject("last_used") != null ? Long.valueOf(rs.getLong("last_used")) : null,
                        rs.getInt("revoked") == 1
                    ));
                }
            }
        } catch (SQLException e) {
            // If reading fails partway, the rows gathered so far are still returned.
            logger.error("Failed to get API tokens", e);
        }

        return tokens;
    }

    /**
     * Revoke a token
     */
    public boolean revokeToken(String token) {
        try {
            String sql = "UPDATE api_tokens SET revoked = 1 WHERE token = ?";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, token);
                int updated = stmt.executeUpdate();
                
                // An unknown token matches no row, so the result is false, and nothing is logged.
                if (updated > 0) {
                    logger.info("Revoked API token: " + token);
                    return true;
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to revoke API token", e);
        }

        return false;
    }

    /**
     * Log API token usage
     */
    public void logTokenUsage(String token, String endpoint, String method, boolean success) {
        try {
            String sql = "INSERT INTO api_token_logs (token, endpoint, method, success, timestamp) VALUES (?, ?, ?, ?, ?)";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, token);
                stmt.setString(2, endpoint);
                stmt.setString(3, method);
                // success is stored as 1 or 0, with a millisecond timestamp taken at call time.
                stmt.setInt(4, success ? 1 : 0);
                stmt.setLong(5, System.currentTimeMillis());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Failed to log API token usage", e);
        }
    }

    /**
     * Update token last used timestamp
     */
    private void updateLastUsed(String token) {
        try {
            String sql = "UPDATE api_tokens SET last_used = ? WHERE token = ?";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setLong(1, System.currentTimeMillis());
                stmt.setString(2, token);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Failed to update API token last used", e);
        }
    }

    /**
     * Generate API token
     */
    private String generateToken() {
        // The 32 hex digits of a random UUID follow the 4-character prefix, giving 36 characters.
        return "nvr_" + UUID.randomUUID().toString().replace("-", "");
    }
}
