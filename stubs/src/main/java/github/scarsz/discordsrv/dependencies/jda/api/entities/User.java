// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;

public interface User extends IMentionable {
    boolean isBot();

    String getName();

    String getEffectiveAvatarUrl();

    RestAction<PrivateChannel> openPrivateChannel();
}
