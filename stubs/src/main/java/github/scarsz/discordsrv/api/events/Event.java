// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.api.events;

/** Base of DiscordSRV API events. */
public abstract class Event {
    protected Event() {
    }
}
