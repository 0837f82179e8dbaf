/*
 * Keeps the plugin's persistent data in one SQLite file, zaldaren.db in the plugin data folder,
 * behind a single JDBC connection that every method shares. initialize must run first: it opens
 * the connection and creates or migrates the schema for players, chat histories, event
 * preferences, Discord links, command and moderation logs, knowledge bases and dashboard auth, and
 * close ends it. The query and update methods each run one or two prepared statements on that
 * connection in auto-commit mode, with no explicit transactions. The public methods catch SQL
 * failures, log them and return a fallback such as null, an empty list, zero, false or "default",
 * so callers never receive an SQLException.
 */
package com.zaldaren.memory;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.events.EventType;
import com.zaldaren.memory.models.Conversation;
import com.zaldaren.memory.models.PlayerData;
import com.zaldaren.rag.models.DocumentChunk;
import com.zaldaren.rag.models.KnowledgeBase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages SQLite database for conversation memory and player data
 */
public class DatabaseManager {
    /**
     * Supplies the data folder and the logger; the constructor reads both from it once.
     */
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    /**
     * Computed once in the constructor and reused for the JDBC URL and the log messages.
     */
    private final File databaseFile;
    /**
     * Null until initialize succeeds, then shared by every query until close; if initialize fails
     * it stays null.
     */
    private Connection connection;

    /**
     * Only resolves the file path; nothing touches the disk or the driver until initialize runs.
     */
    public DatabaseManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.databaseFile = new File(plugin.getDataFolder(), "zaldaren.db");
    }

    /**
     * Initialize database and create tables
     */
    public void initialize() {
        // Both failure kinds are logged and swallowed, so a failed start gives the caller no
        // exception and leaves connection null, which getConnection then returns.
        try {
            // Ensure data folder exists
            if (!plugin.getDataFolder().exists()) {
                // SQLite creates the database file on connect but not missing parent directories,
                // so the folder has to exist first; the boolean result of mkdirs is not checked.
                plugin.getDataFolder().mkdirs();
            }

            // Create database connection
            Class.forName("org.sqlite.JDBC");
            // The absolute path keeps the URL independent of the server's working directory.
            String url = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
            // Connecting to a file that does not exist yet creates an empty database, which
            // createTables then fills.
            connection = DriverManager.getConnection(url);

            logger.info("Database connected: " + databaseFile.getAbsolutePath());

            // Create tables
            createTables();

        } catch (ClassNotFoundException e) {
            // Reached when the driver class is missing from the classpath; connection stays null
            // and no tables are created.
            logger.severe("SQLite JDBC driver not found! This should not happen.");
            e.printStackTrace();
        } catch (SQLException e) {
            logger.severe("Failed to initialize database!");
            e.printStackTrace();
        }
    }

    /**
     * Create necessary database tables
     */
    private void createTables() throws SQLException {
        // Players table - stores player metadata
        String createPlayersTable = """
            CREATE TABLE IF NOT EXISTS players (
                uuid TEXT PRIMARY KEY,
                username TEXT NOT NULL,
                first_seen INTEGER NOT NULL,
                last_seen INTEGER NOT NULL,
                opted_out INTEGER DEFAULT 0
            )
        """;

        // Conversations table - stores all messages
        String createConversationsTable = """
            CREATE TABLE IF NOT EXISTS conversations (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                player_uuid TEXT NOT NULL,
                role TEXT NOT NULL,
                content TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                FOREIGN KEY (player_uuid) REFERENCES players(uuid)
            )
        """;

        // Create index for faster queries
        String createConversationsIndex = """
            CREATE INDEX IF NOT EXISTS idx_conversations_player_timestamp
            ON conversations(player_uuid, timestamp DESC)
        """;

        // Conversation groups table (multi-player + proximity chat)
        String createGroupsTable = """
            CREATE TABLE IF NOT EXISTS conversation_groups (
                group_id TEXT PRIMARY KEY,
                group_name TEXT NOT NULL,
                owner_uuid TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                active INTEGER DEFAULT 1,
                FOREIGN KEY (owner_uuid) REFERENCES players(uuid)
            )
        """;

        // Group members table
        String createGroupMembersTable = """
            CREATE TABLE IF NOT EXISTS group_members (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                group_id TEXT NOT NULL,
                player_uuid TEXT NOT NULL,
                joined_at INTEGER NOT NULL,
                FOREIGN KEY (group_id) REFERENCES conversation_groups(group_id),
                FOREIGN KEY (player_uuid) REFERENCES players(uuid),
                UNIQUE(group_id, player_uuid)
            )
        """;

        // Group messages table
        String createGroupMessagesTable = """
            CREATE TABLE IF NOT EXISTS group_messages (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                group_id TEXT NOT NULL,
                player_uuid TEXT,
                role TEXT NOT NULL,
                content TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                FOREIGN KEY (group_id) REFERENCES conversation_groups(group_id),
                FOREIGN KEY (player_uuid) REFERENCES players(uuid)
            )
        """;

        // Group messages index
        String createGroupMessagesIndex = """
            CREATE INDEX IF NOT EXISTS idx_group_messages_group_timestamp
            ON group_messages(group_id, timestamp DESC)
        """;

        // Global messages table (stores all global chat messages)
        String createGlobalMessagesTable = """
            CREATE TABLE IF NOT EXISTS global_messages (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                conversation_id TEXT NOT NULL,
                player_uuid TEXT,
                role TEXT NOT NULL,
                content TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                FOREIGN KEY (player_uuid) REFERENCES players(uuid)
            )
        """;

        // Global messages index
        String createGlobalMessagesIndex = """
            CREATE INDEX IF NOT EXISTS idx_global_messages_conversation_timestamp
            ON global_messages(conversation_id, timestamp DESC)
        """;

        // Proximity messages table (stores messages from proximity-based group chats)
        String createProximityMessagesTable = """
            CREATE TABLE IF NOT EXISTS proximity_messages (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                group_id TEXT NOT NULL,
                player_uuid TEXT,
                role TEXT NOT NULL,
                content TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                FOREIGN KEY (player_uuid) REFERENCES players(uuid)
            )
        """;

        // Proximity messages index
        String createProximityMessagesIndex = """
            CREATE INDEX IF NOT EXISTS idx_proximity_messages_group_timestamp
            ON proximity_messages(group_id, timestamp DESC)
        """;

        try (Statement stmt = connection.createStatement()) {
            stmt.execute(createPlayersTable);
            stmt.execute(createConversationsTable);
            stmt.execute(createConversationsIndex);
            stmt.execute(createGroupsTable);
            stmt.execute(createGroupMembersTable);
            stmt.execute(createGroupMessagesTable);
            stmt.execute(createGroupMessagesIndex);
            stmt.execute(createGlobalMessagesTable);
            stmt.execute(createGlobalMessagesIndex);
            stmt.execute(createProximityMessagesTable);
            stmt.execute(createProximityMessagesIndex);

            // Event preferences table (for proactive event system)
            String createEventPreferencesTable = """
                CREATE TABLE IF NOT EXISTS event_preferences (
                    player_uuid TEXT NOT NULL,
                    event_type TEXT NOT NULL,
                    enabled INTEGER NOT NULL DEFAULT 1,
                    PRIMARY KEY (player_uuid, event_type)
                )
            """;
            // The composite primary key allows one row per player and event type, which the ON
            // CONFLICT clause in setEventPreference needs to turn a second save into an update.
            stmt.execute(createEventPreferencesTable);

            // Discord integration tables
            String createDiscordLinksTable = """
                CREATE TABLE IF NOT EXISTS discord_links (
                    minecraft_uuid TEXT PRIMARY KEY,
                    discord_id TEXT NOT NULL UNIQUE,
                    linked_at INTEGER NOT NULL,
                    FOREIGN KEY (minecraft_uuid) REFERENCES players(uuid)
                )
            """;
            // Gives a lookup path by Discord ID, the column getLinkedMinecraftAccount filters on.
            String createDiscordLinksIndex = """
                CREATE INDEX IF NOT EXISTS idx_discord_id
                ON discord_links(discord_id)
            """;

            // Discord history is keyed by the Discord ID alone, with no reference to players, so
            // messages are stored even for users who never linked a Minecraft account.
            String createDiscordConversationsTable = """
                CREATE TABLE IF NOT EXISTS discord_conversations (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    discord_id TEXT NOT NULL,
                    role TEXT NOT NULL,
                    content TEXT NOT NULL,
                    timestamp INTEGER NOT NULL
                )
            """;
            String createDiscordConversationsIndex = """
                CREATE INDEX IF NOT EXISTS idx_discord_conversations
                ON discord_conversations(discord_id, timestamp DESC)
            """;

            // minecraft_uuid is the primary key and discord_id is UNIQUE, so each Minecraft
            // account links to at most one Discord ID and the reverse; linkDiscordAccount's INSERT
            // OR REPLACE works against both constraints.
            stmt.execute(createDiscordLinksTable);
            stmt.execute(createDiscordLinksIndex);
            stmt.execute(createDiscordConversationsTable);
            stmt.execute(createDiscordConversationsIndex);

            // Command execution logs table
            String createCommandLogsTable = """
                CREATE TABLE IF NOT EXISTS command_logs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    command TEXT NOT NULL,
                    success INTEGER NOT NULL,
                    dry_run INTEGER NOT NULL,
                    timestamp INTEGER NOT NULL,
                    FOREIGN KEY (player_uuid) REFERENCES players(uuid)
                )
            """;
            String createCommandLogsIndex = """
                CREATE INDEX IF NOT EXISTS idx_command_logs_player_timestamp
                ON command_logs(player_uuid, timestamp DESC)
            """;

            // One row per command run; success and dry_run hold 1 or 0, and the index returns a
            // player's entries newest first.
            stmt.execute(createCommandLogsTable);
            stmt.execute(createCommandLogsIndex);

            // Moderation actions table (for proactive moderation)
            String createModerationLogsTable = """
                CREATE TABLE IF NOT EXISTS moderation_logs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    message TEXT NOT NULL,
                    severity TEXT NOT NULL,
                    action TEXT NOT NULL,
                    reason TEXT,
                    timestamp INTEGER NOT NULL,
                    FOREIGN KEY (player_uuid) REFERENCES players(uuid)
                )
            """;
            // This index orders a player's moderation entries newest first; the next one does the
            // same within each severity value.
            String createModerationLogsPlayerIndex = """
                CREATE INDEX IF NOT EXISTS idx_moderation_logs_player_timestamp
                ON moderation_logs(player_uuid, timestamp DESC)
            """;
            String createModerationLogsSeverityIndex = """
                CREATE INDEX IF NOT EXISTS idx_moderation_logs_severity_timestamp
                ON moderation_logs(severity, timestamp DESC)
            """;

            stmt.execute(createModerationLogsTable);
            stmt.execute(createModerationLogsPlayerIndex);
            stmt.execute(createModerationLogsSeverityIndex);

            // Migration: Add bot_name support
            // Add active_bot column to players table
            try {
                // SQLite's ALTER TABLE ADD COLUMN has no IF NOT EXISTS form, so every start
                // retries the migration and the duplicate-column error lands in the empty catch;
                // any other error is dropped the same way. Rows that existed before get the
                // DEFAULT 'default', and getPlayerActiveBot also maps a NULL column to "default".
                stmt.execute("ALTER TABLE players ADD COLUMN active_bot TEXT DEFAULT 'default'");
                logger.info("Added active_bot column to players table");
            } catch (SQLException e) {
                // Column already exists, ignore
            }

            // Add bot_name column to conversations table
            try {
                // Once this column exists, inserts that leave bot_name out, as saveMessage does,
                // get 'default', so those rows appear in getConversationHistoryForBot only for the
                // bot named "default".
                stmt.execute("ALTER TABLE conversations ADD COLUMN bot_name TEXT DEFAULT 'default'");
                logger.info("Added bot_name column to conversations table");
            } catch (SQLException e) {
                // Column already exists, ignore
            }

            // Add bot_name column to group_messages table
            try {
                // Each column has its own try block so that a column already present on one table
                // does not stop the migrations after it.
                stmt.execute("ALTER TABLE group_messages ADD COLUMN bot_name TEXT DEFAULT 'default'");
                logger.info("Added bot_name column to group_messages table");
            } catch (SQLException e) {
                // Column already exists, ignore
            }

            // Add bot_name column to global_messages table
            try {
                stmt.execute("ALTER TABLE global_messages ADD COLUMN bot_name TEXT DEFAULT 'default'");
                logger.info("Added bot_name column to global_messages table");
            } catch (SQLException e) {
                // Column already exists, ignore
            }

            // Add bot_name column to proximity_messages table
            try {
                stmt.execute("ALTER TABLE proximity_messages ADD COLUMN bot_name TEXT DEFAULT 'default'");
                logger.info("Added bot_name column to proximity_messages table");
            } catch (SQLException e) {
                // Column already exists, ignore
            }

            // Add bot_name column to discord_conversations table
            try {
                // Rows written by saveDiscordMessage omit bot_name and so receive 'default'.
                stmt.execute("ALTER TABLE discord_conversations ADD COLUMN bot_name TEXT DEFAULT 'default'");
                logger.info("Added bot_name column to discord_conversations table");
            } catch (SQLException e) {
                // Column already exists, ignore
            }

            // Create index for bot_name in conversations
            try {
                // The index leads with the player, bot and timestamp columns that
                // getConversationHistoryForBot filters and sorts on. It has to come after the
                // ALTER that adds bot_name, because creating it on a missing column fails, and
                // that failure is ignored here.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_conversations_bot ON conversations(player_uuid, bot_name, timestamp DESC)");
            } catch (SQLException e) {
                // Ignore index creation failure
            }

            // chunk_count is a stored number written only from the KnowledgeBase object in
            // createKnowledgeBase and updateKnowledgeBase; nothing here counts document_chunks
            // rows to keep it in step.
            String createKnowledgeBasesTable = """
                CREATE TABLE IF NOT EXISTS knowledge_bases (
                    id TEXT PRIMARY KEY,
                    name TEXT NOT NULL,
                    description TEXT,
                    collection TEXT NOT NULL,
                    chunk_count INTEGER DEFAULT 0,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                )
            """;
            // Chunks keep only a preview of their text plus source file and position; the ON
            // DELETE CASCADE on kb_id takes effect only when SQLite foreign-key enforcement is on
            // for the connection.
            String createDocumentChunksTable = """
                CREATE TABLE IF NOT EXISTS document_chunks (
                    id TEXT PRIMARY KEY,
                    kb_id TEXT NOT NULL,
                    source_file TEXT NOT NULL,
                    chunk_index INTEGER NOT NULL,
                    content_preview TEXT,
                    created_at INTEGER NOT NULL,
                    FOREIGN KEY (kb_id) REFERENCES knowledge_bases(id) ON DELETE CASCADE
                )
            """;
            // Serves the lookups and deletes by kb_id in getDocumentChunksByKB and
            // deleteDocumentChunksByKB.
            String createDocumentChunksIndex = """
                CREATE INDEX IF NOT EXISTS idx_document_chunks_kb
                ON document_chunks(kb_id, chunk_index)
            """;

            stmt.execute(createKnowledgeBasesTable);
            stmt.execute(createDocumentChunksTable);
            stmt.execute(createDocumentChunksIndex);

            // Dashboard Auth tables
            String createDashboardSessionsTable = """
                CREATE TABLE IF NOT EXISTS dashboard_sessions (
                    id TEXT PRIMARY KEY,
                    user_uuid TEXT NOT NULL,
                    user_name TEXT NOT NULL,
                    session_token TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    expires_at INTEGER NOT NULL,
                    last_active INTEGER NOT NULL
                )
            """;

            // Each code has an expiry and a used flag that starts at 0; the index below lists a
            // player's codes by expiry, latest first.
            String createAccessCodesTable = """
                CREATE TABLE IF NOT EXISTS access_codes (
                    code TEXT PRIMARY KEY,
                    player_uuid TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    expires_at INTEGER NOT NULL,
                    used INTEGER DEFAULT 0
                )
            """;

            // One dashboard login per player UUID, holding a password hash and an optional
            // last_login time.
            String createDashboardUsersTable = """
                CREATE TABLE IF NOT EXISTS dashboard_users (
                    player_uuid TEXT PRIMARY KEY,
                    player_name TEXT NOT NULL,
                    password_hash TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    last_login INTEGER
                )
            """;

            // The token string is its own primary key and revoked starts at 0; the index below
            // pairs player with the revoked flag.
            String createAPITokensTable = """
                CREATE TABLE IF NOT EXISTS api_tokens (
                    token TEXT PRIMARY KEY,
                    player_uuid TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    purpose TEXT,
                    scopes TEXT,
                    created_at INTEGER NOT NULL,
                    last_used INTEGER,
                    revoked INTEGER DEFAULT 0
                )
            """;

            // One row per API call made with a token, recording endpoint, method and a 1 or 0
            // success value.
            String createAPITokenLogsTable = """
                CREATE TABLE IF NOT EXISTS api_token_logs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    token TEXT NOT NULL,
                    endpoint TEXT NOT NULL,
                    method TEXT NOT NULL,
                    success INTEGER NOT NULL,
                    timestamp INTEGER NOT NULL
                )
            """;

            // Adds a lookup path by session_token alongside the id primary key.
            String createDashboardSessionsIndex = """
                CREATE INDEX IF NOT EXISTS idx_sessions_token
                ON dashboard_sessions(session_token)
            """;
            String createAccessCodesIndex = """
                CREATE INDEX IF NOT EXISTS idx_access_codes_player
                ON access_codes(player_uuid, expires_at DESC)
            """;
            String createAPITokensIndex = """
                CREATE INDEX IF NOT EXISTS idx_api_tokens_player
                ON api_tokens(player_uuid, revoked)
            """;
            String createAPITokenLogsIndex = """
                CREATE INDEX IF NOT EXISTS idx_api_token_logs_token
                ON api_token_logs(token, timestamp DESC)
            """;

            // The tables in this block are created before their indexes, because CREATE INDEX
            // needs its table to exist.
            stmt.execute(createDashboardSessionsTable);
            stmt.execute(createAccessCodesTable);
            stmt.execute(createDashboardUsersTable);
            stmt.execute(createAPITokensTable);
            stmt.execute(createAPITokenLogsTable);
            stmt.execute(createDashboardSessionsIndex);
            stmt.execute(createAccessCodesIndex);
            stmt.execute(createAPITokensIndex);
            stmt.execute(createAPITokenLogsIndex);

            logger.info("Database tables created/verified");
        }
    }

    /**
     * Close database connection
     */
    public void close() {
        // The null check covers an initialize that never connected, and isClosed turns a second
        // close into a no-op.
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                logger.info("Database connection closed");
            }
        } catch (SQLException e) {
            logger.error("Error closing database connection", e);
        }
    }

    /**
     * Get or create player in database
     */
    public PlayerData getOrCreatePlayer(UUID uuid, String username) {
        // An existing row is refreshed through updatePlayer and returned; a missing one is
        // inserted with first_seen and last_seen both set to now. Null is returned only when a SQL
        // error occurs.
        try {
            // Check if player exists
            String selectSql = "SELECT * FROM players WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(selectSql)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    // Update last_seen and username
                    updatePlayer(uuid, username);
                    return new PlayerData(
                        uuid,
                        rs.getString("username"),
                        rs.getLong("first_seen"),
                        rs.getLong("last_seen"),
                        rs.getInt("opted_out") == 1
                    );
                }
            }

            // Player doesn't exist, create new record
            long now = System.currentTimeMillis();
            // opted_out starts at 0, matching the false in the returned PlayerData. If another
            // call inserted the same uuid between the select above and this insert, the primary
            // key rejects it and the method returns null.
            String insertSql = "INSERT INTO players (uuid, username, first_seen, last_seen, opted_out) VALUES (?, ?, ?, ?, 0)";

            try (PreparedStatement stmt = connection.prepareStatement(insertSql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, username);
                stmt.setLong(3, now);
                stmt.setLong(4, now);
                stmt.executeUpdate();
            }

            logger.debug("Created new player record: " + username + " (" + uuid + ")");
            return new PlayerData(uuid, username, now, now, false);

        } catch (SQLException e) {
            logger.error("Failed to get/create player: " + username, e);
            // Null is the failure signal, so callers check for it before using the result.
            return null;
        }
    }

    /**
     * Create the player's row if it does not exist yet, as getOrCreatePlayer does
     */
    private void ensurePlayer(UUID uuid) throws SQLException {
        // Runs before UPDATEs on players so they have a row to change. INSERT OR IGNORE keeps an
        // existing row exactly as it is, name and timestamps included. For a new row the name
        // comes from the online player, and an offline player gets the UUID text as username until
        // a later getOrCreatePlayer call overwrites it through updatePlayer. SQL errors propagate
        // to the calling method.
        Player online = Bukkit.getPlayer(uuid);
        long now = System.currentTimeMillis();
        String sql = "INSERT OR IGNORE INTO players (uuid, username, first_seen, last_seen, opted_out) VALUES (?, ?, ?, ?, 0)";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, online != null ? online.getName() : uuid.toString());
            stmt.setLong(3, now);
            stmt.setLong(4, now);
            stmt.executeUpdate();
        }
    }

    /**
     * Update player's username and last_seen
     */
    private void updatePlayer(UUID uuid, String username) {
        // An unknown uuid matches no row, so the UPDATE changes nothing and raises no error.
        try {
            String sql = "UPDATE players SET username = ?, last_seen = ? WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, username);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Failed to update player: " + username, e);
        }
    }

    /**
     * Save conversation message to database
     */
    public void saveMessage(UUID playerUuid, String role, String content) {
        // bot_name is left out, so the column default 'default' fills it. The timestamp is
        // wall-clock milliseconds; two messages saved in the same millisecond have no defined
        // order in the history queries, which sort by timestamp alone. No player row is created
        // here.
        try {
            String sql = "INSERT INTO conversations (player_uuid, role, content, timestamp) VALUES (?, ?, ?, ?)";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                stmt.setString(2, role);
                stmt.setString(3, content);
                stmt.setLong(4, System.currentTimeMillis());
                stmt.executeUpdate();
            }
            logger.debug("Saved " + role + " message for player " + playerUuid);
        } catch (SQLException e) {
            logger.error("Failed to save conversation message", e);
        }
    }

    /**
     * Get conversation history for a player
     * @param limit Maximum number of messages to retrieve
     * @return List of conversation messages
     */
    public List<Conversation> getConversationHistory(UUID playerUuid, int limit) {
        // Returns rows of every bot for this player. The query takes the newest limit rows and the
        // loop below reverses them: with messages at times 1 to 5 and limit 3, the query yields 5,
        // 4, 3 and the method returns 3, 4, 5. A limit of 0 gives an empty list, and SQLite treats
        // a negative LIMIT as no limit.
        List<Conversation> history = new ArrayList<>();

        try {
            String sql = """
                SELECT id, player_uuid, role, content, timestamp
                FROM conversations
                WHERE player_uuid = ?
                ORDER BY timestamp DESC
                LIMIT ?
            """;

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                stmt.setInt(2, limit);
                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    history.add(new Conversation(
                        rs.getInt("id"),
                        UUID.fromString(rs.getString("player_uuid")),
                        rs.getString("role"),
                        rs.getString("content"),
                        rs.getLong("timestamp")
                    ));
                }
            }

            // Reverse to get chronological order (oldest first)
            List<Conversation> reversed = new ArrayList<>();
            for (int i = history.size() - 1; i >= 0; i--) {
                reversed.add(history.get(i));
            }

            return reversed;

        } catch (SQLException e) {
            logger.error("Failed to get conversation history", e);
            // An empty list stands for both no messages and a failed query; only the log tells
            // them apart.
            return new ArrayList<>();
        }
    }

    /**
     * Clear conversation history for a player
     */
    public void clearConversationHistory(UUID playerUuid) {
        // Removes this player's rows for every bot; clearConversationForBot with a bot name
        // narrows the delete.
        try {
            String sql = "DELETE FROM conversations WHERE player_uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                int deleted = stmt.executeUpdate();
                logger.info("Cleared " + deleted + " messages for player " + playerUuid);
            }
        } catch (SQLException e) {
            logger.error("Failed to clear conversation history", e);
        }
    }

    /**
     * Get message count for a player
     */
    public int getMessageCount(UUID playerUuid) {
        // Counts rows of all bots together; 0 comes back both for no rows and for an error.
        try {
            String sql = "SELECT COUNT(*) FROM conversations WHERE player_uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to get message count", e);
        }
        return 0;
    }

    /**
     * Set opt-out status for a player
     */
    public void setOptOut(UUID playerUuid, boolean optedOut) {
        try {
            // Without this, a player never stored would match no row and the UPDATE below would
            // change nothing.
            ensurePlayer(playerUuid);
            String sql = "UPDATE players SET opted_out = ? WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                // SQLite has no boolean type, so the flag is stored as 1 or 0 and isOptedOut
                // compares it with 1.
                stmt.setInt(1, optedOut ? 1 : 0);
                stmt.setString(2, playerUuid.toString());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Failed to set opt-out status", e);
        }
    }

    /**
     * Check if player has opted out
     */
    public boolean isOptedOut(UUID playerUuid) {
        // A player with no row counts as not opted out, and so does any query error.
        try {
            String sql = "SELECT opted_out FROM players WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getInt("opted_out") == 1;
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to check opt-out status", e);
        }
        return false;
    }

    /**
     * Get the database connection for custom queries
     */
    public Connection getConnection() {
        // The same Connection every method here uses; closing it or changing its auto-commit mode
        // through this reference affects all of them.
        return connection;
    }

    // ========== Event Preferences Methods ==========

    /**
     * Get event preference for a player and event type
     * @param playerUuid Player UUID
     * @param eventType Event type enum
     * @return true if enabled, false if disabled, null if no preference set
     */
    public Boolean getEventPreference(UUID playerUuid, EventType eventType) {
        // Rows are keyed by eventType.getConfigKey(), so a row saved under any other key string is
        // not found.
        String sql = "SELECT enabled FROM event_preferences WHERE player_uuid = ? AND event_type = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.setString(2, eventType.getConfigKey());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt("enabled") == 1;
            }
        } catch (SQLException e) {
            logger.error("Error getting event preference", e);
        }
        // A SQL error also ends up here, so null covers both no stored row and a failed query.
        return null; // No preference set, use default
    }

    /**
     * Set event preference for a player and event type
     * @param playerUuid Player UUID
     * @param eventType Event type enum
     * @param enabled True to enable, false to disable
     */
    public void setEventPreference(UUID playerUuid, EventType eventType, boolean enabled) {
        // The first save for a player and event type inserts; later saves hit the primary-key
        // conflict and copy the value from excluded, the row that was about to be inserted. Saving
        // true and then false leaves one row with enabled 0.
        String sql = "INSERT INTO event_preferences (player_uuid, event_type, enabled) " +
                     "VALUES (?, ?, ?) " +
                     "ON CONFLICT(player_uuid, event_type) " +
                     "DO UPDATE SET enabled = excluded.enabled";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.setString(2, eventType.getConfigKey());
            stmt.setInt(3, enabled ? 1 : 0);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Error setting event preference", e);
        }
    }

    /**
     * Get all event preferences for a player
     * @param playerUuid Player UUID
     * @return Map of event type keys to enabled status
     */
    public Map<String, Boolean> getAllEventPreferences(UUID playerUuid) {
        // Keys are the raw event_type strings, not EventType values. If an error occurs mid-read,
        // the entries read so far are returned.
        Map<String, Boolean> preferences = new HashMap<>();
        String sql = "SELECT event_type, enabled FROM event_preferences WHERE player_uuid = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                preferences.put(rs.getString("event_type"), rs.getInt("enabled") == 1);
            }
        } catch (SQLException e) {
            logger.error("Error getting all event preferences", e);
        }
        return preferences;
    }

    /**
     * Clear all event preferences for a player (reset to defaults)
     * @param playerUuid Player UUID
     */
    public void clearEventPreferences(UUID playerUuid) {
        // Afterwards getEventPreference returns null for every event type of this player.
        String sql = "DELETE FROM event_preferences WHERE player_uuid = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Error clearing event preferences", e);
        }
    }

    // ========== Discord Integration Methods ==========

    /**
     * Link a Discord account to a Minecraft account
     */
    public void linkDiscordAccount(UUID minecraftUuid, String discordId) {
        // INSERT OR REPLACE deletes any row that conflicts on minecraft_uuid or on the UNIQUE
        // discord_id before inserting. Example: Discord ID D is linked to player A, then
        // linkDiscordAccount(B, D) removes A's row and leaves only B to D. Relinking also resets
        // linked_at to now.
        String sql = "INSERT OR REPLACE INTO discord_links (minecraft_uuid, discord_id, linked_at) " +
                     "VALUES (?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, minecraftUuid.toString());
            stmt.setString(2, discordId);
            stmt.setLong(3, System.currentTimeMillis());
            stmt.executeUpdate();

            logger.debug("Linked Discord " + discordId + " to Minecraft " + minecraftUuid);
        } catch (SQLException e) {
            logger.error("Error linking Discord account", e);
        }
    }

    /**
     * Unlink a Discord account
     */
    public void unlinkDiscordAccount(UUID minecraftUuid) {
        // Only the link row goes; Discord conversation rows stay, since they are keyed by Discord
        // ID rather than by player.
        String sql = "DELETE FROM discord_links WHERE minecraft_uuid = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, minecraftUuid.toString());
            stmt.executeUpdate();

            logger.debug("Unlinked Discord account for Minecraft " + minecraftUuid);
        } catch (SQLException e) {
            logger.error("Error unlinking Discord account", e);
        }
    }

    /**
     * Get linked Minecraft UUID from Discord ID
     */
    public UUID getLinkedMinecraftAccount(String discordId) {
        // Null means either no link exists or the query failed.
        String sql = "SELECT minecraft_uuid FROM discord_links WHERE discord_id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                return UUID.fromString(rs.getString("minecraft_uuid"));
            }
        } catch (SQLException e) {
            logger.error("Error getting linked Minecraft account", e);
        }

        return null;
    }

    /**
     * Get linked Discord ID from Minecraft UUID
     */
    public String getLinkedDiscordAccount(UUID minecraftUuid) {
        // Null means either no link exists or the query failed.
        String sql = "SELECT discord_id FROM discord_links WHERE minecraft_uuid = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, minecraftUuid.toString());
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getString("discord_id");
            }
        } catch (SQLException e) {
            logger.error("Error getting linked Discord account", e);
        }

        return null;
    }

    /**
     * Save Discord conversation message
     */
    public void saveDiscordMessage(String discordId, String role, String content) {
        // bot_name is omitted, so the column default applies; the message is stored whether or not
        // the Discord ID is linked.
        String sql = "INSERT INTO discord_conversations (discord_id, role, content, timestamp) " +
                     "VALUES (?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            stmt.setString(2, role);
            stmt.setString(3, content);
            stmt.setLong(4, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Error saving Discord message", e);
        }
    }

    /**
     * Get Discord conversation history
     */
    public List<Conversation> getDiscordConversationHistory(String discordId, int limit) {
        List<Conversation> conversations = new ArrayList<>();
        // The newest rows are read first and each is put in front, so the list is oldest first,
        // like getConversationHistory. Every entry has id 0 and a null player UUID.
        String sql = "SELECT role, content, timestamp FROM discord_conversations " +
                     "WHERE discord_id = ? ORDER BY timestamp DESC LIMIT ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            stmt.setInt(2, limit);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                conversations.add(0, new Conversation(
                    0, // id not needed for Discord conversations
                    null, // playerUuid not needed for Discord
                    rs.getString("role"),
                    rs.getString("content"),
                    rs.getLong("timestamp")
                ));
            }
        } catch (SQLException e) {
            logger.error("Error retrieving Discord conversation history", e);
        }

        return conversations;
    }

    /**
     * Delete Discord conversation history for a user
     */
    public void deleteDiscordConversationHistory(String discordId) {
        // Removes every Discord message of this user, whatever its bot_name.
        String sql = "DELETE FROM discord_conversations WHERE discord_id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            int deleted = stmt.executeUpdate();
            logger.debug("Deleted " + deleted + " Discord messages for user " + discordId);
        } catch (SQLException e) {
            logger.error("Error deleting Discord conversation history", e);
        }
    }

    /**
     * Get Discord message count for a user
     */
    public int getDiscordMessageCount(String discordId) {
        // The COUNT is aliased so it can be read by name below; it covers rows of all bots.
        String sql = "SELECT COUNT(*) as count FROM discord_conversations WHERE discord_id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt("count");
            }
        } catch (SQLException e) {
            logger.error("Error getting Discord message count", e);
        }

        return 0;
    }

    /**
     * Log command execution
     */
    public void logCommand(UUID playerUuid, String playerName, String command, boolean success, boolean dryRun) {
        // The name is taken as given, not looked up in players, so the log keeps the name at the
        // time of the command. Booleans are stored as 1 or 0, and no player row is created here.
        String sql = "INSERT INTO command_logs (player_uuid, player_name, command, success, dry_run, timestamp) " +
                     "VALUES (?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.setString(2, playerName);
            stmt.setString(3, command);
            stmt.setInt(4, success ? 1 : 0);
            stmt.setInt(5, dryRun ? 1 : 0);
            stmt.setLong(6, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Error logging command execution", e);
        }
    }

    /**
     * Log moderation action to database
     * @param playerUuid Player who triggered the message
     * @param playerName Player name
     * @param message Flagged message content
     * @param severity Severity level
     * @param action Action taken
     * @param reason Detection reason
     */
    public void logModeration(UUID playerUuid, String playerName, String message,
                             String severity, String action, String reason) {
        // reason is the only nullable text column here; a null message, severity or action breaks
        // a NOT NULL constraint, so no row is written and the error is logged.
        String sql = "INSERT INTO moderation_logs (player_uuid, player_name, message, severity, action, reason, timestamp) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.setString(2, playerName);
            stmt.setString(3, message);
            stmt.setString(4, severity);
            stmt.setString(5, action);
            stmt.setString(6, reason);
            stmt.setLong(7, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Error logging moderation action", e);
        }
    }

    // ========================================
    // Multi-Bot Support Methods
    // ========================================

    /**
     * Get a player's currently active bot
     */
    public String getPlayerActiveBot(UUID playerUuid) {
        // Returns "default" in three cases: no player row, a NULL active_bot, or a query error.
        try {
            String sql = "SELECT active_bot FROM players WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    String botName = rs.getString("active_bot");
                    return botName != null ? botName : "default";
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to get active bot for player: " + playerUuid, e);
        }
        return "default";
    }

    /**
     * Set a player's active bot
     */
    public void setPlayerActiveBot(UUID playerUuid, String botName) {
        try {
            // Creates the player row if needed so the UPDATE has something to change.
            ensurePlayer(playerUuid);
            String sql = "UPDATE players SET active_bot = ? WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                // A null botName stores NULL, which getPlayerActiveBot reads back as "default".
                stmt.setString(1, botName);
                stmt.setString(2, playerUuid.toString());
                stmt.executeUpdate();
            }
            logger.debug("Set active bot for " + playerUuid + " to: " + botName);
        } catch (SQLException e) {
            logger.error("Failed to set active bot for player: " + playerUuid, e);
        }
    }

    /**
     * Save conversation message with bot name
     */
    public void saveMessageForBot(UUID playerUuid, String botName, String role, String content) {
        // Unlike saveMessage, the bot name is written explicitly, so a null botName stores NULL
        // instead of the column default.
        try {
            String sql = "INSERT INTO conversations (player_uuid, bot_name, role, content, timestamp) VALUES (?, ?, ?, ?, ?)";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                stmt.setString(2, botName);
                stmt.setString(3, role);
                stmt.setString(4, content);
                stmt.setLong(5, System.currentTimeMillis());
                stmt.executeUpdate();
            }
            logger.debug("Saved " + role + " message for player " + playerUuid + " (bot: " + botName + ")");
        } catch (SQLException e) {
            logger.error("Failed to save conversation message for bot", e);
        }
    }

    /**
     * Get conversation history for a specific player and bot
     */
    public List<Conversation> getConversationHistoryForBot(UUID playerUuid, String botName, int limit) {
        List<Conversation> history = new ArrayList<>();
        try {
            // Rows whose bot_name is NULL match whatever bot name is passed in, while rows saved
            // by saveMessage carry 'default' and appear only for "default". With a null botName
            // the equality is never true in SQL, so only NULL-named rows come back. The newest
            // limit rows are taken and then reversed below.
            String sql = """
                SELECT id, player_uuid, role, content, timestamp
                FROM conversations
                WHERE player_uuid = ? AND (bot_name = ? OR bot_name IS NULL)
                ORDER BY timestamp DESC
                LIMIT ?
            """;
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                stmt.setString(2, botName);
                stmt.setInt(3, limit);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    history.add(new Conversation(
                        rs.getInt("id"),
                        UUID.fromString(rs.getString("player_uuid")),
                        rs.getString("role"),
                        rs.getString("content"),
                        rs.getLong("timestamp")
                    ));
                }
            }
            // After the reversal the list is oldest first, the same order getConversationHistory
            // returns.
            Collections.reverse(history); // Chronological order
            logger.debug("Retrieved " + history.size() + " messages for " + playerUuid + " (bot: " + botName + ")");
        } catch (SQLException e) {
            // On error the list holds whatever rows were read before the failure.
            logger.error("Failed to get conversation history for bot", e);
        }
        return history;
    }

    /**
     * Clear conversation history for a specific player and bot
     */
    public void clearConversationForBot(UUID playerUuid, String botName) {
        try {
            String sql;
            // A null botName clears every row of the player. The named branch matches bot_name
            // exactly, so rows with a NULL bot_name stay, even though getConversationHistoryForBot
            // shows them under every bot.
            if (botName == null) {
                // Clear all messages for this player (all bots)
                sql = "DELETE FROM conversations WHERE player_uuid = ?";
            } else {
                // Clear only messages for this specific bot
                sql = "DELETE FROM conversations WHERE player_uuid = ? AND bot_name = ?";
            }

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                // Only the filtered SQL has a second placeholder, so binding it in the other
                // branch would raise an SQLException.
                if (botName != null) {
                    stmt.setString(2, botName);
                }
                int deleted = stmt.executeUpdate();
                logger.info("Cleared " + deleted + " messages for " + playerUuid +
                          (botName != null ? " (bot: " + botName + ")" : " (all bots)"));
            }
        } catch (SQLException e) {
            logger.error("Failed to clear conversation for bot", e);
        }
    }

    // ============================================================================
    // KNOWLEDGE BASE (RAG) METHODS
    // ============================================================================

    /**
     * Create a new knowledge base
     */
    public void createKnowledgeBase(KnowledgeBase kb) {
        // A repeated id breaks the primary key; the error is logged and the caller gets no signal.
        String sql = "INSERT INTO knowledge_bases (id, name, description, collection, chunk_count, created_at, updated_at) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, kb.getId());
            stmt.setString(2, kb.getName());
            stmt.setString(3, kb.getDescription());
            stmt.setString(4, kb.getCollection());
            stmt.setInt(5, kb.getChunkCount());
            stmt.setLong(6, kb.getCreatedAt());
            stmt.setLong(7, kb.getUpdatedAt());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Failed to create knowledge base", e);
        }
    }

    /**
     * Get a knowledge base by ID
     */
    public KnowledgeBase getKnowledgeBase(String kbId) {
        // Null when the id is unknown or the query fails; the stored count and timestamps are
        // applied through setters after construction.
        String sql = "SELECT * FROM knowledge_bases WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, kbId);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                KnowledgeBase kb = new KnowledgeBase(
                    rs.getString("id"),
                    rs.getString("name"),
                    rs.getString("description"),
                    rs.getString("collection")
                );
                kb.setChunkCount(rs.getInt("chunk_count"));
                kb.setCreatedAt(rs.getLong("created_at"));
                kb.setUpdatedAt(rs.getLong("updated_at"));
                return kb;
            }
        } catch (SQLException e) {
            logger.error("Failed to get knowledge base", e);
        }
        return null;
    }

    /**
     * Get all knowledge bases
     */
    public List<KnowledgeBase> getAllKnowledgeBases() {
        List<KnowledgeBase> kbs = new ArrayList<>();
        // Newest knowledge base first, by created_at.
        String sql = "SELECT * FROM knowledge_bases ORDER BY created_at DESC";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                KnowledgeBase kb = new KnowledgeBase(
                    rs.getString("id"),
                    rs.getString("name"),
                    rs.getString("description"),
                    rs.getString("collection")
                );
                kb.setChunkCount(rs.getInt("chunk_count"));
                kb.setCreatedAt(rs.getLong("created_at"));
                kb.setUpdatedAt(rs.getLong("updated_at"));
                kbs.add(kb);
            }
        } catch (SQLException e) {
            logger.error("Failed to get all knowledge bases", e);
        }
        return kbs;
    }

    /**
     * Update a knowledge base
     */
    public void updateKnowledgeBase(KnowledgeBase kb) {
        // collection and created_at are never changed here, and updated_at is copied from the
        // object, so the caller sets it before calling. An unknown id updates nothing and raises
        // no error.
        String sql = "UPDATE knowledge_bases SET name = ?, description = ?, chunk_count = ?, updated_at = ? WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, kb.getName());
            stmt.setString(2, kb.getDescription());
            stmt.setInt(3, kb.getChunkCount());
            stmt.setLong(4, kb.getUpdatedAt());
            stmt.setString(5, kb.getId());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Failed to update knowledge base", e);
        }
    }

    /**
     * Delete a knowledge base
     */
    public void deleteKnowledgeBase(String kbId) {
        // Removes only the knowledge_bases row. Whether its document_chunks rows follow through ON
        // DELETE CASCADE depends on foreign-key enforcement, which nothing here turns on;
        // deleteDocumentChunksByKB removes them directly.
        String sql = "DELETE FROM knowledge_bases WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, kbId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Failed to delete knowledge base", e);
        }
    }

    /**
     * Create a document chunk
     */
    public void createDocumentChunk(DocumentChunk chunk) {
        // Only the preview text is stored, and the knowledge base's chunk_count is not changed
        // here.
        String sql = "INSERT INTO document_chunks (id, kb_id, source_file, chunk_index, content_preview, created_at) " +
                     "VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, chunk.getId());
            stmt.setString(2, chunk.getKbId());
            stmt.setString(3, chunk.getSourceFile());
            stmt.setInt(4, chunk.getChunkIndex());
            stmt.setString(5, chunk.getPreview());
            stmt.setLong(6, chunk.getCreatedAt());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Failed to create document chunk", e);
        }
    }

    /**
     * Get document chunks by knowledge base ID
     */
    public List<DocumentChunk> getDocumentChunksByKB(String kbId) {
        List<DocumentChunk> chunks = new ArrayList<>();
        // Sorting by file and then index keeps each file's chunks together and in order, for
        // example a.md 0, a.md 1, b.md 0.
        String sql = "SELECT * FROM document_chunks WHERE kb_id = ? ORDER BY source_file, chunk_index";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, kbId);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                DocumentChunk chunk = new DocumentChunk(
                    rs.getString("id"),
                    rs.getString("kb_id"),
                    rs.getString("source_file"),
                    rs.getInt("chunk_index"),
                    rs.getString("content_preview")
                );
                chunk.setCreatedAt(rs.getLong("created_at"));
                chunks.add(chunk);
            }
        } catch (SQLException e) {
            logger.error("Failed to get document chunks", e);
        }
        return chunks;
    }

    /**
     * Delete document chunks by knowledge base ID
     */
    public void deleteDocumentChunksByKB(String kbId) {
        // Deletes every chunk of the knowledge base; the chunk_count on its knowledge_bases row
        // stays as it was.
        String sql = "DELETE FROM document_chunks WHERE kb_id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, kbId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Failed to delete document chunks", e);
        }
    }
}
