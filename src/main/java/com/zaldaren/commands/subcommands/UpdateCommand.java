/*
 * Handles the update subcommand by sending its first argument to a check, info or download
 * handler, and lists those three when no argument is given. Check and download go through the
 * plugin's update checker asynchronously and reply from a callback once the work finishes. Info
 * and download do not query anything themselves; they read the checker's stored latest update.
 * Info and download therefore report nothing useful until a check has stored a result. Every path
 * starts by refusing to run if the plugin has no update checker, so the handlers can call
 * getUpdateChecker() without a null check.
 */
package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.updater.UpdateResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Handles the /zaldaren update command for update management.
 */
public class UpdateCommand extends BaseCommand {

    public UpdateCommand(Zaldaren plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "update";
    }

    @Override
    public String getDescription() {
        return "Check for plugin updates";
    }

    @Override
    public String getUsage() {
        return "/zaldaren update <check|info|download>";
    }

    @Override
    public String getPermission() {
        return "zaldaren.admin";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Guards all the handlers below, which dereference getUpdateChecker() directly.
        if (plugin.getUpdateChecker() == null) {
            sendError(sender, "Update checker is not enabled");
            return true;
        }

        if (args.length == 0) {
            sendMessage(sender, "§eUpdate Commands:");
            sender.sendMessage("§7/zaldaren update check §f- Check for updates");
            sender.sendMessage("§7/zaldaren update info §f- Show update information");
            sender.sendMessage("§7/zaldaren update download §f- Download latest update");
            return true;
        }

        // Lowercasing makes "CHECK" and "Check" reach the same case; the error message shows the
        // lowercased form.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "check":
                handleCheckCommand(sender);
                break;
            case "info":
                handleInfoCommand(sender);
                break;
            case "download":
                handleDownloadCommand(sender);
                break;
            default:
                sendError(sender, "Unknown subcommand: " + subCommand);
                sender.sendMessage("§7Use §f/zaldaren update §7for help");
                break;
        }

        return true;
    }

    private void handleCheckCommand(CommandSender sender) {
        sendMessage(sender, "§7Checking for updates...");

        // The prefix is read once here, before the async call, and the callback uses this captured
        // value instead of calling getPrefix itself.
        String prefix = getPrefix();
        // The lambda runs when the check's future completes, which may be after execute has
        // already returned true, so its messages can arrive later than the "Checking" line.
        plugin.getUpdateChecker().checkForUpdatesAsync().thenAccept(response -> {
            String currentVersion = plugin.getUpdateChecker().getCurrentVersion();
            
            // Availability is decided by the response against the running version, so the same
            // response can read as available on one version and up to date on another.
            if (response.isUpdateAvailable(currentVersion)) {
                sender.sendMessage(prefix + " §aUpdate available: §fv" + response.getLatestVersion() + " §7(current: v" + currentVersion + ")");
                if (response.isCritical()) {
                    sender.sendMessage(prefix + " §c⚠ This is a CRITICAL update!");
                }
                sender.sendMessage("§7Use §f/zaldaren update info §7for details");
                sender.sendMessage("§7Use §f/zaldaren update download §7to download");
            } else {
                sender.sendMessage(prefix + " §aYou are running the latest version (v" + currentVersion + ")");
            }
        });
    }

    private void handleInfoCommand(CommandSender sender) {
        UpdateResponse update = plugin.getUpdateChecker().getLatestUpdate();
        
        // A null result means no update has been stored yet, not that the plugin is current.
        if (update == null) {
            sendError(sender, "No update information available");
            sender.sendMessage("§7Use §f/zaldaren update check §7first");
            return;
        }

        String currentVersion = plugin.getUpdateChecker().getCurrentVersion();

        sendMessage(sender, "§eUpdate Information:");
        sender.sendMessage("§7Current Version: §fv" + currentVersion);
        sender.sendMessage("§7Latest Version: §fv" + update.getLatestVersion());
        
        if (update.isUpdateAvailable(currentVersion)) {
            sender.sendMessage("§7Status: §aUpdate Available");
            
            if (update.isCritical()) {
                sender.sendMessage("§7Priority: §cCRITICAL");
            }

            if (update.getChangelog() != null && !update.getChangelog().isEmpty()) {
                sender.sendMessage("§7Changelog:");
                // The changelog is split on newline characters so each line gets its own indented
                // chat message; for example "Fixed crash\nAdded tiers" becomes two messages.
                String[] lines = update.getChangelog().split("\\n");
                for (String line : lines) {
                    sender.sendMessage("§7  " + line);
                }
            }
            
            if (update.getMinMinecraftVersion() != null) {
                sender.sendMessage("§7Min Minecraft: §f" + update.getMinMinecraftVersion());
            }

            sender.sendMessage("§7Download: §f/zaldaren update download");
        } else {
            sender.sendMessage("§7Status: §aUp to Date");
        }
    }

    private void handleDownloadCommand(CommandSender sender) {
        UpdateResponse update = plugin.getUpdateChecker().getLatestUpdate();
        String currentVersion = plugin.getUpdateChecker().getCurrentVersion();

        // A missing stored update and one that is not newer than the running version both give the
        // same "No update available" reply.
        if (update == null || !update.isUpdateAvailable(currentVersion)) {
            sendError(sender, "No update available");
            sender.sendMessage("§7Use §f/zaldaren update check §7to check for updates");
            return;
        }

        sendMessage(sender, "§7Downloading update v" + update.getLatestVersion() + "...");
        sender.sendMessage("§7This may take a moment...");

        String prefix = getPrefix();
        // The callback gets a boolean result; on false the download link comes from the update
        // read before the download started.
        plugin.getUpdateChecker().downloadUpdateAsync().thenAccept(success -> {
            if (success) {
                sender.sendMessage(prefix + " §aUpdate downloaded successfully!");
                sender.sendMessage(prefix + " §7The update has been placed in §fplugins/updates/");
                sender.sendMessage(prefix + " §c⚠ Restart your server to apply the update");
            } else {
                sender.sendMessage(prefix + " §cFailed to download update");
                sender.sendMessage("§7Please download manually from: " + update.getDownloadUrl());
            }
        });
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Only the first argument is completed; for deeper positions an empty list is returned.
        if (args.length == 1) {
            // For example an argument of "d" gives [download] and an empty argument gives all
            // three choices.
            return filterStartsWith(Arrays.asList("check", "info", "download"), args[0]);
        }
        return new ArrayList<>();
    }

    private List<String> filterStartsWith(List<String> list, String prefix) {
        List<String> filtered = new ArrayList<>();
        // Both sides are lowercased, so "IN" matches "info"; the items are returned in their
        // original form and list order.
        String lowerPrefix = prefix.toLowerCase();
        for (String item : list) {
            if (item.toLowerCase().startsWith(lowerPrefix)) {
                filtered.add(item);
            }
        }
        return filtered;
    }
}
