// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api.events.message.guild;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

/** A message was posted in a guild text channel. */
public class GuildMessageReceivedEvent {
    private final Message message;
    private final TextChannel channel;

    /** Host-side constructor. */
    public GuildMessageReceivedEvent(Message message, TextChannel channel) {
        this.message = message;
        this.channel = channel;
    }

    public User getAuthor() {
        return message.getAuthor();
    }

    public Message getMessage() {
        return message;
    }

    public TextChannel getChannel() {
        return channel;
    }
}
