/*
 * The constructor registers all subcommands once, keyed by lowercased name. onCommand looks up the
 * first word, using help when there is none, checks permission and runs the subcommand on the
 * remaining words. onTabComplete offers permitted names for the first word and passes later words
 * to that subcommand. HelpCommand receives this object so it can list getSubcommands.
 */
package com.zaldaren.commands;

import com.zaldaren.Zaldaren;
import com.zaldaren.commands.subcommands.BotsCommand;
import com.zaldaren.commands.subcommands.ChatCommand;
import com.zaldaren.commands.subcommands.DashboardCommand;
import com.zaldaren.commands.subcommands.EventsCommand;
import com.zaldaren.commands.subcommands.ForgetCommand;
import com.zaldaren.commands.subcommands.GroupCommand;
import com.zaldaren.commands.subcommands.HelpCommand;
import com.zaldaren.commands.subcommands.KBCommand;
import com.zaldaren.commands.subcommands.PrivacyCommand;
import com.zaldaren.commands.subcommands.ReloadCommand;
import com.zaldaren.commands.subcommands.UpdateCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handler of /zaldaren: routes the first word to a subcommand, which receives the words after it.
 */
public class ZaldarenCommand implements CommandExecutor, TabCompleter {

    private final Zaldaren plugin;
    /**
     * LinkedHashMap keeps registration order, which is the order getSubcommands and tab completion
     * follow.
     */
    private final Map<String, BaseCommand> subcommands = new LinkedHashMap<>();

    public ZaldarenCommand(Zaldaren plugin) {
        this.plugin = plugin;
        register(new HelpCommand(plugin, this));
        register(new ChatCommand(plugin));
        register(new ReloadCommand(plugin));
        register(new UpdateCommand(plugin));
        register(new ForgetCommand(plugin));
        register(new PrivacyCommand(plugin));
        register(new EventsCommand(plugin));
        register(new BotsCommand(plugin));
        register(new DashboardCommand(plugin));
        register(new GroupCommand(plugin));
        register(new KBCommand(plugin));
    }

    private void register(BaseCommand command) {
        // Keys are lowercased so lookup ignores case; registering a name twice replaces the
        // command but keeps its first position.
        subcommands.put(command.getName().toLowerCase(), command);
    }

    /**
     * Subcommands in the order they are listed in help.
     */
    public Collection<BaseCommand> getSubcommands() {
        return subcommands.values();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no words at all, help runs and receives the empty array.
        String name = args.length == 0 ? "help" : args[0].toLowerCase();
        BaseCommand sub = subcommands.get(name);
        String prefix = plugin.getConfigManager().getPrefix();

        if (sub == null) {
            sender.sendMessage(prefix + " §cUnknown command: " + args[0] + ". Use /zaldaren help");
            return true;
        }
        if (!sub.hasPermission(sender)) {
            sender.sendMessage(prefix + " §cYou don't have permission to use this command.");
            return true;
        }

        // For "/zaldaren kb upload faq.md" the subcommand receives ["upload", "faq.md"].
        String[] subArgs = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        // False means bad arguments, so the usage line is sent here; returning true anyway keeps
        // Bukkit from printing its own usage.
        if (!sub.execute(sender, subArgs)) {
            sender.sendMessage(prefix + " §cUsage: " + sub.getUsage());
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            for (BaseCommand sub : subcommands.values()) {
                // An empty first word matches every name the sender may use.
                if (sub.getName().startsWith(partial) && sub.hasPermission(sender)) {
                    completions.add(sub.getName());
                }
            }
            return completions;
        }
        if (args.length > 1) {
            BaseCommand sub = subcommands.get(args[0].toLowerCase());
            if (sub != null && sub.hasPermission(sender)) {
                // The subcommand sees only the words after its name; an unknown or forbidden
                // subcommand gets an empty list.
                completions.addAll(sub.tabComplete(sender, Arrays.copyOfRange(args, 1, args.length)));
            }
        }
        return completions;
    }
}
