/*
 * Handles the bots subcommand, which lets a player see and change which bot personality answers
 * them. A player must send it, and the server must hold the MAX tier and an enabled bot manager.
 * The first argument picks the list, switch, info or current handler. Each handler looks up the
 * player's active bot in the shared manager by UUID, and only the switch handler changes it. Tab
 * completion offers the subcommand words, then bot names for switch and info.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.core.PluginTier;
import com.zaldaren.features.max.BotPersonalityManager;
import com.zaldaren.features.max.models.BotPersonality;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command handler for /zaldaren bots
 * Manages bot personalities (MAX tier only)
 */
public class BotsCommand extends BaseCommand {

    /**
     * Read once in the constructor and may be null, so both execute and tabComplete check it for
     * null before any use.
     */
    private final BotPersonalityManager botManager;

    public BotsCommand(Zaldaren plugin) {
        super(plugin);
        this.botManager = plugin.getBotPersonalityManager();
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Check MAX tier
        if (!plugin.hasTier(PluginTier.MAX)) {
            // Every error path here returns true, so the command counts as handled and no usage
            // text follows the error.
            sendError(sender, "This feature requires a MAX tier license.");
            return true;
        }

        // The tier is checked before the manager. A server without MAX therefore gets the license
        // message even when the manager is null or disabled.
        if (botManager == null || !botManager.isEnabled()) {
            sendError(sender, "Multi-bot support is not enabled on this server.");
            return true;
        }

        // Players only
        if (!(sender instanceof Player)) {
            // The sender type is checked last, so the console sees the tier and enable errors
            // before this one.
            sendError(sender, "This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;

        // A bare "/zaldaren bots" shows the help list rather than defaulting to a subcommand.
        if (args.length == 0) {
            // The help lines are sent to the sender. The cast player is not needed here.
            sendHelp(sender);
            return true;
        }

        // Only the subcommand is lowercased, so "LIST" and "list" both match. Bot names in args[1]
        // keep the case the player typed.
        String subcommand = args[0].toLowerCase();

        // Each branch, including an unknown word, yields true, so this switch never asks for the
        // usage message.
        return switch (subcommand) {
            case "list" -> handleList(player);
            case "switch" -> handleSwitch(player, args);
            case "info" -> handleInfo(player, args);
            case "current" -> handleCurrent(player);
            default -> {
                sendError(sender, "Unknown subcommand. Use /zaldaren bots for help.");
                yield true;
            }
        };
    }

    private boolean handleList(Player player) {
        Component header = Component.text("Available Bot Personalities", NamedTextColor.GOLD, TextDecoration.BOLD);
        player.sendMessage(header);

        BotPersonality activeBotPersonality = botManager.getPlayerActiveBot(player.getUniqueId());
        // Bots are matched by name, not by object, so any bot whose name equals the active one is
        // marked active.
        String activeBot = activeBotPersonality.getName();

        for (BotPersonality bot : botManager.getAllBots()) {
            boolean isActive = bot.getName().equals(activeBot);
            // A bot named Helper with description "Friendly guide" shows as "  • Helper - Friendly
            // guide". The name is green when active and yellow otherwise.
            Component botLine = Component.text("  • ", NamedTextColor.GRAY)
                .append(Component.text(bot.getName(), isActive ? NamedTextColor.GREEN : NamedTextColor.YELLOW))
                .append(Component.text(" - " + bot.getDescription(), NamedTextColor.GRAY));

            if (isActive) {
                botLine = botLine.append(Component.text(" [ACTIVE]", NamedTextColor.GREEN, TextDecoration.BOLD));
            }

            player.sendMessage(botLine);
        }

        player.sendMessage(Component.text("Use /zaldaren bots switch <name> to change your bot", NamedTextColor.GRAY));
        return true;
    }

    private boolean handleSwitch(Player player, String[] args) {
        if (args.length < 2) {
            sendError(player, "Usage: /zaldaren bots switch <name>");
            return true;
        }

        String botName = args[1];
        // The lookup uses the raw text the player typed; any case matching is up to getBot.
        BotPersonality bot = botManager.getBot(botName);

        if (bot == null) {
            sendError(player, "Bot '" + botName + "' not found. Use /zaldaren bots list to see available bots.");
            return true;
        }

        BotPersonality currentBot = botManager.getPlayerActiveBot(player.getUniqueId());
        // This compares against the typed name. The "already using" message only appears when the
        // typed text equals the active bot's name exactly.
        if (currentBot.getName().equals(botName)) {
            sendError(player, "You are already using '" + botName + "'.");
            return true;
        }

        // The typed name is stored, not bot.getName(), so the manager receives the player's
        // spelling.
        botManager.setPlayerActiveBot(player.getUniqueId(), botName);
        sendSuccess(player, "Switched to bot personality: " + botName);
        player.sendMessage(Component.text("Your conversation history has been switched to this bot.", NamedTextColor.GRAY));

        return true;
    }

    private boolean handleInfo(Player player, String[] args) {
        String botName;

        // With no name given, the active bot's name is used, and it still goes through the getBot
        // lookup below like a typed name.
        if (args.length < 2) {
            // Show current bot info
            BotPersonality currentBot = botManager.getPlayerActiveBot(player.getUniqueId());
            botName = currentBot.getName();
        } else {
            botName = args[1];
        }

        BotPersonality bot = botManager.getBot(botName);

        if (bot == null) {
            sendError(player, "Bot '" + botName + "' not found.");
            return true;
        }

        // The active bot is fetched a second time, so the ACTIVE status line also shows when a
        // name is given that matches the active bot.
        boolean isActive = botManager.getPlayerActiveBot(player.getUniqueId()).getName().equals(botName);

        player.sendMessage(Component.text("Bot Info: " + bot.getName(), NamedTextColor.GOLD, TextDecoration.BOLD));
        player.sendMessage(Component.text("  Personality: ", NamedTextColor.GRAY).append(Component.text(bot.getPersonality(), NamedTextColor.YELLOW)));
        // Provider and model come from the bot's own ProviderManager and its primary provider, not
        // from the plugin-wide one.
        player.sendMessage(Component.text("  Provider: ", NamedTextColor.GRAY).append(Component.text(bot.getProviderManager().getPrimaryProvider().getProviderName(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("  Model: ", NamedTextColor.GRAY).append(Component.text(bot.getProviderManager().getPrimaryProvider().getDefaultModel(), NamedTextColor.YELLOW)));
        // A bot with a cooldown of 5 and a maximum of 10 prints "5s cooldown, 10/min max".
        player.sendMessage(Component.text("  Rate Limit: ", NamedTextColor.GRAY).append(Component.text(
                bot.getCooldownSeconds() + "s cooldown, " + bot.getMaxPerMinute() + "/min max",
                NamedTextColor.YELLOW)));

        if (isActive) {
            player.sendMessage(Component.text("  Status: ", NamedTextColor.GRAY).append(Component.text("ACTIVE", NamedTextColor.GREEN, TextDecoration.BOLD)));
        }

        return true;
    }

    private boolean handleCurrent(Player player) {
        BotPersonality currentBot = botManager.getPlayerActiveBot(player.getUniqueId());
        player.sendMessage(Component.text("Your active bot: ", NamedTextColor.GRAY)
            .append(Component.text(currentBot.getName(), NamedTextColor.GREEN, TextDecoration.BOLD)));
        player.sendMessage(Component.text("  " + currentBot.getDescription(), NamedTextColor.GRAY));
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text("Bot Personality Commands", NamedTextColor.GOLD, TextDecoration.BOLD));
        sender.sendMessage(Component.text("  /zaldaren bots list", NamedTextColor.YELLOW)
            .append(Component.text(" - List all available bots", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("  /zaldaren bots switch <name>", NamedTextColor.YELLOW)
            .append(Component.text(" - Switch to a different bot", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("  /zaldaren bots info [name]", NamedTextColor.YELLOW)
            .append(Component.text(" - Show bot details", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("  /zaldaren bots current", NamedTextColor.YELLOW)
            .append(Component.text(" - Show your active bot", NamedTextColor.GRAY)));
    }

    @Override
    public String getName() {
        return "bots";
    }

    @Override
    public String getDescription() {
        return "Manage bot personalities (MAX tier)";
    }

    @Override
    public String getUsage() {
        return "/zaldaren bots [list|switch|info|current]";
    }

    @Override
    public String getPermission() {
        return "zaldaren.bots";
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();

        // Only the manager's state is checked here. The tier and sender type are not, and an empty
        // list gives no suggestions.
        if (botManager == null || !botManager.isEnabled()) {
            return completions;
        }

        // A length of 1 means the subcommand word is being typed. A length of 2 means the bot name
        // is being typed, and any longer input gets no suggestions.
        if (args.length == 1) {
            completions.add("list");
            completions.add("switch");
            completions.add("info");
            completions.add("current");
        } else if (args.length == 2) {
            String subcommand = args[0].toLowerCase();
            // The word is lowercased the same way as in execute, so "Switch" still offers bot
            // names.
            if (subcommand.equals("switch") || subcommand.equals("info")) {
                completions.addAll(botManager.getBotNames());
            }
        }

        return completions;
    }
}
