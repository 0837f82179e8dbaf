// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Plug-ins by name, their enabled state, declared permission defaults, and event handlers. */
public final class StandInPluginManager implements PluginManager {
    private record Handler(Object listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled, Plugin plugin) {
    }

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Host-only: makes a plug-in known under a name (e.g. a stand-in "PlaceholderAPI" or "DiscordSRV"). */
    public synchronized void registerPlugin(String name, Plugin plugin) {
        if (plugins.containsKey(name)) {
            throw new IllegalArgumentException("A plugin named " + name + " is already loaded");
        }
        plugins.put(name, plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Plug-ins in load order. */
    public synchronized List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /** The name a plug-in was registered under, or "?" */
    public synchronized String nameOf(Plugin plugin) {
        for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
            if (e.getValue() == plugin) {
                return e.getKey();
            }
        }
        return "?";
    }

    public boolean isEnabled(Plugin plugin) {
        return enabled.contains(plugin);
    }

    /** Host-only: records a plugin.yml permission default ("true", "false", "op", "not op"). */
    public void declarePermission(String permission, String def) {
        permissionDefaults.put(permission.toLowerCase(Locale.ROOT), def.toLowerCase(Locale.ROOT).trim());
    }

    /** The declared default of a permission, or null when no plug-in declares it. */
    public String permissionDefault(String permission) {
        return permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
    }

    /** Enables a plug-in (calls onEnable for a JavaPlugin); a failing onEnable disables it again. */
    public void enablePlugin(Plugin plugin) {
        if (!enabled.add(plugin)) {
            return;
        }
        if (plugin instanceof JavaPlugin java) {
            java.getLogger().info("Enabling " + java);
            try {
                java.onEnable();
            } catch (Throwable t) {
                java.getLogger().log(Level.SEVERE, "Error occurred while enabling " + java, t);
                disablePlugin(plugin);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        if (plugin instanceof JavaPlugin java) {
            java.getLogger().info("Disabling " + java);
            try {
                java.onDisable();
            } catch (Throwable t) {
                java.getLogger().log(Level.SEVERE, "Error occurred while disabling " + java, t);
            }
        }
        handlers.removeIf(h -> h.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and a plug-in that is not enabled is not refused.
        // Bukkit differs on both: it also picks up non-public @EventHandler methods of the
        // listener class, and it throws IllegalPluginAccessException when the plug-in is not
        // enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                server.out(nameOf(plugin) + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, params[0], annotation.priority(), annotation.ignoreCancelled(), plugin));
        }
    }

    /** Host-only: calls every handler whose parameter type accepts the event, NORMAL to MONITOR, on the calling thread. */
    public <T extends Event> T callEvent(T event) {
        // No thread check is made before dispatch. Bukkit, unlike this stub, throws
        // IllegalStateException when an asynchronous event is fired on the main thread or a
        // synchronous one from another thread.
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.type.isAssignableFrom(event.getClass())) {
                matching.add(h);
            }
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.out("Could not pass event " + event.getClass().getSimpleName() + " to " + nameOf(h.plugin) + "\n"
                        + StandInServer.stackTrace(e.getCause()));
            } catch (IllegalAccessException e) {
                server.out("Could not pass event " + event.getClass().getSimpleName() + " to " + nameOf(h.plugin) + "\n"
                        + StandInServer.stackTrace(e));
            }
        }
        return event;
    }
}
