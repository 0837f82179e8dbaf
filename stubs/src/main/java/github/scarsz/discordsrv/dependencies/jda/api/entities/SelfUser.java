// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

/** The bot's own account. */
public interface SelfUser extends User {
}
