// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api.hooks;

import github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageReceivedEvent;

/** Event listener with one no-op method per event; subclasses override what they need. */
public abstract class ListenerAdapter {
    public ListenerAdapter() {
    }

    public void onGuildMessageReceived(GuildMessageReceivedEvent event) {
    }
}
