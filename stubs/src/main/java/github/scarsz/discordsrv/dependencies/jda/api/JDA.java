// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.SelfUser;

/** The Discord connection (the host's StandInDiscord.Jda implements it). */
public interface JDA {
    void addEventListener(Object... listeners);

    void removeEventListener(Object... listeners);

    SelfUser getSelfUser();
}
