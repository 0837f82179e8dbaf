// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: plug-ins, commands, players, events, scheduler, and one output sink for everything it
 * prints. Constructing one installs it with Bukkit.setServer.
 */
public class StandInServer implements Server {
    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";
    private static final String NO_PERMISSION = "\u00a7cI'm sorry, but you do not have permission to perform this command. "
            + "Please contact the server administrators if you believe that this is a mistake.";

    private record CommandEntry(PluginCommand command, JavaPlugin owner, String usage, String permission,
            String permissionMessage) {
    }

    private final File folder;
    private final Consumer<String> sink;
    private final StandInPluginManager pluginManager;
    private final StandInScheduler scheduler;
    private final StandInConsole console;
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final Map<String, CommandEntry> commands = new ConcurrentHashMap<>();
    private final List<URLClassLoader> jarLoaders = new CopyOnWriteArrayList<>();

    public StandInServer(File folder) {
        this(folder, System.out::println);
    }

    public StandInServer(File folder, Consumer<String> sink) {
        this.folder = folder;
        this.sink = sink;
        this.pluginManager = new StandInPluginManager(this);
        this.scheduler = new StandInScheduler(this);
        this.console = new StandInConsole(this);
        getWorld("world");
        Bukkit.setServer(this);
    }

    // ---------------------------------------------------------------- output

    /** Prints a line (it may hold newlines) through the output sink. */
    public void out(String line) {
        synchronized (sink) {
            sink.accept(line);
        }
    }

    public static String stackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString().stripTrailing();
    }

    /** A logger whose records go to the sink as "[name] LEVEL: message" (INFO and above), not to stderr. */
    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String line = "[" + name + "] " + record.getLevel().getName() + ": " + formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    line += "\n" + stackTrace(record.getThrown());
                }
                out(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ---------------------------------------------------------------- Server and Bukkit values

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public int getPort() {
        return 25565;
    }

    @Override
    public String getVersion() {
        return "1.0-STANDIN (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    public String getMotd() {
        return "A Minecraft Server";
    }

    public int getMaxPlayers() {
        return 20;
    }

    public double[] getTPS() {
        return new double[] {20.0, 20.0, 20.0};
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    public StandInConsole getConsoleSender() {
        return console;
    }

    /** The world of that name (made on first use; "world" always exists). */
    public StandInWorld getWorld(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    // ---------------------------------------------------------------- plug-ins

    /** Loads a plug-in jar in its own class loader (child of the stubs' loader); plugin.yml comes from the jar. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            loader.close();
            throw new IllegalArgumentException("No plugin.yml in " + jar);
        }
        jarLoaders.add(loader);
        return load(loader, yml);
    }

    /** Loads a plug-in that is already on a class path (tests): plugin.yml is read from that loader's resources. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml on the class path");
        }
        return load(loader, yml);
    }

    private JavaPlugin load(ClassLoader loader, URL yml) throws Exception {
        Map<?, ?> desc;
        URLConnection connection = yml.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            desc = new Yaml().load(in);
        }
        if (desc == null) {
            throw new IllegalArgumentException("Empty plugin.yml");
        }
        String name = required(desc, "name");
        String main = required(desc, "main");
        String version = required(desc, "version");
        if (pluginManager.getPlugin(name) != null) {
            throw new IllegalArgumentException("A plugin named " + name + " is already loaded");
        }
        List<String> authors = new ArrayList<>();
        if (desc.get("author") != null) {
            authors.add(String.valueOf(desc.get("author")));
        }
        authors.addAll(strings(desc.get("authors")));

        JavaPlugin plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.standInInit(this, name, new PluginDescriptionFile(version, authors), new File(new File(folder, "plugins"), name), loader);
        pluginManager.registerPlugin(name, plugin);
        plugin.getLogger().info("Loading " + plugin);

        if (desc.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                String cmdName = String.valueOf(e.getKey());
                Map<?, ?> props = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                String usage = props.get("usage") == null ? "/<command>" : String.valueOf(props.get("usage"));
                String permission = props.get("permission") == null ? null : String.valueOf(props.get("permission"));
                String permissionMessage = props.get("permission-message") == null ? null : String.valueOf(props.get("permission-message"));
                CommandEntry entry = new CommandEntry(new PluginCommand(cmdName, plugin), plugin, usage, permission, permissionMessage);
                String lower = cmdName.toLowerCase(Locale.ROOT);
                commands.putIfAbsent(lower, entry);
                commands.put(name.toLowerCase(Locale.ROOT) + ":" + lower, entry);
                for (String alias : strings(props.get("aliases"))) {
                    commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), entry);
                }
            }
        }
        String defaultPermission = desc.get("default-permission") == null ? "op" : String.valueOf(desc.get("default-permission"));
        if (desc.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
                pluginManager.declarePermission(String.valueOf(e.getKey()), def == null ? defaultPermission : String.valueOf(def));
            }
        }
        return plugin;
    }

    private static String required(Map<?, ?> desc, String key) {
        Object value = desc.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(o -> out.add(String.valueOf(o)));
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    /** Calls onEnable (a failure is printed and the plug-in disabled again). */
    public void enablePlugin(JavaPlugin plugin) {
        pluginManager.enablePlugin(plugin);
    }

    /**
     * Host-only: makes an extra plug-in known by name, e.g. a stand-in "PlaceholderAPI" or a {@code new DiscordSRV()},
     * and enables it. A JavaPlugin gets a description (version "1.0") and a data folder.
     */
    public void registerPlugin(String name, Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.getServer() == null) {
            java.standInInit(this, name, new PluginDescriptionFile("1.0", List.of()), new File(new File(folder, "plugins"), name),
                    plugin.getClass().getClassLoader());
        }
        pluginManager.registerPlugin(name, plugin);
        pluginManager.enablePlugin(plugin);
    }

    /** Disables every plug-in (reverse load order), then stops the scheduler. */
    public void disablePlugins() {
        List<Plugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.shutdown();
        for (URLClassLoader loader : jarLoaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    /** Fires an event through the plug-in manager on the calling thread and returns it. */
    public <T extends Event> T callEvent(T event) {
        return pluginManager.callEvent(event);
    }

    // ---------------------------------------------------------------- commands

    /** The command of that name or alias, if the plug-in declared it (JavaPlugin.getCommand). */
    public PluginCommand getPluginCommand(JavaPlugin owner, String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        CommandEntry entry = commands.get(lower);
        if (entry == null || entry.owner != owner) {
            entry = commands.get(pluginManager.nameOf(owner).toLowerCase(Locale.ROOT) + ":" + lower);
        }
        return entry != null && entry.owner == owner ? entry.command : null;
    }

    /**
     * Runs a command line (leading "/" optional) on the calling thread. Unknown: says so, returns false. Known: checks
     * the plugin.yml permission, calls the executor, prints the usage when it returns false, returns true.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        CommandEntry entry = parts.length == 0 ? null : commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (entry == null) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (!pluginManager.isEnabled(entry.owner)) {
            out("Cannot execute command '" + label + "' in plugin " + entry.owner + " - plugin is disabled.");
            return false;
        }
        if (entry.permission != null && !sender.hasPermission(entry.permission)) {
            sender.sendMessage(entry.permissionMessage != null ? entry.permissionMessage : NO_PERMISSION);
            return true;
        }
        CommandExecutor executor = entry.command.getExecutor();
        boolean success = false;
        if (executor != null) {
            try {
                success = executor.onCommand(sender, entry.command, label, args);
            } catch (Throwable t) {
                out("Unhandled exception executing command '" + line + "' in plugin " + entry.owner + "\n" + stackTrace(t));
                sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
                return false;
            }
        }
        if (!success && !entry.usage.isEmpty()) {
            for (String usageLine : entry.usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(usageLine);
            }
        }
        return true;
    }

    /**
     * Tab completion of a partial line. Without a space: the command names and aliases starting with it. Otherwise
     * the arguments are split like Bukkit does (a trailing space gives an empty last argument) and the command's tab
     * completer (or its executor, if that is a TabCompleter) is asked; a null answer gives matching player names.
     */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String line = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            List<String> names = new ArrayList<>();
            commands.forEach((label, entry) -> {
                if (label.startsWith(prefix) && (entry.permission == null || sender.hasPermission(entry.permission))) {
                    names.add(label);
                }
            });
            Collections.sort(names);
            return names;
        }
        String label = line.substring(0, space);
        String[] args = line.substring(space + 1).split(" ", -1);
        CommandEntry entry = commands.get(label.toLowerCase(Locale.ROOT));
        if (entry == null || !pluginManager.isEnabled(entry.owner)
                || (entry.permission != null && !sender.hasPermission(entry.permission))) {
            return new ArrayList<>();
        }
        TabCompleter completer = entry.command.getTabCompleter();
        if (completer == null && entry.command.getExecutor() instanceof TabCompleter t) {
            completer = t;
        }
        List<String> result = null;
        if (completer != null) {
            try {
                result = completer.onTabComplete(sender, entry.command, label, args);
            } catch (Throwable t) {
                out("Unhandled exception during tab completion of '" + line + "' in plugin " + entry.owner + "\n" + stackTrace(t));
                return new ArrayList<>();
            }
        }
        if (result == null) {
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            result = new ArrayList<>();
            for (StandInPlayer p : online) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                    result.add(p.getName());
                }
            }
            Collections.sort(result);
        }
        return new ArrayList<>(result);
    }

    // ---------------------------------------------------------------- players

    /** A player joins (the same object as before if the name was seen): fires PlayerJoinEvent on the calling thread. */
    public StandInPlayer join(String name) {
        StandInPlayer player;
        synchronized (online) {
            StandInPlayer already = getPlayerExact(name);
            if (already != null) {
                return already;
            }
            player = offlinePlayer(name);
            player.setOnline(true);
            online.add(player);
        }
        out(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player leaves: fires PlayerQuitEvent (still online during it), then removes them. */
    public void quit(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (online) {
            online.remove(player);
            player.setOnline(false);
            player.setPlayedBefore(true);
        }
        out(player.getName() + " left the game");
    }

    /** The player object for a name, online or not (made on first use, never fires events). */
    public StandInPlayer offlinePlayer(String name) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new StandInPlayer(this, name));
    }

    /** A player chats: fires AsyncPlayerChatEvent on the calling thread; if not cancelled, broadcasts "<name> message". */
    public boolean chat(StandInPlayer player, String message) {
        AsyncPlayerChatEvent event = pluginManager.callEvent(new AsyncPlayerChatEvent(player, message));
        if (event.isCancelled()) {
            return false;
        }
        broadcastMessage("<" + player.getName() + "> " + message);
        return true;
    }

    public List<StandInPlayer> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    /** The online player with exactly this name, ignoring case. */
    public StandInPlayer getPlayerExact(String name) {
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** Exact name (ignoring case), else the online player whose name starts with it most closely. */
    public StandInPlayer getPlayer(String name) {
        StandInPlayer exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        StandInPlayer best = null;
        for (StandInPlayer p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (best == null || p.getName().length() < best.getName().length())) {
                best = p;
            }
        }
        return best;
    }

    public StandInPlayer getPlayer(UUID id) {
        for (StandInPlayer p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Sends to every online player and the console; returns the number of players. */
    public int broadcastMessage(String message) {
        List<StandInPlayer> players = getOnlinePlayers();
        for (StandInPlayer p : players) {
            p.sendMessage(message);
        }
        console.sendMessage(message);
        return players.size();
    }
}
