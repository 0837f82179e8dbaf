/*
 * Reloads the plugin on request and reports the outcome to whoever ran the command. After
 * plugin.reload() it reports the active tier's display name and whether an AI provider exists; a
 * null provider is shown as a warning rather than a failure. Any exception from the reload is
 * caught, shown to the sender as an error and logged with its stack trace. Every path returns
 * true.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;

import org.bukkit.command.CommandSender;

/**
 * Handles the /zaldaren reload command to reload configuration.
 */
public class ReloadCommand extends BaseCommand {

    public ReloadCommand(Zaldaren plugin) {
        super(plugin);
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        sendMessage(sender, "Reloading Zaldaren configuration...");

        try {
            plugin.reload();
            sendSuccess(sender, "Configuration reloaded successfully!");
            sendMessage(sender, "§7Active tier: §f" + plugin.getActiveTier().getDisplayName());

            // A null provider here means the reload itself did not throw but no provider was built
            // from the new settings, so the sender is told to check the logs.
            if (plugin.getAIProvider() == null) {
                sendError(sender, "Warning: AI provider failed to initialize! Check server logs.");
            } else {
                sendSuccess(sender, "AI provider: " + plugin.getAIProvider().getProviderName());
            }
        } catch (Exception e) {
            sendError(sender, "Failed to reload configuration!");
            // The sender only sees a short message; the exception detail goes to the plugin
            // logger.
            plugin.getZaldarenLogger().error("Reload failed", e);
        }

        return true;
    }

    @Override
    public String getName() {
        return "reload";
    }

    @Override
    public String getDescription() {
        return "Reload the plugin configuration";
    }

    @Override
    public String getUsage() {
        return "/zaldaren reload";
    }

    @Override
    public String getPermission() {
        return "zaldaren.reload";
    }
}
