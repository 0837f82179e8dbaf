/*
 * Clears the calling player's conversation history through the conversation manager and reports
 * how many messages were removed. Only players may use it, and a missing manager or an empty
 * history ends the command with a message before anything is cleared.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.memory.ConversationManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to clear player's conversation history.
 * zaldaren forget
 */
public class ForgetCommand extends BaseCommand {

    public ForgetCommand(Zaldaren plugin) {
        super(plugin);
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // History is keyed by player UUID, so console has nothing to clear.
        if (!(sender instanceof Player)) {
            sendError(sender, "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        ConversationManager manager = plugin.getConversationManager();

        if (manager == null) {
            sendError(sender, "Conversation manager not initialized! Check server logs.");
            return true;
        }

        // Check if player has any history to clear
        if (!manager.hasHistory(player.getUniqueId())) {
            sendMessage(sender, "§7You don't have any conversation history to clear.");
            return true;
        }

        // Clear the history
        int messagesCleared = manager.clearHistory(player.getUniqueId());

        // The reported count is the value returned by clearHistory, not a separate lookup.
        sendSuccess(sender, "Your conversation history has been cleared!");
        sendMessage(sender, "§7Cleared " + messagesCleared + " messages. The bot will no longer remember previous conversations.");
        return true;
    }

    @Override
    public String getName() {
        return "forget";
    }

    @Override
    public String getDescription() {
        return "Clear your conversation history";
    }

    @Override
    public String getUsage() {
        return "/zaldaren forget";
    }

    @Override
    public String getPermission() {
        return "zaldaren.forget";
    }
}
