/*
 * Prints a framed help menu showing the active tier and, for each subcommand of the main command
 * that the sender has permission for, its usage and description.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.commands.ZaldarenCommand;

import org.bukkit.command.CommandSender;

/**
 * Help command - shows plugin information
 */
public class HelpCommand extends BaseCommand {
    
    /**
     * Source of the subcommand list walked on every execute call.
     */
    private final ZaldarenCommand mainCommand;
    
    public HelpCommand(Zaldaren plugin, ZaldarenCommand mainCommand) {
        super(plugin);
        this.mainCommand = mainCommand;
    }
    
    @Override
    public boolean execute(CommandSender sender, String[] args) {
        sendMessage(sender, "§7========================================");
        sendMessage(sender, "§b§lZaldaren AI Chatbot");
        sendMessage(sender, "§7Tier: §f" + plugin.getActiveTier().getDisplayName());
        sendMessage(sender, "§7========================================");
        sendMessage(sender, "");
        sendMessage(sender, "§7Available Commands:");
        
        // Only the permission is checked, not the tier, so e.g. group is listed for anyone holding
        // zaldaren.group even below Medium tier, where running it only shows the upgrade message.
        for (BaseCommand subcommand : mainCommand.getSubcommands()) {
            if (subcommand.hasPermission(sender)) {
                sendMessage(sender, "§b" + subcommand.getUsage());
                sendMessage(sender, "  §7" + subcommand.getDescription());
            }
        }
        
        sendMessage(sender, "");
        sendMessage(sender, "§7========================================");
        
        return true;
    }
    
    @Override
    public String getName() {
        return "help";
    }
    
    @Override
    public String getDescription() {
        return "Show this help menu";
    }
    
    @Override
    public String getUsage() {
        return "/zaldaren help";
    }
    
    @Override
    public String getPermission() {
        // Uses the base permission rather than a command-specific one, so any sender who can use
        // the plugin can open help.
        return "zaldaren.use";
    }
}
