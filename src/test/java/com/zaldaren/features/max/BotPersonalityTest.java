package com.zaldaren.features.max;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zaldaren.TestServer;
import com.zaldaren.core.PluginTier;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** MAX job: bot personalities, each with its own provider, prompt and history, chosen with /zaldaren bots. */
class BotPersonalityTest {

    /**
     * JUnit gives each test a new temporary directory, which TestServer uses as the server folder.
     */
    @TempDir
    Path dir;

    @Test
    void botsAreListedSwitchedAndAnswerWithTheirOwnProviderPromptAndHistory() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (TestServer ts = new TestServer(dir)) {
            // Helper is the default, so the first switch to bard is a real change and not an
            // "already using" case.
            ts.set("rate_limiting.enabled", false).set("bots.enabled", true).set("bots.default_bot", "helper");
            ts.set("bots.personalities", List.of(
                    Map.of("name", "helper", "personality", "helper", "system_prompt", "",
                            "provider", Map.of("type", "custom", "name", "Stand-in", "base_url", ts.ai.getBaseUrl(),
                                    "api_key", "sk-test-key", "model", "helper-model")),
                    Map.of("name", "bard", "personality", "roleplay", "system_prompt", "You are a bard.",
                            "provider", Map.of("type", "openai", "api_key", "sk-test-key", "model", "bard-model"),
                            "rate_limit", Map.of("cooldown_seconds", 7, "max_per_minute", 4)),
                    // the harmless mistake: a custom provider without base_url is skipped
                    Map.of("name", "broken", "personality", "companion",
                            "provider", Map.of("type", "custom", "api_key", "k", "model", "m"))));
            // Settings are written before start() so that the plug-in loads them at startup.
            ts.start();
            ts.unlock(PluginTier.MAX);
            StandInPlayer steve = ts.join("Steve");

            // The second switch to bard comes after a failed switch to ghost and hits the "already
            // using" branch, so the failed switch left bard active.
            ts.run(steve, "zaldaren bots switch bard");
            ts.run(steve, "zaldaren bots current");
            ts.run(steve, "zaldaren bots switch ghost");
            ts.run(steve, "zaldaren bots switch bard");
            String said = TestServer.joined(steve.getMessages());
            assertTrue(said.contains("Switched to bot personality: bard"), said);
            assertTrue(said.contains("Your active bot: bard"), said);
            assertTrue(said.contains("Bot 'ghost' not found"), said);
            assertTrue(said.contains("You are already using 'bard'"), said);

            // Clearing the messages makes the list and info checks see only their own output.
            steve.clearMessages();
            ts.run(steve, "zaldaren bots list");
            ts.run(steve, "zaldaren bots info");
            ts.run(steve, "zaldaren bots info helper");
            said = TestServer.joined(steve.getMessages());
            assertTrue(said.contains("bard - roleplay personality using OpenAI (bard-model) [ACTIVE]"), said);
            assertTrue(said.contains("helper - helper personality using Stand-in (helper-model)"), said);
            assertFalse(said.contains("broken"), said);
            // Info without a name describes the active bot, bard. The 7s and 4/min come from
            // bard's rate_limit map.
            assertTrue(said.contains("Model: bard-model") && said.contains("7s cooldown, 4/min max"), said);
            assertTrue(said.contains("Status: ACTIVE") && said.contains("Provider: Stand-in"), said);

            TestSupport.chat(ts, steve, "one", "You said: one");
            JsonObject body = ts.ai.lastRequest().getAsJsonObject("body");
            assertEquals("bard-model", body.get("model").getAsString());
            // Bard's configured prompt is sent as-is as the first message.
            assertEquals("You are a bard.", systemPrompt(body));

            ts.run(steve, "zaldaren bots switch helper");
            steve.clearMessages();
            said = TestSupport.chat(ts, steve, "two", "You said: two");
            body = ts.ai.lastRequest().getAsJsonObject("body");
            assertEquals("helper-model", body.get("model").getAsString());
            // Helper's system_prompt is empty, so the prompt sent is one the plug-in supplies,
            // checked only by its opening words.
            assertTrue(systemPrompt(body).startsWith("You are a concise Minecraft server AI."), systemPrompt(body));
            assertFalse(said.contains("I remember"), said);

            ts.run(steve, "zaldaren bots switch bard");
            steve.clearMessages();
            // The count of 2 is one exchange's worth, bard's "one", so helper's "two" exchange did
            // not join bard's history.
            TestSupport.chat(ts, steve, "three", "You said: three (I remember 2 earlier messages)");
        }
    }

    /**
     * Fails the test unless the first message of the request has the system role, then returns its
     * text.
     */
    private static String systemPrompt(JsonObject body) {
        JsonObject first = body.getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("system", first.get("role").getAsString());
        return first.get("content").getAsString();
    }
}
