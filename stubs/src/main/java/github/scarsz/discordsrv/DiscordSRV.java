// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.api.ApiManager;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import org.bukkit.plugin.java.JavaPlugin;

/** The DiscordSRV plug-in. The host makes one ({@code new DiscordSRV()}), registers it as "DiscordSRV", and may set its JDA. */
public class DiscordSRV extends JavaPlugin {
    public static final ApiManager api = new ApiManager();

    private static volatile DiscordSRV plugin;
    private volatile JDA jda;

    public DiscordSRV() {
        plugin = this;
    }

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    /** Null until the host sets one (the real one is null until the bot has connected). */
    public JDA getJda() {
        return jda;
    }

    /** Host-only. */
    public void setJda(JDA jda) {
        this.jda = jda;
    }
}
