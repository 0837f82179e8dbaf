// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import org.bukkit.command.CommandSender;

/**
 * A command sender that records what it is sent. Each message goes to the server's output as
 * "[to NAME] message" and is kept for the host/tests (getMessages, clearMessages).
 */
public abstract class StandInSender implements CommandSender {
    protected final StandInServer server;
    private final String name;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;

    protected StandInSender(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        deliver(String.valueOf(message));
    }

    @Override
    public void sendMessage(Component message) {
        deliver(plainText(message));
    }

    private void deliver(String text) {
        messages.add(text);
        server.out("[to " + name + "] " + text);
    }

    /** Everything sent so far, oldest first (a snapshot). */
    public List<String> getMessages() {
        return List.copyOf(messages);
    }

    public void clearMessages() {
        messages.clear();
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An explicit grant or revoke; it wins over the plugin.yml default. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String permission) {
        String key = permission.toLowerCase(Locale.ROOT);
        Boolean explicit = permissions.get(key);
        if (explicit != null) {
            return explicit;
        }
        String def = server.getPluginManager().permissionDefault(key);
        if (def == null) {
            return isOp();
        }
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "non-op", "!operator", "not operator" -> !isOp();
            default -> isOp();
        };
    }

    /** Adventure text flattened to plain text: text contents (with any section-sign codes as they are), translation keys. */
    public static String plainText(Component component) {
        StringBuilder out = new StringBuilder();
        appendPlain(component, out);
        return out.toString();
    }

    private static void appendPlain(Component component, StringBuilder out) {
        if (component instanceof TextComponent text) {
            out.append(text.content());
        } else if (component instanceof TranslatableComponent translatable) {
            out.append(translatable.key());
        }
        for (Component child : component.children()) {
            appendPlain(child, out);
        }
    }
}
