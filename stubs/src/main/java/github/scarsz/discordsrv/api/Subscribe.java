// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method of a subscribed object as a DiscordSRV event handler. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
