package com.zaldaren.commands;

import com.zaldaren.Zaldaren;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Abstract base class for all plugin commands.
 * All commands must extend this class.
 */
public abstract class BaseCommand {

    /**
     * Shared by subclasses for config access, logging and messaging.
     */
    protected final Zaldaren plugin;

    /**
     * Constructs a new BaseCommand.
     *
     * @param plugin The plugin instance
     */
    public BaseCommand(Zaldaren plugin) {
        this.plugin = plugin;
    }

    /**
     * Executes the command.
     *
     * @param sender The command sender
     * @param args   Command arguments
     * @return true if successful
     */
    public abstract boolean execute(CommandSender sender, String[] args);

    /**
     * Gets the command name.
     *
     * @return Command name (without slash)
     */
    public abstract String getName();

    /**
     * Gets the command description.
     *
     * @return Description for help listing
     */
    public abstract String getDescription();

    /**
     * Gets the command usage.
     *
     * @return Usage string
     */
    public abstract String getUsage();

    /**
     * Gets the required permission.
     *
     * @return Permission string
     */
    public abstract String getPermission();

    /**
     * Gets tab completions for the command.
     *
     * @param sender The command sender
     * @param args   Current arguments
     * @return List of possible completions
     */
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // By default there are no suggestions; a new mutable list is returned on each call.
        return new ArrayList<>();
    }

    /**
     * Checks if the sender has permission to use this command.
     *
     * @param sender The command sender
     * @return true if allowed
     */
    public boolean hasPermission(CommandSender sender) {
        String permission = getPermission();
        // A null permission means any sender may use the command.
        return permission == null || sender.hasPermission(permission);
    }

    /**
     * Gets the formatted prefix for messages.
     *
     * @return Formatted prefix string
     */
    protected String getPrefix() {
        return plugin.getConfigManager().getPrefix();
    }

    /**
     * Sends a formatted message to the sender.
     *
     * @param sender  The recipient
     * @param message The message
     */
    protected void sendMessage(CommandSender sender, String message) {
        // §f, §c and §a are Minecraft colour codes for white, red and green. The space keeps the
        // prefix apart from the text.
        sender.sendMessage(getPrefix() + " §f" + message);
    }

    /**
     * Sends an error message to the sender.
     *
     * @param sender  The recipient
     * @param message The error message
     */
    protected void sendError(CommandSender sender, String message) {
        sender.sendMessage(getPrefix() + " §c" + message);
    }

    /**
     * Sends a success message to the sender.
     *
     * @param sender  The recipient
     * @param message The success message
     */
    protected void sendSuccess(CommandSender sender, String message) {
        sender.sendMessage(getPrefix() + " §a" + message);
    }

    /**
     * Broadcasts a message to all players.
     *
     * @param message The message to broadcast
     */
    protected void broadcast(String message) {
        // Formatted the same way as sendMessage, in white.
        String formatted = getPrefix() + " §f" + message;
        Bukkit.broadcastMessage(formatted);
        // The console log is tagged with the bot name instead of the prefix and carries no colour
        // code.
        plugin.getLogger().info("[" + plugin.getConfigManager().getBotName() + "] " + message);
    }
}
