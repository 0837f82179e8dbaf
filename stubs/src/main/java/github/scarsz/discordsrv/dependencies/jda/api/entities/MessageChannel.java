// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

public interface MessageChannel extends ISnowflake {
    MessageAction sendMessage(CharSequence text);

    MessageAction sendMessageEmbeds(MessageEmbed embed, MessageEmbed... other);
}
