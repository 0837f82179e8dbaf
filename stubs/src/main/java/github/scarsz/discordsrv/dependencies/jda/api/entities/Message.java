// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;
import java.util.List;

public interface Message extends ISnowflake {
    String getContentRaw();

    List<User> getMentionedUsers();

    User getAuthor();

    RestAction<Void> addReaction(String unicode);

    RestAction<Void> removeReaction(String unicode);
}
