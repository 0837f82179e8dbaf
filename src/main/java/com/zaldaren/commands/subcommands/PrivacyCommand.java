/*
 * Implements the privacy subcommand, through which a player views and controls the data kept about
 * them. execute turns away senders that are not players and shows an information page when no
 * argument is given. Otherwise it dispatches on the lowercased first argument to paged viewing, an
 * opt-out toggle or deletion of conversation history, and sends an error plus usage for anything
 * else. The handlers read and change state through the plugin's ConversationManager, and viewing
 * also loads the full history from the DatabaseManager. Every handler returns true, so all
 * feedback goes out as messages.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.memory.ConversationManager;
import com.zaldaren.memory.models.Conversation;
import com.zaldaren.memory.models.PlayerData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to manage privacy settings: view data, opt-out, delete data
 * GDPR compliant data management for conversation history
 */
public class PrivacyCommand extends BaseCommand {
    
    public PrivacyCommand(Zaldaren plugin) {
        super(plugin);
    }
    
    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Only players can use this command
        if (!(sender instanceof Player)) {
            sendError(sender, "This command can only be used by players!");
            return true;
        }
        
        // The instanceof check above guarantees this cast succeeds, because the console and other
        // senders that are not players never get this far.
        Player player = (Player) sender;
        
        if (args.length == 0) {
            // Show privacy info and available subcommands
            return showPrivacyInfo(player);
        }
        
        String subcommand = args[0].toLowerCase();
        
        switch (subcommand) {
            case "view":
                // Parse optional page number
                int page = 1;
                // The page is optional and defaults to 1. Only text that is not a number is
                // rejected here; numbers such as 0 or -5 pass through and are clamped inside
                // viewData.
                if (args.length > 1) {
                    try {
                        page = Integer.parseInt(args[1]);
                    } catch (NumberFormatException e) {
                        sendError(sender, "Invalid page number: " + args[1]);
                        return true;
                    }
                }
                return viewData(player, page);
                
            // Both spellings fall through to the same toggle.
            case "opt-out":
            case "optout":
                return toggleOptOut(player);
                
            // Deletion happens at once, with no confirmation step and no further arguments.
            case "delete":
                return deleteData(player);
                
            default:
                // The unknown argument is echoed in its original case, and showUsage's true
                // becomes execute's result.
                sendError(sender, "Unknown subcommand: " + args[0]);
                return showUsage(sender);
        }
    }
    
    /**
     * Shows privacy information and data collection details
     */
    private boolean showPrivacyInfo(Player player) {
        // The opt-out status and message count are read from the manager on every call, so the
        // page shows any earlier opt-out or deletion.
        ConversationManager conversationManager = plugin.getConversationManager();
        UUID playerUuid = player.getUniqueId();
        
        sendMessage(player, "§7========================================");
        sendMessage(player, "§b§lZaldaren Privacy Information");
        sendMessage(player, "§7========================================");
        sendMessage(player, "");
        sendMessage(player, "§7Data Collection:");
        sendMessage(player, "  §f• Conversation history (stored locally on this server)");
        sendMessage(player, "  §f• Player UUID and username");
        sendMessage(player, "  §f• First seen and last seen timestamps");
        sendMessage(player, "");
        sendMessage(player, "§7Your Current Status:");
        
        if (conversationManager.isOptedOut(playerUuid)) {
            sendMessage(player, "  §e• You are OPTED OUT");
            sendMessage(player, "  §7  (AI chat is disabled for you)");
        } else {
            sendMessage(player, "  §a• You are opted in");
            sendMessage(player, "  §7  (AI chat is enabled)");
        }
        
        int messageCount = conversationManager.getMessageCount(playerUuid);
        sendMessage(player, "  §f• Messages stored: §b" + messageCount);
        sendMessage(player, "");
        sendMessage(player, "§7Your Rights (GDPR Compliant):");
        sendMessage(player, "  §f• View your data: §b/zaldaren privacy view");
        sendMessage(player, "  §f• Delete your data: §b/zaldaren privacy delete");
        sendMessage(player, "  §f• Opt-out of AI chat: §b/zaldaren privacy opt-out");
        sendMessage(player, "");
        sendMessage(player, "§7Data Storage & Security:");
        sendMessage(player, "  §f• All data stored locally on this server");
        sendMessage(player, "  §f• Never shared with third parties");
        // The provider name is read from the config manager twice, once for the label and once for
        // the sentence about where messages are sent.
        sendMessage(player, "  §f• AI provider: §b" + plugin.getConfigManager().getApiProvider());
        sendMessage(player, "  §7  (Your messages are sent to " + 
            plugin.getConfigManager().getApiProvider() + " for AI processing)");
        sendMessage(player, "");
        
        // Show telemetry information
        showTelemetryInfo(player);
        
        sendMessage(player, "");
        sendMessage(player, "§7========================================");
        
        return true;
    }
    
    /**
     * Shows information about telemetry data collection
     */
    private void showTelemetryInfo(Player player) {
        // Two settings give three outcomes. With telemetry off, the developer flag is never shown.
        // With telemetry on and send_to_developer true, the page lists what may and may not be
        // sent. With telemetry on and the flag false, it says data stays local.
        boolean telemetryEnabled = plugin.getConfigManager().isTelemetryEnabled();
        // Read straight from config, with false when the key is absent.
        boolean sendToDev = plugin.getConfig().getBoolean("telemetry.send_to_developer", false);
        
        sendMessage(player, "§7Telemetry Settings:");
        
        if (telemetryEnabled) {
            sendMessage(player, "  §e• Telemetry is ENABLED on this server");
            if (sendToDev) {
                sendMessage(player, "  §e• Data is sent to developer (server admin opted in)");
                sendMessage(player, "");
                sendMessage(player, "  §7What may be sent:");
                sendMessage(player, "    §f• Anonymous usage statistics");
                sendMessage(player, "    §f• Error reports (crash logs)");
                sendMessage(player, "");
                sendMessage(player, "  §7What is NEVER sent:");
                sendMessage(player, "    §a• API keys or secrets");
                sendMessage(player, "    §a• Player passwords or sensitive data");
                sendMessage(player, "    §a• Your personal information");
            } else {
                sendMessage(player, "  §a• Data is kept locally only (not sent to developer)");
                sendMessage(player, "  §7  Server admin can enable sending in config.yml");
            }
        } else {
            sendMessage(player, "  §a• Telemetry is DISABLED on this server");
            sendMessage(player, "  §7  No usage data is collected");
        }
    }
    
    /**
     * Shows all stored data for the player
     */
    private boolean viewData(Player player, int page) {
        ConversationManager conversationManager = plugin.getConversationManager();
        UUID playerUuid = player.getUniqueId();
        
        sendMessage(player, "§7========================================");
        sendMessage(player, "§b§lYour Stored Data");
        sendMessage(player, "§7========================================");
        sendMessage(player, "");
        
        // Get player data
        PlayerData playerData = conversationManager.getPlayerData(playerUuid, player.getName());
        
        // Without a player record, the method returns after the header, before any history is
        // read.
        if (playerData == null) {
            sendMessage(player, "§7No data found for your account.");
            return true;
        }
        
        // Show player info
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        // A single formatter in yyyy-MM-dd HH:mm:ss form, in the server's default time zone, is
        // created per call and used for the player record and every message line below.
        sendMessage(player, "§7Player Information:");
        sendMessage(player, "  §f• UUID: §b" + playerData.getUuid());
        sendMessage(player, "  §f• Username: §b" + playerData.getUsername());
        sendMessage(player, "  §f• First seen: §b" + dateFormat.format(new Date(playerData.getFirstSeen())));
        sendMessage(player, "  §f• Last seen: §b" + dateFormat.format(new Date(playerData.getLastSeen())));
        sendMessage(player, "  §f• Opted out: §b" + (playerData.isOptedOut() ? "Yes" : "No"));
        sendMessage(player, "");
        
        // Show conversation history
        int messageCount = conversationManager.getMessageCount(playerUuid);
        
        sendMessage(player, "§7Conversation History:");
        sendMessage(player, "  §f• Total messages: §b" + messageCount);
        
        // With no stored messages the whole history and navigation block is skipped, so the page
        // argument is never clamped or used in that case.
        if (messageCount > 0) {
            // Pagination settings
            int messagesPerPage = 10;
            // Ten messages per page, rounded up, so 25 messages give ceil(2.5) = 3 pages. The
            // requested page is then clamped into the range 1 to totalPages: view 0 shows page 1,
            // and view 9 with 3 pages shows page 3.
            int totalPages = (int) Math.ceil((double) messageCount / messagesPerPage);
            
            // Validate page number
            if (page < 1) {
                page = 1;
            } else if (page > totalPages) {
                page = totalPages;
            }
            
            // Calculate offset for this page
            int offset = (page - 1) * messagesPerPage;
            
            // The offset counts messages skipped from the end of the list, so page 2 skips 10.
            sendMessage(player, "  §f• Page §b" + page + "§f/§b" + totalPages + 
                " §7(showing " + messagesPerPage + " per page)");
            sendMessage(player, "");
            
            // Get all messages and slice for current page
            List<Conversation> allMessages = plugin.getDatabaseManager()
                .getConversationHistory(playerUuid, messageCount);
            
            // Calculate which messages to show (page 1 holds the newest)
            int startIndex = Math.max(0, allMessages.size() - offset - messagesPerPage);
            // The full history, up to messageCount entries, is loaded and each page is cut from
            // its end, so page 1 is the last ten entries. With 25 messages, page 2 covers indexes
            // 5 to 14, because start is 25-10-10 = 5 and end is 25-10 = 15. On page 3 the start
            // would be -5, so it is clamped to 0, leaving indexes 0 to 4. The max(0, ...) calls
            // also cover a list shorter than messageCount.
            int endIndex = Math.max(0, allMessages.size() - offset);
            
            // An empty slice prints no message lines, but the navigation below is still shown.
            if (startIndex < endIndex) {
                List<Conversation> pageMessages = allMessages.subList(startIndex, endIndex);
                
                // Display messages in stored order
                for (int i = 0; i < pageMessages.size(); i++) {
                    Conversation msg = pageMessages.get(i);
                    // Any role other than user is labelled Bot and shown in the second colour.
                    String roleColor = msg.getRole().equals("user") ? "§a" : "§b";
                    String roleLabel = msg.getRole().equals("user") ? "You" : "Bot";
                    String timestamp = dateFormat.format(new Date(msg.getTimestamp()));
                    String preview = msg.getContent();
                    
                    // Truncate long messages
                    if (preview.length() > 60) {
                        // Keeps previews to 60 characters: longer content is cut to its first 57
                        // characters plus three dots.
                        preview = preview.substring(0, 57) + "...";
                    }
                    
                    // Numbers count up from offset + 1 within the page, so with 25 messages page 2
                    // shows 11 to 20 for list indexes 5 to 14.
                    sendMessage(player, "  §7" + (offset + i + 1) + ". " + roleColor + "[" + roleLabel + "] §7" + timestamp);
                    sendMessage(player, "     §f\"" + preview + "\"");
                }
            }
            
            sendMessage(player, "");
            
            // Show pagination controls
            if (totalPages > 1) {
                // Navigation appears only with more than one page. Previous and Next are greyed on
                // the first and last page, and each command hint is printed only when that page
                // exists.
                StringBuilder nav = new StringBuilder("  ");
                
                if (page > 1) {
                    nav.append("§b[<] Previous §7| ");
                } else {
                    nav.append("§8[<] Previous §7| ");
                }
                
                nav.append("§fPage §b").append(page).append("§f/§b").append(totalPages);
                
                if (page < totalPages) {
                    nav.append(" §7| §bNext [>]");
                } else {
                    nav.append(" §7| §8Next [>]");
                }
                
                sendMessage(player, nav.toString());
                
                // Show navigation commands
                if (page > 1) {
                    sendMessage(player, "  §7Previous: §b/zaldaren privacy view " + (page - 1));
                }
                if (page < totalPages) {
                    sendMessage(player, "  §7Next: §b/zaldaren privacy view " + (page + 1));
                }
            }
        }
        
        sendMessage(player, "");
        sendMessage(player, "§7To delete all your data: §b/zaldaren privacy delete");
        sendMessage(player, "§7========================================");
        
        return true;
    }
    
    /**
     * Toggles opt-out status for the player
     */
    private boolean toggleOptOut(Player player) {
        ConversationManager conversationManager = plugin.getConversationManager();
        UUID playerUuid = player.getUniqueId();
        
        // Get current status
        boolean currentStatus = conversationManager.isOptedOut(playerUuid);
        // The new value is the negation of the stored one and is written before any reply, so the
        // messages describe the state just set.
        boolean newStatus = !currentStatus;
        
        // Update opt-out status
        conversationManager.setOptOut(playerUuid, newStatus);
        
        sendMessage(player, "§7========================================");
        
        if (newStatus) {
            sendSuccess(player, "You have OPTED OUT of AI chat");
            sendMessage(player, "§7• You can no longer use /zaldaren chat");
            sendMessage(player, "§7• Your existing data is still stored");
            sendMessage(player, "§7• Use §b/zaldaren privacy delete §7to remove your data");
            sendMessage(player, "§7• Use §b/zaldaren privacy opt-out §7again to opt back in");
        } else {
            sendSuccess(player, "You have OPTED IN to AI chat");
            sendMessage(player, "§7• You can now use /zaldaren chat");
            sendMessage(player, "§7• Use §b/zaldaren privacy opt-out §7to opt out again");
        }
        
        sendMessage(player, "§7========================================");
        
        return true;
    }
    
    /**
     * Deletes all conversation data for the player
     */
    private boolean deleteData(Player player) {
        ConversationManager conversationManager = plugin.getConversationManager();
        UUID playerUuid = player.getUniqueId();
        
        // Get message count before deletion
        int messageCount = conversationManager.getMessageCount(playerUuid);
        
        // The count is taken before clearing so the confirmation can say how many messages were
        // removed. A count of zero returns before clearHistory is ever called.
        if (messageCount == 0) {
            sendMessage(player, "§7You don't have any data to delete.");
            return true;
        }
        
        // Delete all conversation history
        conversationManager.clearHistory(playerUuid);
        
        // Only clearHistory is called, so the player record is not touched here, which matches the
        // note sent below.
        sendMessage(player, "§7========================================");
        sendSuccess(player, "All your data has been deleted!");
        sendMessage(player, "§7• Deleted " + messageCount + " conversation messages");
        sendMessage(player, "§7• Your player record still exists (UUID, username)");
        sendMessage(player, "§7• You can still use /zaldaren chat");
        sendMessage(player, "§7• Use §b/zaldaren privacy opt-out §7to prevent future data collection");
        sendMessage(player, "§7========================================");
        
        return true;
    }
    
    /**
     * Shows command usage
     */
    private boolean showUsage(CommandSender sender) {
        sendMessage(sender, "§7========================================");
        sendMessage(sender, "§b§lZaldaren Privacy Commands");
        sendMessage(sender, "§7========================================");
        sendMessage(sender, "");
        sendMessage(sender, "§b/zaldaren privacy §7- Show privacy information");
        sendMessage(sender, "§b/zaldaren privacy view [page] §7- View your stored data");
        sendMessage(sender, "§b/zaldaren privacy opt-out §7- Toggle opt-out status");
        sendMessage(sender, "§b/zaldaren privacy delete §7- Delete all your data");
        sendMessage(sender, "");
        sendMessage(sender, "§7========================================");
        
        return true;
    }
    
    @Override
    public String getName() {
        return "privacy";
    }
    
    @Override
    public String getDescription() {
        return "Manage your privacy and data (view, opt-out, delete)";
    }
    
    @Override
    public String getUsage() {
        // Lists the same choices execute accepts: no argument, view with an optional page,
        // opt-out, or delete. The optout spelling is also accepted but not listed.
        return "/zaldaren privacy [view [page]|opt-out|delete]";
    }
    
    @Override
    public String getPermission() {
        return "zaldaren.privacy";
    }
}
