// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

/** Something that can run commands and receive messages (Paper: also an Adventure Audience). */
public interface CommandSender extends Permissible, Audience {
    void sendMessage(String message);
}
