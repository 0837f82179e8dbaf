// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.dependencies.jda.api.requests;

import java.util.function.Consumer;

/** A request to Discord; queue() runs it and hands the result to the callback, if any. */
public interface RestAction<T> {
    default void queue() {
        queue(null);
    }

    void queue(Consumer<? super T> success);
}
