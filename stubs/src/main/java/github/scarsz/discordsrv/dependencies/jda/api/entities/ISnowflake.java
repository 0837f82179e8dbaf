// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface ISnowflake {
    default String getId() {
        return Long.toString(getIdLong());
    }

    long getIdLong();
}
