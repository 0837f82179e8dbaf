/*
 * Exercises the MEDIUM-tier features while the licence check itself refuses. Each test calls
 * unlock to lift the tier and rebuild the features and command handler, puts in through setField
 * the manager it needs, and registers listeners by hand before it drives commands, chat and game
 * events. Replies come from the local AI server on HTTP client threads, so the tests poll with
 * TestServer.await. They count the requests that server recorded to prove which inputs reached the
 * AI and which were stopped first.
 */
package com.zaldaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zaldaren.ai.ProviderFactory;
import com.zaldaren.core.PluginTier;
import com.zaldaren.listeners.ChatEventListener;
import com.zaldaren.listeners.EventAwarenessListener;
import com.zaldaren.memory.GlobalChatManager;
import com.zaldaren.memory.GroupConversationManager;
import com.zaldaren.memory.ProximityChatManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AIServer;
import standin.StandInBlock;
import standin.StandInLivingEntity;
import standin.StandInPlayer;

/** MEDIUM jobs, run behind the licence check: the tests lift the tier and build the gated parts as onEnable does. */
class MediumTierTest {

    @TempDir
    Path dir;

    /**
     * Returns the content of the last element of the recorded request's body.messages array. An
     * empty array would make the index -1 and throw.
     */
    static String lastUserMessage(JsonObject request) {
        var messages = request.getAsJsonObject("body").getAsJsonArray("messages");
        return messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
    }

    @Test
    void privateGroupsCreateJoinInviteKickAndDisband() throws Exception {
        try (TestServer ts = new TestServer(dir).start()) {
            StandInPlayer steve = ts.join("Steve");
            StandInPlayer alex = ts.join("Alex");
            StandInPlayer bob = ts.join("Bob");
            // Before unlock the plug-in is at BASIC, so the group command answers with the tier
            // refusal.
            ts.run(steve, "zaldaren group list");
            assertTrue(TestServer.saw(steve, "require Medium tier"), TestServer.joined(steve.getMessages()));

            ts.unlock(PluginTier.MEDIUM);
            // Unlock does not build the group manager, so the test builds one on the plug-in's
            // database manager and puts it into the plug-in's field.
            ts.setField("groupConversationManager", new GroupConversationManager(ts.plugin, ts.plugin.getDatabaseManager()));
            ts.run(steve, "zaldaren group create Builders");
            assertTrue(TestServer.saw(steve, "Group created: §eBuilders"), TestServer.joined(steve.getMessages()));
            // The group ID is taken from the reply line after its colour-coded prefix; orElseThrow
            // fails the test if no such line was sent.
            String idLine = steve.getMessages().stream().filter(l -> l.startsWith("§7Group ID: §f")).findFirst().orElseThrow();
            String id = idLine.substring("§7Group ID: §f".length());

            ts.run(alex, "zaldaren group join " + id);
            // The second join by the same player must be refused as a duplicate membership rather
            // than added twice.
            ts.run(alex, "zaldaren group join " + id);
            assertTrue(TestServer.saw(alex, "Joined group: §eBuilders"));
            assertTrue(TestServer.saw(alex, "You are already a member of this group!"));
            // The owner may not leave, while an ordinary member such as Bob may join and then
            // leave.
            ts.run(steve, "zaldaren group leave " + id);
            assertTrue(TestServer.saw(steve, "Group owner cannot leave!"));
            ts.run(bob, "zaldaren group join " + id);
            ts.run(bob, "zaldaren group leave " + id);
            assertTrue(TestServer.saw(bob, "Left group: §eBuilders"));

            // Invite adds Bob directly and tells him so. Kicking him works only for the owner, and
            // Alex is refused.
            ts.run(steve, "zaldaren group invite Bob " + id);
            assertTrue(TestServer.saw(bob, "You've been added to group: §eBuilders"));
            ts.run(alex, "zaldaren group kick Bob " + id);
            assertTrue(TestServer.saw(alex, "Only the group owner can kick members!"));
            ts.run(steve, "zaldaren group kick Bob " + id);
            assertTrue(TestServer.saw(bob, "You've been removed from group: §eBuilders"));

            // Messages are cleared first so the list text holds only this command's output. Two
            // members remain, Steve and Alex, since Bob was kicked. Alex is not the owner, so he
            // sees no owner tag.
            alex.clearMessages();
            ts.run(alex, "zaldaren group list");
            String list = TestServer.joined(alex.getMessages());
            assertTrue(list.contains("§eBuilders") && list.contains("Members: §f2") && !list.contains("(Owner)"), list);
            ts.run(steve, "zaldaren group info " + id);
            assertTrue(TestServer.saw(steve, "§7Owner: §fSteve") && TestServer.saw(steve, "Members (§f2§7)"), TestServer.joined(steve.getMessages()));

            // Disband is owner-only. Afterwards the old ID gives a disbanded message, which
            // differs from the not-found message for an ID that never existed.
            ts.run(alex, "zaldaren group disband " + id);
            assertTrue(TestServer.saw(alex, "Only the group owner can disband the group!"));
            ts.run(steve, "zaldaren group disband " + id);
            assertTrue(TestServer.saw(alex, "Group disbanded: §eBuilders"));
            ts.run(bob, "zaldaren group join " + id);
            ts.run(bob, "zaldaren group join no-such-group");
            assertTrue(TestServer.saw(bob, "This group has been disbanded!") && TestServer.saw(bob, "Group not found!"));
            steve.clearMessages();
            ts.run(steve, "zaldaren group list");
            assertTrue(TestServer.saw(steve, "You are not in any groups."));
            // After the whole sequence the shared database connection is still open and back in
            // auto-commit mode.
            assertFalse(ts.plugin.getDatabaseManager().getConnection().isClosed());
            assertTrue(ts.plugin.getDatabaseManager().getConnection().getAutoCommit());
        }
    }

    @Test
    void globalChatAnswersEveryoneWithTheSharedHistory() throws Exception {
        try (TestServer ts = new TestServer(dir).set("group_conversations.mode", "global").start()) {
            ts.unlock(PluginTier.MEDIUM);
            ts.setField("globalChatManager", new GlobalChatManager(ts.plugin, ts.plugin.getDatabaseManager()));
            ts.server.getPluginManager().registerEvents(new ChatEventListener(ts.plugin), ts.plugin);
            StandInPlayer steve = ts.join("Steve");
            StandInPlayer alex = ts.join("Alex");

            // A line without a trigger word sends no request to the AI server.
            ts.server.chat(steve, "hello everyone");
            assertEquals(0, ts.ai.getRequests().size());
            // The leading name triggers an answer, and Alex, who did not ask, receives it too.
            ts.server.chat(steve, "Zaldaren where is spawn?");
            TestServer.await(() -> TestServer.saw(alex, "You said: where is spawn?"), "the first answer");
            // The reply echoes only the text after the "ai," trigger. The second request carries
            // two earlier messages: Steve's question and its answer.
            ts.server.chat(alex, "ai, and the nether?");
            TestServer.await(() -> TestServer.saw(steve, "You said: and the nether? (I remember 2 earlier messages)"), "the second answer");
            assertEquals(2, ts.ai.getRequests().size());
            assertEquals(2, alex.getMessages().stream().filter(m -> m.contains("You said:")).count());
            // The shared history sent with the second request tags each earlier line with its
            // speaker's name.
            String history = ts.ai.lastRequest().getAsJsonObject("body").get("messages").toString();
            assertTrue(history.contains("[Steve] where is spawn?"), history);
            // Four stored messages: two questions and two answers.
            assertEquals(4, ts.plugin.getGlobalChatManager().getMessageCount());
        }
    }

    @Test
    void proximityChatGroupsNearbyPlayersAndAnswersTheGroup() throws Exception {
        try (TestServer ts = new TestServer(dir).set("group_conversations.mode", "proximity")
                .set("group_conversations.proximity.radius", 20.0)
                .set("group_conversations.proximity.update_interval", 1).start()) {
            ts.unlock(PluginTier.MEDIUM);
            ProximityChatManager proximity = new ProximityChatManager(ts.plugin, ts.plugin.getDatabaseManager());
            ts.setField("proximityChatManager", proximity);
            ts.server.getPluginManager().registerEvents(new ChatEventListener(ts.plugin), ts.plugin);
            StandInPlayer steve = ts.join("Steve");
            StandInPlayer alex = ts.join("Alex");
            StandInPlayer notch = ts.join("Notch");
            StandInPlayer herobrine = ts.join("Herobrine");
            // Alex is at x=20 and Notch at x=100 in the same world. Herobrine is near the origin
            // but in the nether, so the world as well as the distance decides grouping.
            alex.setLocation("world", 20, 64, 0);
            notch.setLocation("world", 100, 64, 0);
            herobrine.setLocation("world_nether", 5, 64, 0);
            // The update task is started by hand, and no player has a group until it has run;
            // hence the wait below.
            proximity.startUpdateTask();

            TestServer.await(() -> proximity.getPlayerGroup(steve.getUniqueId()) != null, "a proximity group");
            assertEquals(proximity.getPlayerGroup(steve.getUniqueId()), proximity.getPlayerGroup(alex.getUniqueId()));
            assertNull(proximity.getPlayerGroup(notch.getUniqueId()));
            assertNull(proximity.getPlayerGroup(herobrine.getUniqueId()));

            // A player with no group is refused with the two-player message, and no request is
            // sent for him.
            ts.server.chat(notch, "ai anyone here?");
            ts.idle();
            assertTrue(TestServer.saw(notch, "You need at least 2 players nearby"), TestServer.joined(notch.getMessages()));
            ts.server.chat(steve, "ai what is this place?");
            TestServer.await(() -> TestServer.saw(alex, "You said: what is this place?"), "the group answer");
            ts.server.chat(alex, "bot, and now?");
            TestServer.await(() -> TestServer.saw(steve, "You said: and now? (I remember 2 earlier messages)"), "the second answer");
            // Answers reach only the group. The ungrouped players got nothing, and the two
            // requests match the two group questions.
            assertFalse(TestServer.saw(notch, "You said:") || TestServer.saw(herobrine, "You said:"));
            assertEquals(2, ts.ai.getRequests().size());

            // Moving Alex one block further out, from x=20 to x=21, dissolves the group on a later
            // update, so the test sits right at the 20-block radius.
            alex.setLocation("world", 21, 64, 0);
            TestServer.await(() -> proximity.getActiveGroupCount() == 0, "the group to be dissolved");
            assertNull(proximity.getPlayerGroup(steve.getUniqueId()));
        }
    }

    @Test
    void gameEventsGetCommentsWithCooldownsAndPlayerPreferences() throws Exception {
        // The four event types the test fires are switched on in the config before start.
        try (TestServer ts = new TestServer(dir).set("event_awareness.events.player_death", true)
                .set("event_awareness.events.player_level_up", true)
                .set("event_awareness.events.block_break_rare", true)
                .set("event_awareness.events.boss_killed", true).start()) {
            StandInPlayer steve = ts.join("Steve");
            StandInPlayer alex = ts.join("Alex");
            ts.unlock(PluginTier.MEDIUM);
            // Unlock builds no listeners, so the event listener is registered by hand.
            ts.server.getPluginManager().registerEvents(new EventAwarenessListener(ts.plugin), ts.plugin);

            // The first death produces a comment whose prompt includes the death message.
            ts.server.callEvent(new PlayerDeathEvent(steve, "Steve fell from a high place"));
            TestServer.await(() -> TestServer.saw(steve, "[EVENT] Player Death"), "the death comment");
            assertTrue(lastUserMessage(ts.ai.lastRequest()).contains("Death Message: Steve fell from a high place"));
            // A second death and a level-up fired straight after add no request: the count stays
            // at one.
            ts.server.callEvent(new PlayerDeathEvent(alex, "Alex drowned"));
            ts.server.callEvent(new PlayerLevelChangeEvent(steve, 5, 6));
            assertEquals(1, ts.ai.getRequests().size());

            // An unknown event name is rejected, and toggling player_level_up turns it off for
            // Alex only.
            ts.run(alex, "zaldaren events toggle no_such_event");
            ts.run(alex, "zaldaren events toggle player_level_up");
            assertTrue(TestServer.saw(alex, "Unknown event type") && TestServer.saw(alex, "Player Level Up is now §cdisabled."));
            // Alex's level-up now sends nothing, while Steve's later level-up still gets a comment
            // that Alex does not see.
            ts.server.callEvent(new PlayerLevelChangeEvent(alex, 4, 5));
            assertEquals(1, ts.ai.getRequests().size());
            ts.server.callEvent(new PlayerLevelChangeEvent(steve, 9, 10));
            TestServer.await(() -> TestServer.saw(steve, "New Level: 10"), "the level-up comment");
            assertFalse(TestServer.saw(alex, "You said:"));

            // set alone changes only the in-memory map, so the map is written to config.yml before
            // reloadConfig. In public mode Steve sees the comments on Alex's block break and boss
            // kill.
            ts.set("event_awareness.response_mode", "public").writeConfig();
            ts.plugin.reloadConfig();
            ts.server.callEvent(new BlockBreakEvent(new StandInBlock(ts.server, Material.DIAMOND_ORE, "world", 3, 12, 4), alex));
            TestServer.await(() -> TestServer.saw(steve, "Block Type: DIAMOND_ORE"), "the public comment");
            StandInLivingEntity dragon = new StandInLivingEntity(ts.server, EntityType.ENDER_DRAGON, "world_the_end", 0, 80, 0);
            dragon.setKiller(alex);
            ts.server.callEvent(new EntityDeathEvent(dragon));
            TestServer.await(() -> TestServer.saw(steve, "Boss Type: ENDER_DRAGON"), "the boss comment");

            // After toggle all, Alex's list marks his own disabled events, while player quit
            // carries the global marker instead.
            ts.run(alex, "zaldaren events toggle all");
            alex.clearMessages();
            ts.run(alex, "zaldaren events list");
            String list = TestServer.joined(alex.getMessages());
            assertTrue(list.contains("Player Death §7- When a player dies §c[DISABLED]"), list);
            assertTrue(list.contains("Player Quit §7- When a player leaves the server §8[DISABLED GLOBALLY]"), list);
        }
    }

    @Test
    void customProvidersFallBackOnlyWhenThePrimaryFails() throws Exception {
        // The backup AI server is started before the try and stopped in finally, because the
        // try-with-resources closes only the TestServer.
        AIServer backup = new AIServer(0, null);
        backup.start();
        try (TestServer ts = new TestServer(dir).set("rate_limiting.enabled", false)) {
            // Both providers are custom. The primary points at the fixture's AI server with an
            // extra header, and the fallback points at the backup server.
            ts.set("api.providers.primary", Map.of("type", "custom", "name", "Main", "base_url", ts.ai.getBaseUrl(),
                    "api_key", "sk-test-key", "model", "main-model", "headers", Map.of("X-Request-Id", "zal-7")));
            ts.set("api.providers.fallback", Map.of("type", "custom", "name", "Backup", "base_url", backup.getBaseUrl(),
                    "api_key", "none", "model", "backup-model"));
            ts.start().unlock(PluginTier.MEDIUM);
            // After unlock the provider manager is rebuilt from the config, so the fallback set
            // above takes part.
            ts.setField("providerManager", new ProviderFactory(ts.plugin).createProviderManager());
            StandInPlayer steve = ts.join("Steve");

            ts.run(steve, "zaldaren chat hello");
            TestServer.await(() -> TestServer.saw(steve, "You said: hello"), "the primary's answer");
            JsonObject sent = ts.ai.lastRequest();
            assertEquals("main-model", sent.getAsJsonObject("body").get("model").getAsString());
            // The extra header arrives with the primary's request and is looked up in lower case,
            // as the AI server records it.
            assertEquals("zal-7", sent.getAsJsonObject("headers").get("x-request-id").getAsString());
            assertTrue(backup.getRequests().isEmpty());

            // Stopping the primary's server makes the next request fail there, so the answer has
            // to come from the backup. The backup then holds exactly one request, carrying its own
            // model.
            ts.ai.stop();
            ts.run(steve, "zaldaren chat are you there?");
            TestServer.await(() -> TestServer.saw(steve, "You said: are you there?"), "the fallback's answer");
            List<JsonObject> backupRequests = backup.getRequests();
            assertEquals(1, backupRequests.size());
            assertEquals("backup-model", backupRequests.get(0).getAsJsonObject("body").get("model").getAsString());
            assertNotNull(ts.plugin.getProviderManager().getFallbackProvider());
        } finally {
            backup.stop();
        }
    }
}
