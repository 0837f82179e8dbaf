/*
 * Lets a player view and flip their own preference for each EventType, gated by MEDIUM tier, a
 * player sender and the event_awareness.enabled master switch. The effective state combines two
 * layers: a global flag at event_awareness.events.<configKey> that defaults to false, and a
 * per-player Boolean stored through the database manager, where null means "follow the global
 * flag". Toggling reads the effective state, inverts it and writes an explicit preference, so
 * after the first toggle the stored value replaces the global default for that player. A global
 * flag set to false still blocks toggling and is shown as disabled in the list.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.core.PluginTier;
import com.zaldaren.events.EventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Event management commands.
 * zaldaren events list - Shows all event types and their status
 * zaldaren events toggle <event_type> - Toggle specific event
 * zaldaren events toggle all - Toggle all events
 */
public class EventsCommand extends BaseCommand {

    public EventsCommand(Zaldaren plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "events";
    }

    @Override
    public String getDescription() {
        return "Manage AI event response preferences";
    }

    @Override
    public String getUsage() {
        return "/zaldaren events <list|toggle> [event_type|all]";
    }

    @Override
    public String getPermission() {
        return "zaldaren.events";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Check tier
        if (!plugin.hasTier(PluginTier.MEDIUM)) {
            sendError(sender, "Event management requires Medium tier or higher!");
            sender.sendMessage("§eUpgrade at: https://plugin-store.example/upgrade");
            return true;
        }

        if (!(sender instanceof Player)) {
            sendError(sender, "This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;

        // Check if event awareness is enabled
        if (!plugin.getConfig().getBoolean("event_awareness.enabled", true)) {
            sendError(player, "Event awareness is currently disabled in the config.");
            return true;
        }

        if (args.length == 0) {
            sendUsage(player);
            return true;
        }

        // Lowercasing lets "LIST" or "Toggle" match; anything else, including a bare unknown word,
        // prints usage.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "list":
                handleList(player);
                break;
            case "toggle":
                handleToggle(player, args);
                break;
            default:
                sendUsage(player);
                break;
        }

        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();

        // The second level offers every EventType config key, which is exactly what fromConfigKey
        // resolves, plus "all".
        if (args.length == 1) {
            completions.add("list");
            completions.add("toggle");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            // Add all event types
            Arrays.stream(EventType.values())
                    .map(EventType::getConfigKey)
                    .forEach(completions::add);
            completions.add("all");
        }

        return completions;
    }

    /**
     * List all event types and their current status for the player
     */
    private void handleList(Player player) {
        sendMessage(player, "§6§lEvent Preferences");
        player.sendMessage("§7\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");

        // The global flag takes precedence over the player's setting. For example, global false
        // with a stored true prints DISABLED GLOBALLY, not ENABLED.
        for (EventType eventType : EventType.values()) {
            boolean globalEnabled = isEventEnabledGlobally(eventType);
            boolean playerEnabled = isEventEnabledForPlayer(player, eventType);

            String status;
            if (!globalEnabled) {
                status = "§8[DISABLED GLOBALLY]";
            } else if (playerEnabled) {
                status = "§a[ENABLED]";
            } else {
                status = "§c[DISABLED]";
            }

            player.sendMessage(String.format("§e%s §7- %s %s",
                    eventType.getDisplayName(),
                    eventType.getDescription(),
                    status));
        }

        player.sendMessage("§7\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        player.sendMessage("§7Use §e/zaldaren events toggle <event> §7to enable/disable");
        player.sendMessage("§7Use §e/zaldaren events toggle all §7to enable/disable all");
    }

    /**
     * Toggle specific event or all events
     */
    private void handleToggle(Player player, String[] args) {
        if (args.length < 2) {
            sendError(player, "Usage: /zaldaren events toggle <event_type|all>");
            return;
        }

        // The key is lowercased before lookup, so "ALL" also triggers toggle-all, and
        // fromConfigKey only ever sees lowercase text.
        String eventKey = args[1].toLowerCase();

        // Handle "all" toggle
        if (eventKey.equals("all")) {
            handleToggleAll(player);
            return;
        }

        // Find the event type
        EventType eventType = EventType.fromConfigKey(eventKey);
        if (eventType == null) {
            sendError(player, "Unknown event type: " + eventKey);
            player.sendMessage("§7Use §e/zaldaren events list §7to see all event types");
            return;
        }

        // Check if event is enabled globally
        if (!isEventEnabledGlobally(eventType)) {
            sendError(player, "This event is disabled globally in the config.");
            player.sendMessage("§7Contact a server administrator to enable it.");
            return;
        }

        // Toggle player preference
        boolean currentlyEnabled = isEventEnabledForPlayer(player, eventType);
        boolean newValue = !currentlyEnabled;

        setEventPreference(player, eventType, newValue);

        String status = newValue ? "§aenabled" : "§cdisabled";
        sendMessage(player, String.format("%s is now %s.", eventType.getDisplayName(), status));
    }

    /**
     * Toggle all events at once
     */
    private void handleToggleAll(Player player) {
        // Check if any events are currently enabled
        boolean anyEnabled = false;
        // This scan uses the effective per-player state for every type, including globally
        // disabled ones, where a stored true still counts as enabled.
        for (EventType eventType : EventType.values()) {
            if (isEventEnabledForPlayer(player, eventType)) {
                anyEnabled = true;
                break;
            }
        }

        // If any are enabled, disable all. Otherwise, enable all.
        boolean newValue = !anyEnabled;

        int toggledCount = 0;
        // Only globally enabled types are written and counted. For example, with five types of
        // which three are globally on, the message reads "All events (3)".
        for (EventType eventType : EventType.values()) {
            // Only toggle if globally enabled
            if (isEventEnabledGlobally(eventType)) {
                setEventPreference(player, eventType, newValue);
                toggledCount++;
            }
        }

        String status = newValue ? "§aenabled" : "§cdisabled";
        sendMessage(player, String.format("All events (%d) are now %s.", toggledCount, status));
    }

    /**
     * Check if an event is enabled globally in config
     */
    private boolean isEventEnabledGlobally(EventType eventType) {
        // A missing config key counts as disabled.
        return plugin.getConfig().getBoolean("event_awareness.events." + eventType.getConfigKey(), false);
    }

    /**
     * Check if an event is enabled for a specific player
     * Defaults to global setting if no player preference exists
     */
    private boolean isEventEnabledForPlayer(Player player, EventType eventType) {
        // Get player preference from database
        Boolean preference = plugin.getDatabaseManager().getEventPreference(
                player.getUniqueId(),
                eventType
        );

        // If no preference set, use global default
        if (preference == null) {
            // A null preference means the player has never toggled this event, so the global flag
            // decides.
            return isEventEnabledGlobally(eventType);
        }

        return preference;
    }

    /**
     * Set a player's preference for an event type
     */
    private void setEventPreference(Player player, EventType eventType, boolean enabled) {
        // This always stores an explicit boolean; nothing in this command clears a preference back
        // to null.
        plugin.getDatabaseManager().setEventPreference(
                player.getUniqueId(),
                eventType,
                enabled
        );
    }

    /**
     * Send usage information
     */
    private void sendUsage(Player player) {
        // Shown for a bare "events" or an unknown subcommand.
        sendMessage(player, "§6Event Management Commands:");
        player.sendMessage("§e/zaldaren events list §7- List all event types and their status");
        player.sendMessage("§e/zaldaren events toggle <event> §7- Toggle specific event");
        player.sendMessage("§e/zaldaren events toggle all §7- Toggle all events");
    }
}
