/*
 * Runs the BASIC-tier chat features end to end. Each test builds a TestServer on its own temporary
 * folder and sets its config before start(), inside try-with-resources so the server is closed
 * even when an assertion fails. Players join and send /zaldaren commands or plain chat. The tests
 * then wait for the echoed replies and check three things: the requests recorded by ts.ai, the
 * players' message logs, and the plug-in's managers for conversations, rate limits and the
 * language filter.
 */
package com.zaldaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.filter.LanguageFilter;
import com.zaldaren.ratelimit.RateLimitManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The BASIC-tier chat jobs, run as a player on the stand-in server with the AI stand-in answering. */
class BasicChatTest {

    /**
     * JUnit gives each test method a fresh folder, so stored history and config written by one
     * test do not carry over to the next.
     */
    @TempDir
    Path dir;

    @Test
    void chatAnswersWithHistoryAndRefusesRepeatsAndFilteredWords() throws Exception {
        // A one-second cooldown refuses the second command, which is sent at once, and lets the
        // third through after the 1100 ms wait.
        try (TestServer ts = new TestServer(dir).set("rate_limiting.cooldown_seconds", 1).start()) {
            StandInPlayer steve = ts.join("Steve");
            StandInPlayer alex = ts.join("Alex");
            // Only the reply to this first question is awaited later, after the quick second
            // command has been checked.
            ts.server.dispatchCommand(steve, "zaldaren chat What is a creeper?");
            // Sent before the first reply arrives: the first request already counts.
            ts.run(steve, "zaldaren chat too quick");
            assertTrue(TestServer.joined(steve.getMessages()).contains("before sending another message"));
            // The awaited text also holds the earlier "thinking" notice, so both phrases are
            // checked on the same string.
            String said = TestServer.awaitMessage(steve, "You said: What is a creeper?");
            assertTrue(said.contains("Zaldaren is thinking..."), said);
            assertTrue(said.contains("You said: What is a creeper?"), said);
            // Without chat.public_responses set, the reply reaches Alex too.
            assertTrue(TestServer.awaitMessage(alex, "You said").contains("You said: What is a creeper?"), "public reply is broadcast");

            // 1100 ms outlasts the one-second cooldown with a 100 ms margin.
            Thread.sleep(1100);
            ts.run(steve, "zaldaren chat And how do I beat one?");
            // Two earlier messages are the first question and its reply, both kept as history.
            said = TestServer.awaitMessage(steve, "I remember 2 earlier messages");
            assertTrue(said.contains("You said: And how do I beat one? (I remember 2 earlier messages)"), said);
            // The history travels in the messages array of the request body sent to the AI.
            JsonArray sent = ts.ai.lastRequest().getAsJsonObject("body").getAsJsonArray("messages");
            assertTrue(sent.toString().contains("What is a creeper?"), sent.toString());

            // The filter blocks this under the default preset, so no new request is made and the
            // last recorded one is still Steve's.
            ts.run(alex, "zaldaren chat you are a damn fool");
            assertTrue(TestServer.joined(alex.getMessages()).contains("inappropriate language"));
            assertFalse(ts.ai.lastRequest().toString().contains("damn"));
        }
    }

    @Test
    void namingTheBotInChatGetsAReplyAndOtherChatDoesNot() throws Exception {
        try (TestServer ts = new TestServer(dir).start()) {
            StandInPlayer steve = ts.join("Steve");
            // Chat that does not name the bot must make no AI request, checked once the server is
            // idle.
            ts.server.chat(steve, "just building a house");
            ts.idle();
            assertTrue(ts.ai.getRequests().isEmpty());

            // The expected echo "where do diamonds spawn?" shows the leading "Zaldaren," is
            // removed before the question is sent.
            ts.server.chat(steve, "Zaldaren, where do diamonds spawn?");
            // Named again before the reply: the cooldown already holds.
            ts.server.chat(steve, "Zaldaren, and gold?");
            String said = TestServer.awaitMessage(steve, "You said:");
            assertTrue(said.contains("You said: where do diamonds spawn?"), said);
            assertTrue(said.contains("before sending another message"), said);
            ts.idle();
            // Exactly one request: the second mention was refused by the default cooldown, not
            // queued.
            assertEquals(1, ts.ai.getRequests().size());
        }
    }

    @Test
    void reloadPicksUpTheEditedConfig() throws Exception {
        try (TestServer ts = new TestServer(dir).start()) {
            // The edits are written to the config file while the server runs; the reload command
            // is what makes the plug-in read them.
            ts.set("api.model", "edited-model").set("chat.public_responses", false).writeConfig();
            ts.run(ts.server.getConsoleSender(), "zaldaren reload");
            assertTrue(ts.output.stream().anyMatch(l -> l.contains("Provider setup:") && l.contains("edited-model")),
                    String.join("\n", ts.output));

            StandInPlayer steve = ts.join("Steve");
            StandInPlayer alex = ts.join("Alex");
            ts.run(steve, "zaldaren chat after reload");
            TestServer.awaitMessage(steve, "You said: after reload");
            assertEquals("edited-model", ts.ai.lastRequest().getAsJsonObject("body").get("model").getAsString());
            // With public_responses false, Alex must not see Steve's exchange.
            assertFalse(TestServer.joined(alex.getMessages()).contains("after reload"), "private reply");
        }
    }

    @Test
    void forgetAndPrivacyManageTheStoredHistory() throws Exception {
        // Rate limiting is off, so the six chats in the loop need no waits between them.
        try (TestServer ts = new TestServer(dir).set("rate_limiting.enabled", false).start()) {
            StandInPlayer steve = ts.join("Steve");
            ts.run(steve, "zaldaren forget");
            assertTrue(TestServer.joined(steve.getMessages()).contains("don't have any conversation history"));

            // Each reply is awaited before the next question, so six questions and six replies
            // give the 12 stored messages checked below.
            for (int i = 1; i <= 6; i++) {
                ts.run(steve, "zaldaren chat question " + i);
                TestServer.awaitMessage(steve, "You said: question " + i);
            }
            ts.run(steve, "zaldaren privacy view 2");
            String said = TestServer.joined(steve.getMessages());
            assertTrue(said.contains("Total messages: §b12"), said);
            assertTrue(said.contains("Page §b2§f/§b2"), said);
            assertTrue(said.contains("\"question 1\""), said);
            // A page argument that is not a number is refused with an error naming it.
            ts.run(steve, "zaldaren privacy view two");
            assertTrue(TestServer.joined(steve.getMessages()).contains("Invalid page number: two"));

            // Clearing the log first makes the count check read only the forget reply.
            steve.clearMessages();
            ts.run(steve, "zaldaren forget");
            assertTrue(TestServer.joined(steve.getMessages()).contains("Cleared 12 messages"));

            ts.run(steve, "zaldaren chat remember me?");
            TestServer.awaitMessage(steve, "You said: remember me?");
            ts.run(steve, "zaldaren privacy delete");
            // The one new question and its reply are the 2 deleted messages, which leaves a count
            // of 0.
            assertTrue(TestServer.joined(steve.getMessages()).contains("Deleted 2 conversation messages"));
            assertEquals(0, ts.plugin.getConversationManager().getMessageCount(steve.getUniqueId()));
        }
    }

    @Test
    void optOutIsStoredForANewPlayerAndTogglesBack() throws Exception {
        try (TestServer ts = new TestServer(dir).start()) {
            StandInPlayer newcomer = ts.join("Newcomer");
            ts.run(newcomer, "zaldaren privacy opt-out");
            // The opt-out is stored even though the newcomer has no conversation history yet.
            assertTrue(ts.plugin.getConversationManager().isOptedOut(newcomer.getUniqueId()));
            ts.run(newcomer, "zaldaren chat hello?");
            assertTrue(TestServer.joined(newcomer.getMessages()).contains("You have opted out"));
            assertTrue(ts.ai.getRequests().isEmpty());

            // The same command again toggles the player back in.
            ts.run(newcomer, "zaldaren privacy opt-out");
            assertTrue(TestServer.joined(newcomer.getMessages()).contains("You have OPTED IN"));
            assertFalse(ts.plugin.getConversationManager().isOptedOut(newcomer.getUniqueId()));
            ts.run(newcomer, "zaldaren privacy");
            assertTrue(TestServer.joined(newcomer.getMessages()).contains("You are opted in"));
        }
    }

    @Test
    void rateLimitWindowAndOps() throws Exception {
        // A cooldown of 0 leaves only the per-minute cap of 2 in force.
        try (TestServer ts = new TestServer(dir).set("rate_limiting.cooldown_seconds", 0)
                .set("rate_limiting.max_requests_per_minute", 2).start()) {
            RateLimitManager limits = ts.plugin.getRateLimitManager();
            StandInPlayer steve = ts.join("Steve");
            // Requests are recorded on the manager directly, with no chat: one recorded request
            // still passes the check, two reach the cap.
            limits.recordRequest(steve);
            assertTrue(limits.checkAllowed(steve).isAllowed());
            limits.recordRequest(steve);
            assertTrue(limits.checkAllowed(steve).getMessage().contains("Slow down"));
            // Ops pass the check even at the cap.
            steve.setOp(true);
            assertTrue(limits.checkAllowed(steve).isAllowed(), "ops are not limited");
        }
    }

    @Test
    void filterPresetsAndCustomWords() throws Exception {
        try (TestServer ts = new TestServer(dir).start()) {
            // Each preset maps to the expected results for the four texts below, in order; each
            // stricter preset blocks one more built-in word, and the custom word is blocked under
            // every preset, including off.
            Map<String, List<Boolean>> expected = Map.of(
                    "off", List.of(true, true, true, false),
                    "mild", List.of(false, true, true, false),
                    "moderate", List.of(false, false, true, false),
                    "strict", List.of(false, false, false, false));
            for (Map.Entry<String, List<Boolean>> preset : expected.entrySet()) {
                // The custom word "griefer" must match "Griefer", so matching ignores case.
                ts.set("language_filter.preset", preset.getKey()).set("language_filter.custom_words", List.of("griefer"));
                ts.writeConfig();
                ts.plugin.reloadConfig();
                // A new LanguageFilter is built after each reload, so each preset is checked on
                // its own filter.
                LanguageFilter filter = new LanguageFilter(ts.plugin);
                List<String> texts = List.of("oh shit", "what the hell", "that is stupid", "a Griefer again");
                for (int i = 0; i < texts.size(); i++) {
                    assertEquals(preset.getValue().get(i), filter.check(texts.get(i)).isAllowed(), preset.getKey() + ": " + texts.get(i));
                }
                // "hello" contains "hell" yet passes, because only whole words are matched.
                assertTrue(filter.check("this class has hello in it").isAllowed(), "whole words only");
            }
        }
    }

    @Test
    void historyKeepsTheNewestMessagesWithinTheTokenLimit() throws Exception {
        // A 12-token budget is too small for all four messages, so the oldest must be dropped.
        try (TestServer ts = new TestServer(dir).set("memory.max_context_tokens", 12).start()) {
            StandInPlayer steve = ts.join("Steve");
            var conversations = ts.plugin.getConversationManager();
            for (String text : List.of("first message is rather long indeed", "second one", "third one", "fourth one")) {
                conversations.saveUserMessage(steve.getUniqueId(), "Steve", text);
                // The 2 ms pause keeps the saves' times apart, so their order is clear.
                Thread.sleep(2);
            }
            List<ChatMessage> context = conversations.getConversationContext(steve.getUniqueId(), "Steve");
            List<String> contents = context.stream().map(ChatMessage::getContent).toList();
            assertFalse(contents.contains("first message is rather long indeed"), contents.toString());
            // The newest message comes last, so the context runs from oldest to newest.
            assertEquals("fourth one", contents.get(contents.size() - 1));
        }
    }
}
