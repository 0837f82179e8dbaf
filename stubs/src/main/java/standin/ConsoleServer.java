// Stand-in host (console server side) for this project's runs; not a real Minecraft server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.AccountLinkedEvent;
import github.scarsz.discordsrv.api.events.AccountUnlinkedEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The host's part of a Paper server, in short: loads the plug-in jar, enables it with
 * {@code <server folder>/plugins/<name>/} as its data folder, then reads typed lines until end of input, and disables it.
 * A person acts as the console and as named players; everything sent to them is printed with the recipient's name.
 * A stand-in DiscordSRV (bot "Bot") is loaded first: a person also posts in Discord channels and links accounts.
 */
public final class ConsoleServer {

    private final StandInServer server;
    private final Map<String, Consumer<String[]>> lines = new TreeMap<>();
    private final StandInDiscord.Jda jda = new StandInDiscord.Jda("Bot");
    private final Map<String, StandInDiscord.DiscordUser> discordUsers = new HashMap<>();
    private final Map<String, StandInDiscord.GuildChannel> channels = new HashMap<>();

    private ConsoleServer(StandInServer server) {
        this.server = server;
        lines.put("join", a -> server.join(a[1]));
        lines.put("quit", a -> server.quit(a[1]));
        lines.put("op", a -> server.offlinePlayer(a[1]).setOp(true));
        lines.put("deop", a -> server.offlinePlayer(a[1]).setOp(false));
        lines.put("perm", a -> server.offlinePlayer(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3])));
        lines.put("chat", a -> server.chat(server.join(a[1]), rest(a, 2)));
        lines.put("cmd", a -> server.dispatchCommand(sender(a[1]), strip(rest(a, 2))));
        lines.put("tab", a -> server.out("Completions: " + server.tabComplete(sender(a[1]), strip(rest(a, 2)))));
        lines.put("wait", a -> pause(a.length > 1 ? Double.parseDouble(a[1]) : 2));
        lines.put("papi", a -> server.out(StandInPlaceholders.setPlaceholders(server.offlinePlayer(a[1]), rest(a, 2))));
        lines.put("discord", a -> discord(a[1], a[2], rest(a, 3)));
        lines.put("link", a -> {
            server.out("[DiscordSRV] Linking " + a[2] + " to " + a[1]);
            DiscordSRV.api.callEvent(new AccountLinkedEvent(discordUser(a[2]), server.offlinePlayer(a[1])));
        });
        lines.put("unlink", a -> {
            server.out("[DiscordSRV] Unlinking " + a[1]);
            DiscordSRV.api.callEvent(new AccountUnlinkedEvent(server.offlinePlayer(a[1])));
        });
    }

    private StandInDiscord.DiscordUser discordUser(String name) {
        return discordUsers.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new StandInDiscord.DiscordUser(StandInDiscord.nextId(), name, false));
    }

    /** A person posts in a channel (made on first use, its id printed for allowed_channels); "@bot" mentions the bot. */
    private void discord(String user, String channelName, String text) {
        StandInDiscord.GuildChannel channel = channels.computeIfAbsent(channelName.replaceFirst("^#", ""), name -> {
            StandInDiscord.GuildChannel made = new StandInDiscord.GuildChannel(name);
            server.out("[discord] #" + name + " has the id " + made.getId());
            return made;
        });
        User[] mentioned = text.contains("@bot") ? new User[] {jda.getSelfUser()} : new User[0];
        jda.post(channel, discordUser(user), text.replace("@bot", jda.getSelfUser().getAsMention()), mentioned);
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : server.join(name);
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    private static String strip(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    private void pause(double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.getScheduler().awaitIdle(10000);
    }

    private void help() {
        server.out("Lines: join <player> | quit <player> | op <player> | deop <player> | perm <player> <permission> true|false");
        server.out("       chat <player> <message> | cmd <player|console> <command> | tab <player|console> <partial command>");
        server.out("       papi <player> <text with %placeholders%>");
        server.out("       discord <user> <#channel> <text, @bot mentions the bot> | link <player> <discord user> | unlink <player>");
        server.out("       wait [seconds] | /<command> (as the console) | help | stop");
    }

    private void handle(String line) {
        // Paper's console takes a command typed without a slash. Here only a line starting with
        // "/" goes to the console as a command. Any other first word is looked up among the host
        // lines, and help is printed when none matches.
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split(" ", -1);
        Consumer<String[]> action = lines.get(words[0].toLowerCase());
        if (action == null) {
            help();
            return;
        }
        try {
            action.accept(words);
        } catch (ArrayIndexOutOfBoundsException e) {
            server.out("Missing words for '" + words[0] + "'");
            help();
        }
    }

    /** Usage: {@code ConsoleServer <plugin jar> <server folder>}. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: java -jar zaldaren-stubs.jar <plugin jar> <server folder>");
            return;
        }
        StandInServer server = new StandInServer(new File(args[1]));
        ConsoleServer console = new ConsoleServer(server);
        server.registerPlugin("PlaceholderAPI", new JavaPlugin() { });
        DiscordSRV discordSrv = new DiscordSRV();
        server.registerPlugin("DiscordSRV", discordSrv);
        discordSrv.setJda(console.jda);
        JavaPlugin plugin = server.loadPlugin(new File(args[0]));
        server.enablePlugin(plugin);
        console.help();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.stripLeading();
            // On Paper, "stop" is a command that shuts the server down. Here the bare word ends
            // the input loop before any dispatch, so "/stop" is not caught by this check and goes
            // to dispatchCommand instead.
            if (line.strip().equals("stop")) {
                break;
            }
            if (!line.isBlank()) {
                console.handle(line);
            }
        }
        server.getScheduler().awaitIdle(10000);
        server.disablePlugins();
        System.exit(0);
    }
}
