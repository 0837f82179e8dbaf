/*
 * Scans AI reply text for the first "[COMMAND]" line and, when commands.allow_ai_commands is true,
 * passes it through a chain of gates in a fixed order. The gates are a whitelist lookup by base
 * command name, that validator's pattern, an item blacklist for /give, a per-player one-minute
 * rate limit, the requester's permission, and finally the dry-run switch. Validators are built
 * once from the commands.whitelist list at construction, and getSystemPromptAddition describes
 * those same validators to the model. A live run is dispatched as the console, then logged to the
 * database, shown to online operators and optionally posted to Discord. The per-player timestamp
 * map is shared by the rate check, recordCommand and cleanup.
 */
package com.zaldaren.features.max;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.features.max.models.CommandExecutionResult;
import com.zaldaren.features.max.models.CommandValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

/**
 * AI Command Execution Engine for MAX tier.
 * Allows AI to safely execute whitelisted Minecraft commands.
 * Includes rate limiting, permission checks, and dry-run mode.
 */
public class AICommandExecutor {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;

    // Command pattern from AI responses
    private static final Pattern COMMAND_PATTERN = Pattern.compile("\\[COMMAND\\]\\s*(.+?)(?:\\n|$)", Pattern.CASE_INSENSITIVE);

    // Validators
    private final List<CommandValidator> validators;

    // Rate limiting: track commands per player
    private final Map<String, List<Long>> commandHistory;

    public AICommandExecutor(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.validators = new ArrayList<>();
        this.commandHistory = new ConcurrentHashMap<>();
        // loadValidators is private and called only here, so the whitelist is read once when this
        // executor is constructed.
        loadValidators();
    }

    /**
     * Load command validators from config
     */
    private void loadValidators() {
        validators.clear();

        // Without the key the validator list stays empty, so findValidator returns null for every
        // command and each request is rejected as not whitelisted.
        if (!plugin.getConfig().contains("commands.whitelist")) {
            logger.warn("No command whitelist configured - AI command execution disabled");
            return;
        }

        List<Map<?, ?>> whitelistConfig = plugin.getConfig().getMapList("commands.whitelist");
        for (Map<?, ?> entry : whitelistConfig) {
            try {
                String command = (String) entry.get("command");
                // A missing "enabled" means true. A non-Boolean value such as the text "yes"
                // throws ClassCastException, which is caught below and skips only this entry.
                boolean enabled = entry.containsKey("enabled") ? (Boolean) entry.get("enabled") : true;
                String validatorRegex = (String) entry.get("validator");
                String description = entry.containsKey("description") ? (String) entry.get("description") : "";
                List<String> blacklistItems = new ArrayList<>();

                if (entry.containsKey("blacklist_items")) {
                    // The list elements are not type-checked here. A non-string element would only
                    // fail later, when the blacklist loop reads it.
                    blacklistItems = (List<String>) entry.get("blacklist_items");
                }

                if (enabled) {
                    CommandValidator validator = new CommandValidator(command, validatorRegex, description, blacklistItems);
                    validators.add(validator);
                    logger.debug("Loaded command validator: " + command);
                }
            } catch (Exception e) {
                // One malformed entry is logged and skipped, and the rest of the list still loads.
                logger.error("Failed to load command validator from config", e);
            }
        }

        logger.info("Loaded " + validators.size() + " command validators");
    }

    /**
     * Process AI response for command execution requests.
     * If commands are found, validate and execute them.
     */
    public CommandExecutionResult execute(Player player, String aiResponse) {
        // Feature disabled?
        if (!plugin.getConfig().getBoolean("commands.allow_ai_commands", false)) {
            return CommandExecutionResult.disabled();
        }

        // Look for command patterns
        Matcher matcher = COMMAND_PATTERN.matcher(aiResponse);
        // Only the first match is used, and the case-insensitive flag also accepts "[command]".
        // For "Sure!\n[COMMAND] /give Steve diamond 5\nDone", group 1 captures "/give Steve
        // diamond 5", stopping lazily at the first newline or at the end of the text.
        if (!matcher.find()) {
            return CommandExecutionResult.noCommand();
        }

        String command = matcher.group(1).trim();
        logger.info("[AI Command] Detected command request: " + command + " (from " + player.getName() + ")");

        // Find matching validator
        CommandValidator validator = findValidator(command);
        // Rejection happens before any validation or rate accounting, so an unlisted command costs
        // the player nothing against the limit.
        if (validator == null) {
            logger.warn("[AI Command] REJECTED: Command not in whitelist: " + command);
            return CommandExecutionResult.rejected(command, "Command not in whitelist");
        }

        // Validate syntax
        if (!validator.validate(command)) {
            logger.warn("[AI Command] REJECTED: Failed validation: " + command);
            return CommandExecutionResult.rejected(command, "Failed validation pattern");
        }

        // Check for blacklisted items in /give commands
        if (command.startsWith("/give") && validator.hasBlacklistedItems()) {
            // This check runs only when the command starts with "/give" exactly, including case
            // and slash. It matches lowercase substrings, so a blacklisted "command_block" also
            // rejects "repeating_command_block".
            for (String blacklistedItem : validator.getBlacklistItems()) {
                if (command.toLowerCase().contains(blacklistedItem.toLowerCase())) {
                    logger.warn("[AI Command] REJECTED: Blacklisted item: " + blacklistedItem);
                    return CommandExecutionResult.rejected(command, "Blacklisted item: " + blacklistedItem);
                }
            }
        }

        // Rate limit check
        if (!rateLimitPassed(player)) {
            // The limit is read again only to put it in the player-facing message.
            int maxPerMinute = plugin.getConfig().getInt("commands.max_per_minute", 5);
            logger.warn("[AI Command] RATE LIMITED: " + player.getName());
            return CommandExecutionResult.rateLimited(command, "You can only execute " + maxPerMinute + " AI commands per minute");
        }

        // Permission check
        String requiredPermission = plugin.getConfig().getString("commands.require_permission", "zaldaren.admin");
        // This checks the player who triggered the AI reply, not the console that will run the
        // command. The permission node defaults to "zaldaren.admin".
        if (!player.hasPermission(requiredPermission)) {
            logger.warn("[AI Command] REJECTED: No permission (" + requiredPermission + "): " + player.getName());
            return CommandExecutionResult.noPermission(command);
        }

        // Dry run check
        boolean dryRun = plugin.getConfig().getBoolean("commands.dry_run", true);
        // Dry run defaults to true, so nothing is dispatched unless the config sets it to false.
        // The database row and webhook are still written, with success and dryRun both true, and
        // recordCommand is never reached, so dry runs do not count toward the rate limit.
        if (dryRun) {
            logger.info("[AI Command] [DRY RUN] Would execute: " + command);
            notifyAdmins(player, command, true);
            plugin.getDatabaseManager().logCommand(player.getUniqueId(), player.getName(), command, true, true);

            // Send Discord webhook alert
            DiscordWebhookSender webhookSender = plugin.getDiscordWebhookSender();
            if (webhookSender != null && webhookSender.isEnabled()) {
                webhookSender.sendCommandAlert(player.getName(), command, true, true);
            }

            return CommandExecutionResult.dryRun(command);
        }

        // Execute the command
        logger.warn("[AI Command] EXECUTING: " + command + " (requested by " + player.getName() + ")");
        boolean success = false;

        try {
            // The console sender runs the command with full server rights. The leading slash is
            // removed because dispatchCommand expects the bare command line. An exception leaves
            // success false, just as a false return does.
            success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.startsWith("/") ? command.substring(1) : command);
        } catch (Exception e) {
            logger.error("[AI Command] Execution failed: " + command, e);
        }

        // Log to database
        plugin.getDatabaseManager().logCommand(player.getUniqueId(), player.getName(), command, success, false);

        // Notify admins
        notifyAdmins(player, command, false);

        // Send Discord webhook alert
        DiscordWebhookSender webhookSender = plugin.getDiscordWebhookSender();
        if (webhookSender != null && webhookSender.isEnabled()) {
            webhookSender.sendCommandAlert(player.getName(), command, success, false);
        }

        // Track for rate limiting
        recordCommand(player);

        // The timestamp is recorded above only on this live path, after dispatch, whether dispatch
        // succeeded or failed.
        return success ? CommandExecutionResult.success(command) : CommandExecutionResult.failed(command, "Command execution returned false");
    }

    /**
     * Find a validator that matches this command
     */
    private CommandValidator findValidator(String command) {
        // Extract base command (e.g., "give" from "/give Steve diamond"); whitelist names have no slash
        String commandName = command.split(" ")[0].replaceFirst("^/", "");

        // The first validator in config order whose name matches while ignoring case wins, so
        // "/GIVE Steve diamond" reduces to "GIVE" and matches "give". A later duplicate entry is
        // never reached.
        for (CommandValidator validator : validators) {
            if (commandName.equalsIgnoreCase(validator.getCommand())) {
                return validator;
            }
        }

        return null;
    }

    /**
     * Check if player has exceeded rate limit
     */
    private boolean rateLimitPassed(Player player) {
        int maxPerMinute = plugin.getConfig().getInt("commands.max_per_minute", 5);
        // A limit of zero or below turns rate limiting off entirely.
        if (maxPerMinute <= 0) {
            return true; // No limit
        }

        long now = System.currentTimeMillis();
        long oneMinuteAgo = now - 60_000;

        // Each player's history is keyed by UUID string, so it survives name changes and
        // reconnects.
        List<Long> history = commandHistory.computeIfAbsent(player.getUniqueId().toString(), k -> new ArrayList<>());

        // Remove old entries
        history.removeIf(time -> time < oneMinuteAgo);

        // This is a sliding window. With a limit of 5 and five stamps in the last 60000 ms, the
        // size is 5, which is not less than 5, so the request is blocked. Stamps older than a
        // minute are pruned first, so this check also trims the list.
        return history.size() < maxPerMinute;
    }

    /**
     * Record a command execution for rate limiting
     */
    private void recordCommand(Player player) {
        long now = System.currentTimeMillis();
        List<Long> history = commandHistory.computeIfAbsent(player.getUniqueId().toString(), k -> new ArrayList<>());
        // Stamps are appended in time order, and only rateLimitPassed and cleanup remove them.
        history.add(now);
    }

    /**
     * Notify online admins (operators) when a command is executed
     */
    private void notifyAdmins(Player player, String command, boolean dryRun) {
        // Notifications are on unless commands.notify_admins is set to false.
        if (!plugin.getConfig().getBoolean("commands.notify_admins", true)) {
            return;
        }

        String prefix = dryRun ? "[DRY RUN] " : "[LIVE] ";
        String message = ChatColor.GOLD + "[Zaldaren AI Command] " + prefix + ChatColor.WHITE + player.getName() +
                ChatColor.GRAY + " → " + ChatColor.YELLOW + command;

        // Only operators receive the message. Players who merely hold the permission node do not.
        Bukkit.getOnlinePlayers().stream()
                .filter(ServerOperator::isOp)
                .forEach(op -> op.sendMessage(message));
    }

    /**
     * Get system prompt addition for whitelisted commands
     */
    public String getSystemPromptAddition() {
        // An empty string lets the caller append this result to a prompt unconditionally when the
        // feature is off or no validators loaded.
        if (!plugin.getConfig().getBoolean("commands.allow_ai_commands", false)) {
            return "";
        }

        if (validators.isEmpty()) {
            return "";
        }

        StringBuilder prompt = new StringBuilder();
        prompt.append("\n\nIMPORTANT: You have the ability to execute certain Minecraft commands.\n\n");
        prompt.append("Available commands:\n");

        // Each loaded validator is listed by name, with its description appended only when one was
        // configured.
        for (CommandValidator validator : validators) {
            prompt.append("- ").append(validator.getCommand());
            if (!validator.getDescription().isEmpty()) {
                prompt.append(" - ").append(validator.getDescription());
            }
            prompt.append("\n");
        }

        prompt.append("\nTo execute a command, respond with:\n");
        // This example uses the same "[COMMAND]" prefix that COMMAND_PATTERN looks for in replies.
        prompt.append("[COMMAND] /give Steve diamond 5\n\n");
        prompt.append("RULES:\n");
        prompt.append("- Only use commands when explicitly requested by the player\n");
        prompt.append("- Validate player names (must exist on server)\n");
        prompt.append("- /give limited to 1-64 items\n");
        // These rules are fixed text and do not read each validator's configured blacklist.
        prompt.append("- Never give banned items: bedrock, command_block, barrier, structure_block\n");
        prompt.append("- Explain what you're doing before executing\n");

        return prompt.toString();
    }

    /**
     * Clean up old command history
     */
    public void cleanup() {
        // Drops stamps older than a minute and then removes players with none left, which keeps
        // the map from growing with every player seen. Nothing in this class calls it, so it must
        // be invoked from outside.
        long oneMinuteAgo = System.currentTimeMillis() - 60_000;
        commandHistory.entrySet().removeIf(entry -> {
            entry.getValue().removeIf(time -> time < oneMinuteAgo);
            return entry.getValue().isEmpty();
        });
    }
}
