// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import java.awt.Color;
import java.time.temporal.TemporalAccessor;

/** Collects the parts of an embed; build() makes the MessageEmbed. */
public class EmbedBuilder {
    private String title;
    private String description;
    private Color color;
    private String thumbnail;
    private String footer;
    private TemporalAccessor timestamp;

    public EmbedBuilder() {
    }

    public EmbedBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Discord takes at most 4096 characters of description; a longer one is refused here, as by JDA. */
    public EmbedBuilder setDescription(CharSequence description) {
        if (description != null && description.length() > 4096) {
            throw new IllegalArgumentException("Embed description over 4096 characters: " + description.length());
        }
        this.description = description == null ? null : description.toString();
        return this;
    }

    public EmbedBuilder setColor(Color color) {
        this.color = color;
        return this;
    }

    public EmbedBuilder setThumbnail(String url) {
        this.thumbnail = url;
        return this;
    }

    public EmbedBuilder setFooter(String text) {
        this.footer = text;
        return this;
    }

    public EmbedBuilder setTimestamp(TemporalAccessor temporal) {
        this.timestamp = temporal;
        return this;
    }

    public MessageEmbed build() {
        return new MessageEmbed(title, description, color, thumbnail, footer, timestamp);
    }
}
