/*
 * Authenticates dashboard users by three routes: one-time access codes, a single admin account
 * from config, and per-player accounts stored in the dashboard_users table. Each login method
 * returns null when its route is switched off in config or the check fails. On success it calls
 * createSession, which stores a random token in dashboard_sessions with an expiry of now plus the
 * configured timeout. validateSession later looks that token up, refreshes last_active on a live
 * session and deletes an expired one, while cleanupSessions removes expired rows in bulk. When
 * config holds no admin password, admin login works only after setGeneratedAdminPassword has
 * supplied one.
 */
package com.zaldaren.dashboard.auth;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.dashboard.models.AccessCode;
import com.zaldaren.dashboard.models.DashboardSession;
import com.zaldaren.memory.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Manages dashboard authentication
 */
public class AuthenticationManager {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final DatabaseManager databaseManager;
    private final AccessCodeGenerator accessCodeGenerator;
    /**
     * Session lifetime in seconds, read once in the constructor, so a config change later does not
     * alter sessions made by this instance.
     */
    private final int sessionTimeout;
    /**
     * The admin password generated at start when none is configured; it serves for this run.
     */
    private String generatedAdminPassword;
    
    public AuthenticationManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.databaseManager = plugin.getDatabaseManager();
        // One generator per manager; getAccessCodeGenerator hands out this same instance, and
        // loginWithAccessCode validates against it.
        this.accessCodeGenerator = new AccessCodeGenerator(plugin);
        // Defaults to 3600 seconds (one hour); createSession multiplies by 1000L to turn it into
        // milliseconds.
        this.sessionTimeout = plugin.getConfig().getInt("dashboard.sessions.timeout_seconds", 3600);
    }
    
    /**
     * Login with access code
     */
    public DashboardSession loginWithAccessCode(String code) {
        // Access-code login defaults to on; a false flag rejects before the code is looked up at
        // all.
        if (!plugin.getConfig().getBoolean("dashboard.auth.access_codes.enabled", true)) {
            logger.debug("Access code auth disabled");
            return null;
        }
        
        // A null result means the generator rejected the code, so no session is made.
        AccessCode accessCode = accessCodeGenerator.validate(code);
        if (accessCode == null) {
            return null;
        }
        
        // The session identity comes from the stored code, not from the caller, and access-code
        // sessions are never admin sessions.
        return createSession(accessCode.getPlayerUuid(), accessCode.getPlayerName(), false);
    }
    
    /**
     * Login with admin credentials
     */
    public DashboardSession loginWithAdmin(String username, String password) {
        // Admin login defaults to on, unlike user accounts, which default to off.
        if (!plugin.getConfig().getBoolean("dashboard.auth.admin_enabled", true)) {
            logger.debug("Admin auth disabled");
            return null;
        }
        
        String configUsername = plugin.getConfig().getString("dashboard.auth.admin_username", "admin");
        // There is no default: a missing or empty password, or the placeholder, stands for the one
        // generated at start, and with none generated admin login stays off.
        String configPassword = plugin.getConfig().getString("dashboard.auth.admin_password");
        if (configPassword == null || configPassword.isEmpty() || configPassword.equals("auto_generated_on_first_start")) {
            configPassword = generatedAdminPassword;
        }
        
        // Reached when config has no usable password and setGeneratedAdminPassword was never
        // called, or was given null or an empty string.
        if (configPassword == null || configPassword.isEmpty()) {
            logger.warn("Admin password not set in config.yml!");
            return null;
        }
        
        // The match is exact and case-sensitive; a null username throws NullPointerException here
        // rather than returning null.
        if (!username.equals(configUsername)) {
            logger.debug("Admin login failed: invalid username");
            return null;
        }
        
        // Check if password is hashed or plain text
        boolean passwordValid;
        // Only the $2a$ and $2b$ prefixes select BCrypt, so any other stored value, including a
        // hash with a different prefix, is compared as literal text.
        if (configPassword.startsWith("$2a$") || configPassword.startsWith("$2b$")) {
            // Hashed password
            passwordValid = BCrypt.checkpw(password, configPassword);
        } else {
            // Plain text password
            passwordValid = password.equals(configPassword);
        }
        
        if (!passwordValid) {
            logger.debug("Admin login failed: invalid password");
            return null;
        }
        
        logger.info("Admin logged in via dashboard");
        // The fixed user id "admin" is what validateSession later checks to restore the admin
        // flag.
        return createSession("admin", "Admin", true);
    }
    
    /**
     * Login with user credentials (username + password)
     */
    public DashboardSession loginWithCredentials(String username, String password) {
        // User accounts default to off, so both this and registerUser do nothing until enabled.
        if (!plugin.getConfig().getBoolean("dashboard.auth.user_accounts.enabled", false)) {
            logger.debug("User account auth disabled");
            return null;
        }
        
        try {
            // Looks the account up by player name; only the first returned row is checked.
            String sql = "SELECT * FROM dashboard_users WHERE player_name = ?";
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, username);
                
                ResultSet rs = stmt.executeQuery();
                // An unknown username falls through to return null with no log line, the same
                // result the caller sees for a wrong password.
                if (rs.next()) {
                    String passwordHash = rs.getString("password_hash");
                    String playerUuid = rs.getString("player_uuid");
                    
                    if (BCrypt.checkpw(password, passwordHash)) {
                        // This runs before createSession; if it throws, the SQLException is caught
                        // below and no session is issued.
                        updateLastLogin(playerUuid);
                        logger.info(username + " logged in via dashboard");
                        return createSession(playerUuid, username, false);
                    } else {
                        logger.debug("User login failed: invalid password for " + username);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to login with credentials", e);
        }
        
        return null;
    }
    
    /**
     * Register a new user account
     */
    public boolean registerUser(UUID playerUuid, String playerName, String password) {
        if (!plugin.getConfig().getBoolean("dashboard.auth.user_accounts.enabled", false)) {
            return false;
        }
        
        // Example: with the default of 8, a 7-character password returns false before any database
        // access.
        int minLength = plugin.getConfig().getInt("dashboard.auth.user_accounts.min_password_length", 8);
        if (password.length() < minLength) {
            return false;
        }
        
        try {
            // Check if user already exists
            String checkSql = "SELECT * FROM dashboard_users WHERE player_uuid = ?";
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(checkSql)) {
                stmt.setString(1, playerUuid.toString());
                ResultSet rs = stmt.executeQuery();
                
                if (rs.next()) {
                    logger.debug("User already registered: " + playerName);
                    return false;
                }
            }
            
            // Hash password and insert user
            String passwordHash = BCrypt.hashpw(password, BCrypt.gensalt());
            String insertSql = "INSERT INTO dashboard_users (player_uuid, player_name, password_hash, created_at) VALUES (?, ?, ?, ?)";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(insertSql)) {
                stmt.setString(1, playerUuid.toString());
                stmt.setString(2, playerName);
                stmt.setString(3, passwordHash);
                // Stored as epoch milliseconds, the same unit used for all session timestamps.
                stmt.setLong(4, System.currentTimeMillis());
                stmt.executeUpdate();
            }
            
            logger.info("Dashboard account registered for " + playerName);
            return true;
            
        } catch (SQLException e) {
            logger.error("Failed to register user", e);
            return false;
        }
    }
    
    /**
     * Validate a session token
     */
    public DashboardSession validateSession(String sessionToken) {
        try {
            String sql = "SELECT * FROM dashboard_sessions WHERE session_token = ?";
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, sessionToken);
                
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    // Admin status is not a column; it is rebuilt from user_uuid, so a row whose
                    // user_uuid is exactly "admin", as written by loginWithAdmin, comes back as
                    // admin.
                    DashboardSession session = new DashboardSession(
                        rs.getString("id"),
                        rs.getString("user_uuid"),
                        rs.getString("user_name"),
                        rs.getString("session_token"),
                        rs.getLong("created_at"),
                        rs.getLong("expires_at"),
                        rs.getLong("last_active"),
                        rs.getString("user_uuid").equals("admin") // Simple admin check
                    );
                    
                    // isValid checks only expiry, so last_active plays no part in whether a
                    // session survives.
                    if (session.isValid()) {
                        // Update last active
                        updateSessionLastActive(sessionToken);
                        // The returned object still carries the last_active value read before the
                        // update.
                        return session;
                    } else {
                        // Session expired, delete it
                        deleteSession(sessionToken);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to validate session", e);
        }
        
        // Null covers an unknown token, an expired token and any database error alike.
        return null;
    }
    
    /**
     * Create a new session
     */
    private DashboardSession createSession(String userUuid, String userName, boolean isAdmin) {
        String sessionId = UUID.randomUUID().toString();
        // The token is independent of the id, and it is the value that validateSession and
        // deleteSession look up.
        String sessionToken = UUID.randomUUID().toString();
        // Example: with the default 3600, expiresAt is now + 3,600,000 ms; the 1000L forces long
        // arithmetic so large timeouts do not overflow int.
        long expiresAt = System.currentTimeMillis() + (sessionTimeout * 1000L);
        
        // This constructor stamps createdAt and lastActive with the current time, and the insert
        // below copies both.
        DashboardSession session = new DashboardSession(sessionId, userUuid, userName, sessionToken, expiresAt, isAdmin);
        
        try {
            String sql = "INSERT INTO dashboard_sessions (id, user_uuid, user_name, session_token, created_at, expires_at, last_active) VALUES (?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, sessionId);
                stmt.setString(2, userUuid);
                stmt.setString(3, userName);
                stmt.setString(4, sessionToken);
                stmt.setLong(5, session.getCreatedAt());
                stmt.setLong(6, expiresAt);
                stmt.setLong(7, session.getLastActive());
                stmt.executeUpdate();
            }
            
            logger.debug("Created dashboard session for " + userName);
            return session;
            
        } catch (SQLException e) {
            logger.error("Failed to create session", e);
            // If the insert fails the caller gets null, so a login whose checks passed still
            // yields no session.
            return null;
        }
    }
    
    /**
     * Update session last active time
     */
    private void updateSessionLastActive(String sessionToken) throws SQLException {
        String sql = "UPDATE dashboard_sessions SET last_active = ? WHERE session_token = ?";
        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setString(2, sessionToken);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Delete a session
     */
    public void deleteSession(String sessionToken) throws SQLException {
        String sql = "DELETE FROM dashboard_sessions WHERE session_token = ?";
        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, sessionToken);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Update last login timestamp
     */
    private void updateLastLogin(String playerUuid) throws SQLException {
        String sql = "UPDATE dashboard_users SET last_login = ? WHERE player_uuid = ?";
        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setString(2, playerUuid);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Clean up expired sessions
     */
    public void cleanupSessions() {
        try {
            long now = System.currentTimeMillis();
            // Strict less-than matches DashboardSession.isExpired, so a row expiring exactly now
            // stays until a later run; this reaches expired sessions that validateSession never
            // meets again.
            String sql = "DELETE FROM dashboard_sessions WHERE expires_at < ?";
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setLong(1, now);
                int deleted = stmt.executeUpdate();
                if (deleted > 0) {
                    logger.debug("Cleaned up " + deleted + " expired dashboard sessions");
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to cleanup sessions", e);
        }
    }
    
    /**
     * Kept in memory only and used only when config has no password of its own; it is compared as
     * plain text unless it carries a BCrypt prefix.
     */
    public void setGeneratedAdminPassword(String password) {
        this.generatedAdminPassword = password;
    }
    
    /**
     * Get access code generator
     */
    public AccessCodeGenerator getAccessCodeGenerator() {
        return accessCodeGenerator;
    }
}
