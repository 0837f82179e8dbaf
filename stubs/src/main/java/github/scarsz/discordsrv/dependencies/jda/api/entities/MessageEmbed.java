// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.awt.Color;
import java.time.temporal.TemporalAccessor;

/** A built embed; toString shows its parts (for the host's output). */
public class MessageEmbed {
    private final String title;
    private final String description;
    private final Color color;
    private final String thumbnail;
    private final String footer;
    private final TemporalAccessor timestamp;

    /** Host-side constructor (EmbedBuilder.build uses it). */
    public MessageEmbed(String title, String description, Color color, String thumbnail, String footer, TemporalAccessor timestamp) {
        this.title = title;
        this.description = description;
        this.color = color;
        this.thumbnail = thumbnail;
        this.footer = footer;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Embed{");
        append(b, "title", title);
        append(b, "description", description);
        append(b, "color", color == null ? null : String.format("#%06X", color.getRGB() & 0xFFFFFF));
        append(b, "thumbnail", thumbnail);
        append(b, "footer", footer);
        append(b, "timestamp", timestamp == null ? null : timestamp.toString());
        return b.append('}').toString();
    }

    private static void append(StringBuilder b, String key, String value) {
        if (value != null) {
            if (b.charAt(b.length() - 1) != '{') {
                b.append(", ");
            }
            b.append(key).append('=').append(value);
        }
    }
}
