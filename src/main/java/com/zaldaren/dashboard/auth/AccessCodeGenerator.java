/*
 * Issues one-time codes of three letters, three digits and three letters, and stores them in
 * access_codes with an expiry time. generate inserts each code with used set to 0, and its
 * lifetime comes from config (default 300 seconds). validate loads the row, rejects expired or
 * used codes through AccessCode.isValid, and marks a code used before handing it back. cleanup
 * deletes rows past their expiry and is run by the dashboard's scheduled task. All random
 * characters come from one SecureRandom.
 */
package com.zaldaren.dashboard.auth;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.dashboard.models.AccessCode;
import com.zaldaren.memory.DatabaseManager;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;
import java.util.UUID;

/**
 * Generates and manages temporary access codes
 */
public class AccessCodeGenerator {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final DatabaseManager databaseManager;
    /**
     * Lifetime in seconds. The default of 300 adds 300000 ms to the current time in generate.
     */
    private final int expirationSeconds;
    private final Random random;

    public AccessCodeGenerator(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.databaseManager = plugin.getDatabaseManager();
        this.expirationSeconds = plugin.getConfig().getInt("dashboard.auth.access_codes.expiration_seconds", 300);
        this.random = new SecureRandom();
    }

    /**
     * Generate new access code for player
     */
    public AccessCode generate(UUID playerUuid, String playerName) {
        String code = generateRandomCode();
        // The multiply uses a long literal, so large second values do not overflow int arithmetic.
        long expiresAt = System.currentTimeMillis() + (expirationSeconds * 1000L);
        
        // The creation time is set inside AccessCode and inserted through its getter.
        AccessCode accessCode = new AccessCode(code, playerUuid.toString(), playerName, expiresAt);

        try {
            String sql = "INSERT INTO access_codes (code, player_uuid, player_name, created_at, expires_at, used) VALUES (?, ?, ?, ?, ?, 0)";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, code);
                stmt.setString(2, playerUuid.toString());
                stmt.setString(3, playerName);
                stmt.setLong(4, accessCode.getCreatedAt());
                stmt.setLong(5, expiresAt);
                stmt.executeUpdate();
            }

            logger.debug("Generated access code for " + playerName);
            return accessCode;

        } catch (SQLException e) {
            logger.error("Failed to save access code", e);
            // A failed insert returns null, and no new code is tried.
            return null;
        }
    }

    /**
     * Validate access code
     */
    public AccessCode validate(String code) {
        try {
            String sql = "SELECT * FROM access_codes WHERE code = ?";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setString(1, code);
                
                ResultSet rs = stmt.executeQuery();
                
                if (rs.next()) {
                    AccessCode accessCode = new AccessCode(
                        rs.getString("code"),
                        rs.getString("player_uuid"),
                        rs.getString("player_name"),
                        rs.getLong("created_at"),
                        rs.getLong("expires_at"),
                        rs.getInt("used") == 1
                    );

                    // Expired and used codes both return null; only the debug log says which case
                    // applied.
                    if (!accessCode.isValid()) {
                        logger.debug("Access code invalid: " + code + " (expired=" + accessCode.isExpired() + ", used=" + accessCode.isUsed() + ")");
                        return null;
                    }

                    // Mark as used
                    markUsed(code);
                    // markUsed throws instead of logging. If marking fails, the catch returns
                    // null, so a code is never handed out unless it was marked used.
                    logger.info("Access code validated for " + accessCode.getPlayerName());
                    return accessCode;
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to validate access code", e);
        }

        return null;
    }

    /**
     * Mark code as used
     */
    private void markUsed(String code) throws SQLException {
        // This is the only method here that lets SQLException escape, because validate depends on
        // seeing the failure.
        String sql = "UPDATE access_codes SET used = 1 WHERE code = ?";
        
        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, code);
            stmt.executeUpdate();
        }
    }

    /**
     * Clean up expired codes
     */
    public void cleanup() {
        try {
            long now = System.currentTimeMillis();
            // Only rows with expires_at strictly before now are removed. Used codes that have not
            // yet expired stay until their expiry passes.
            String sql = "DELETE FROM access_codes WHERE expires_at < ?";
            
            try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(sql)) {
                stmt.setLong(1, now);
                int deleted = stmt.executeUpdate();
                
                if (deleted > 0) {
                    logger.debug("Cleaned up " + deleted + " expired access codes");
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to clean up access codes", e);
        }
    }

    /**
     * Generate random code in format: ABC-123-DEF
     */
    private String generateRandomCode() {
        // Each letter group has 26^3 = 17576 options and the digit group 1000. That gives 17576 ×
        // 1000 × 17576 = 308,915,776,000 possible codes.
        String letters1 = randomLetters(3);
        String numbers = randomNumbers(3);
        String letters2 = randomLetters(3);
        
        return letters1 + "-" + numbers + "-" + letters2;
    }

    private String randomLetters(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(26) gives 0 to 25, which maps onto 'A' through 'Z', so every letter is
            // uppercase.
            sb.append((char) ('A' + random.nextInt(26)));
        }
        return sb.toString();
    }

    private String randomNumbers(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each int from 0 to 9 is appended as one digit character, so leading zeros such as
            // "007" are kept.
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
