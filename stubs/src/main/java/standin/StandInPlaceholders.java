// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/** The registry that PlaceholderExpansion.register() writes to, and a small %identifier_params% resolver. */
public final class StandInPlaceholders {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");

    private StandInPlaceholders() {
    }

    /** Registers an expansion under its lower-cased identifier; false if one is already there. */
    public static boolean add(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static void clear() {
        EXPANSIONS.clear();
    }

    /** Replaces each %identifier_params% with the expansion's answer; unknown ones stay as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
