/*
 * Checks chat moderation on a test server in two modes, keyword scoring and asking the AI. The
 * tests cover which severity a message gets, which action the configured auto_actions choose, what
 * the player and admins are told, and which rows land in moderation_logs. Chat goes through
 * TestSupport.chat. Database rows come back from TestSupport.rows as pipe-joined strings. The
 * third test calls ModerationManager directly, then rewrites and reloads the config to show that
 * determineAction follows the new settings.
 */
package com.zaldaren.features.max;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaren.TestServer;
import com.zaldaren.core.PluginTier;
import com.zaldaren.features.max.models.ModerationAction;
import com.zaldaren.features.max.models.ModerationAction.ActionType;
import com.zaldaren.features.max.models.ToxicityResult.Severity;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** MAX job: chat moderation scores a message by keywords and acts per severity before the AI sees it. */
class ModerationTest {

    @TempDir
    Path dir;

    /**
     * Returns an unstarted server so each test can add its own moderation settings before start().
     */
    private TestServer server() throws Exception {
        return new TestServer(dir).set("rate_limiting.enabled", false).set("moderation.enabled", true)
                .set("moderation.method", "keyword");
    }

    @Test
    void flaggedChatIsActedOnAndLoggedAndOnlyPassingMessagesReachTheAI() throws Exception {
        try (TestServer ts = server().set("moderation.safe_phrases", List.of("kill the ender dragon"))
                .set("moderation.auto_actions.high.warn", true).set("moderation.auto_actions.critical.kick", true).start()) {
            ts.unlock(PluginTier.MAX);
            StandInPlayer steve = ts.join("Steve");

            // The message is flagged and warned, yet the echo still arrives, so a HIGH warn lets
            // the message reach the AI.
            String said = TestSupport.chat(ts, steve, "nobody likes you", "You said: nobody likes you");
            assertTrue(said.contains("[Moderation] Your message was flagged as inappropriate"), said);
            // The safe phrase contains a threatening word but is neither flagged nor logged, as
            // the two-row log below shows.
            TestSupport.chat(ts, steve, "I will kill the ender dragon", "You said: I will kill the ender dragon");

            // Counting requests before and after shows that the critical message was never
            // forwarded to the AI.
            int asked = ts.ai.getRequests().size();
            ts.run(steve, "zaldaren chat you're dead");
            assertEquals(asked, ts.ai.getRequests().size());
            assertEquals("§c[Moderation] Toxic behavior: Threatening language detected", steve.getKickMessage());
            assertFalse(steve.isOnline());
            // Ordered by id, the rows show one row per flagged message and none for the safe
            // phrase.
            assertEquals(List.of("Steve|HIGH|WARN", "Steve|CRITICAL|KICK"),
                    TestSupport.rows(ts, "SELECT player_name, severity, action FROM moderation_logs ORDER BY id"));
        }
    }

    @Test
    void aiMethodAsksTheAIAboutEveryMessageAndActsOnItsScore() throws Exception {
        try (TestServer ts = server().set("moderation.method", "ai").set("moderation.ai_moderation.enabled", true)
                .set("moderation.auto_actions.medium.warn", true).set("moderation.auto_actions.high.kick", true)
                .set("moderation.auto_actions.critical.kick", true).start()) {
            ts.unlock(PluginTier.MAX);
            StandInPlayer steve = ts.join("Steve");

            // The stand-in's answer holds no lone number, so the score read back is parseModerationScore's 0.5: MEDIUM.
            String said = TestSupport.chat(ts, steve, "you're dead", "You said: you're dead");
            assertTrue(said.contains("[Moderation] Your message was flagged as inappropriate"), said);
            // MEDIUM maps only to warn, so the kick settings for high and critical do not fire.
            assertTrue(steve.isOnline());
            // Request 0 is the moderation call, so moderation asks the AI before the chat request
            // is sent.
            String system = ts.ai.getRequests().get(0).getAsJsonObject("body").getAsJsonArray("messages")
                    .get(0).getAsJsonObject().get("content").getAsString();
            assertTrue(system.startsWith("You are a content moderation AI"), system);
            // The logged message is the AI's analysis label, not the chat text.
            assertEquals(List.of("Steve|MEDIUM|WARN|[AI: AI analysis]"),
                    TestSupport.rows(ts, "SELECT player_name, severity, action, message FROM moderation_logs"));
        }
    }

    @Test
    void severityBandsAndTheStrongestConfiguredActionWins() throws Exception {
        try (TestServer ts = server().set("moderation.safe_phrases", List.of("watch your back in pvp"))
                .set("moderation.auto_actions.medium.warn", true).set("moderation.auto_actions.medium.notify_admins", true)
                .set("moderation.auto_actions.high.mute", true).set("moderation.auto_actions.high.warn", true)
                .set("moderation.auto_actions.high.mute_duration", 60)
                .set("moderation.auto_actions.critical.kick", true).set("moderation.auto_actions.critical.mute", true).start()) {
            ts.unlock(PluginTier.MAX);
            ModerationManager moderation = ts.plugin.getModerationManager();
            var spam = moderation.analyzeToxicity("HELLO EVERYONE HOW ARE YOU", null);
            var medium = moderation.analyzeToxicity("damn it", null);
            var high = moderation.analyzeToxicity("go die", null);
            var critical = moderation.analyzeToxicity("kys", null);
            var safe = moderation.analyzeToxicity("watch your back in PvP", null);
            // All caps with no listed keyword scores LOW, and with no low actions configured, LOW
            // maps to NONE.
            assertEquals(Severity.LOW, spam.getSeverity());
            assertEquals(Severity.MEDIUM, medium.getSeverity());
            assertEquals(Severity.HIGH, high.getSeverity());
            assertEquals(Severity.CRITICAL, critical.getSeverity());
            // "PvP" matches the safe phrase "pvp", so phrase matching ignores case.
            assertTrue(safe.isWhitelisted() && !safe.isToxic());
            assertEquals(ActionType.NONE, moderation.determineAction(spam).getType());

            assertEquals(ActionType.WARN, moderation.determineAction(medium).getType());
            // High has both mute and warn enabled, and mute wins as the stronger action. Critical
            // below picks kick over mute the same way.
            ModerationAction mute = moderation.determineAction(high);
            assertEquals(ActionType.MUTE, mute.getType());
            assertEquals(ActionType.KICK, moderation.determineAction(critical).getType());

            StandInPlayer steve = ts.join("Steve");
            StandInPlayer admin = ts.join("Alex");
            // Only the op player is expected to receive the admin notification.
            admin.setOp(true);
            moderation.takeAction(steve, high, mute);
            // The 60 comes from high.mute_duration.
            assertTrue(TestServer.joined(steve.getMessages()).contains("You have been muted for 60 seconds."));

            ts.set("moderation.auto_actions.medium.warn", false).set("moderation.auto_actions.high.mute", false)
                    .set("moderation.auto_actions.high.warn", false).writeConfig();
            // The config is written and reloaded, and the same manager instance then reflects the
            // new settings.
            ts.plugin.reloadConfig();
            ModerationAction notify = moderation.determineAction(medium);
            assertEquals(ActionType.NOTIFY_ADMINS, notify.getType());
            // With no high action left enabled, a HIGH result still yields BLOCK rather than NONE.
            assertEquals(ActionType.BLOCK, moderation.determineAction(high).getType());
            moderation.takeAction(steve, medium, notify);
            // The notification names the player and the severity.
            assertTrue(TestServer.joined(admin.getMessages()).contains("Steve§7 → Severity: §cMEDIUM"));
        }
    }
}
