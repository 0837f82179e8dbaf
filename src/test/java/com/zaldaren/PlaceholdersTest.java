/*
 * Checks the zaldaren placeholders when a plug-in registered under the name PlaceholderAPI is
 * present at enable. Tier and provider resolve, unknown placeholders stay as written, and the
 * message count and opt-out flag follow the chat and privacy commands.
 */
package com.zaldaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlaceholders;
import standin.StandInPlayer;

/** The %zaldaren_...% placeholders, registered because a PlaceholderAPI plug-in is present. */
class PlaceholdersTest {

    @TempDir
    Path dir;
    TestServer ts;

    @BeforeEach
    void clear() throws Exception {
        // The placeholder registry is static, so it is cleared before each test. The
        // PlaceholderAPI entry is registered before start so the integration is enabled at enable.
        StandInPlaceholders.clear();
        ts = new TestServer(dir);
        ts.server.registerPlugin("PlaceholderAPI", new JavaPlugin() { });
        ts.start();
    }

    @AfterEach
    void stop() {
        ts.close();
    }

    @Test
    void tierAndProviderResolveAndUnknownOnesStay() {
        assertTrue(ts.output.stream().anyMatch(l -> l.contains("PlaceholderAPI integration enabled")));
        StandInPlayer steve = ts.join("Steve");
        assertEquals("Basic on openai: %zaldaren_nothing%", StandInPlaceholders.setPlaceholders(steve,
                "%zaldaren_tier% on %zaldaren_provider%: %zaldaren_nothing%"));
    }

    @Test
    void messagesGrowAfterAChatAndOptedOutFollowsPrivacy() throws Exception {
        StandInPlayer steve = ts.join("Steve");
        assertEquals("0 false", StandInPlaceholders.setPlaceholders(steve, "%zaldaren_messages% %zaldaren_opted_out%"));
        ts.run(steve, "zaldaren chat hello");
        UpdateCheckerTest.await(steve::getMessages, "You said: hello");
        ts.idle();
        // One chat stores two messages, the question and the answer; idle waits for the work still
        // scheduled after the reply shows.
        assertEquals("2", StandInPlaceholders.setPlaceholders(steve, "%zaldaren_messages%"));
        ts.run(steve, "zaldaren privacy opt-out");
        assertEquals("true", StandInPlaceholders.setPlaceholders(steve, "%zaldaren_opted_out%"));
    }
}
