/*
 * Exercises Discord through a DiscordSRV registered on the TestServer with a Jda that records what
 * the bot posts in each channel and direct message, and through a WebhookServer that collects the
 * alert embeds. start() registers DiscordSRV before the server starts. It checks that the plug-in
 * turns the hook down at the base tier, unlocks MEDIUM and installs a freshly initialised
 * IntegrationManager. ask posts a message and blocks until the channel has the expected number of
 * new bot posts, so n = 0 marks a message that gets no channel post. The server lives in a field
 * and is closed by the @AfterEach method.
 */
package com.zaldaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.zaldaren.core.PluginTier;
import com.zaldaren.features.max.AICommandExecutor;
import com.zaldaren.integrations.IntegrationManager;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.AccountLinkedEvent;
import github.scarsz.discordsrv.api.events.AccountUnlinkedEvent;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInDiscord;
import standin.StandInDiscord.DiscordMessage;
import standin.StandInDiscord.DiscordUser;
import standin.StandInDiscord.GuildChannel;
import standin.StandInDiscord.Jda;
import standin.StandInPlayer;
import standin.WebhookServer;
import standin.WebhookServer.Embed;

/** Discord through DiscordSRV (MEDIUM) and the webhook alerts (MAX), run behind the licence check with TestServer.unlock. */
class DiscordTest {

    @TempDir
    Path dir;

    /**
     * Set by start() or by the webhook test; it stays null if a test fails before creating it,
     * which close() allows for.
     */
    private TestServer ts;
    private final Jda jda = new Jda("Zaldaren");
    private final DiscordUser bot = jda.getSelfUser();
    /**
     * Only general's id goes into the allowed-channel settings; random shows that other channels
     * are ignored.
     */
    private final GuildChannel general = new GuildChannel("general");
    private final GuildChannel random = new GuildChannel("random");

    /**
     * The false flag marks a human user; the Helper user built with true must be ignored.
     */
    private static DiscordUser user(String name) {
        return new DiscordUser(StandInDiscord.nextId(), name, false);
    }

    /**
     * DiscordSRV is loaded first with #general allowed for mentions and names; once MEDIUM is unlocked the hook is
     * built as the plug-in builds it at enable, by its IntegrationManager.
     */
    private void start(Object... settings) throws Exception {
        ts = new TestServer(dir).set("discord.mode", "discordsrv")
                .set("discord.discordsrv.direct_mention.allowed_channels", List.of(general.getId()))
                .set("discord.discordsrv.name_mention.allowed_channels", List.of(general.getId()));
        // Settings come as key/value pairs at even and odd positions; an odd count makes
        // settings[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            ts.set((String) settings[i], settings[i + 1]);
        }
        // DiscordSRV is registered and given the Jda before start(), so the plug-in finds it while
        // enabling.
        DiscordSRV discordSrv = new DiscordSRV();
        ts.server.registerPlugin("DiscordSRV", discordSrv);
        discordSrv.setJda(jda);
        ts.start();
        assertTrue(ts.output.contains("[Zaldaren] INFO: DiscordSRV detected but requires Medium tier or higher"));
        // Enable has already run at the lower tier, so the hook is built by hand after the unlock.
        // setField puts it where the plug-in keeps its integrationManager.
        ts.unlock(PluginTier.MEDIUM);
        IntegrationManager integrations = new IntegrationManager(ts.plugin);
        integrations.initialize();
        ts.setField("integrationManager", integrations);
        assertTrue(integrations.isDiscordSRVEnabled());
    }

    /** Posts and waits until the bot has sent n more things to the channel. */
    private DiscordMessage ask(GuildChannel channel, DiscordUser author, String text, int n) throws Exception {
        // Counting before posting makes the wait count only posts caused by this message.
        int before = channel.getSent().size();
        // A mention carries both the mention text and the mentioned user, so "@bot" supplies both.
        DiscordMessage message = jda.post(channel, author, text.replace("@bot", bot.getAsMention()),
                text.contains("@bot") ? new DiscordUser[] {bot} : new DiscordUser[0]);
        // With n = 0 the condition already holds, so the call returns at once.
        TestServer.await(() -> channel.getSent().size() >= before + n, "the reply");
        return message;
    }

    private String lastSent(GuildChannel channel) {
        List<String> sent = channel.getSent();
        return sent.get(sent.size() - 1);
    }

    @AfterEach
    void close() {
        if (ts != null) {
            ts.close();
        }
    }

    @Test
    void mentionsQuestionsAndPrefixGetEmbedAnswersAndNamingGetsTheCasualReply() throws Exception {
        // The system prompt is 6 + 4100 = 4106 characters, more than the 4096 characters Discord
        // allows in an embed description.
        start("discord.discordsrv.command_prefix.enabled", true,
                "discord.discordsrv.command_prefix.allowed_channels", List.of(general.getId()),
                "bot.system_prompt", "Rules:" + "x".repeat(4100));
        DiscordUser alice = user("Alice");
        DiscordMessage m = ask(general, alice, "@bot what is a creeper", 1);
        // Success leaves ✅ as the only reaction on the question.
        assertEquals(List.of("✅"), m.getReactions());
        // The ⏳ reaction is added while the answer is pending and removed afterwards, as both
        // output lines show.
        assertTrue(ts.output.contains("[discord #general] +⏳ on Alice: " + bot.getAsMention() + " what is a creeper"));
        assertTrue(ts.output.contains("[discord #general] -⏳ on Alice: " + bot.getAsMention() + " what is a creeper"));
        String embed = lastSent(general);
        // The embed quotes the asker's mention and question before the answer, in colour #5865F2.
        assertTrue(embed.startsWith("Embed{title=🤖 Zaldaren, description=**" + alice.getAsMention()
                + " asked:**\nwhat is a creeper\n\nYou said: what is a creeper, color=#5865F2"), embed);
        assertTrue(embed.contains("footer=Powered by Zaldaren"), embed);

        // Naming the bot at the start or in the middle, in any case, and the "!AI" prefix all
        // count as questions; only the text after the prefix is echoed.
        ask(general, user("Bob"), "Zaldaren, how do I tame a wolf?", 1);
        assertTrue(lastSent(general).contains("You said: Zaldaren, how do I tame a wolf?"));
        ask(general, user("Cleo"), "could zaldaren help me build", 1);
        assertTrue(lastSent(general).contains("You said: could zaldaren help me build"));
        ask(general, user("Dan"), "!AI what time is it", 1);
        assertTrue(lastSent(general).contains("You said: what time is it,"));
        assertEquals(4, ts.ai.getRequests().size());

        // A message that only names the bot gets the fixed casual embed and makes no AI request,
        // so the count stays at 4.
        m = ask(general, user("Eve"), "I think Zaldaren is neat", 1);
        assertEquals(List.of("✅"), m.getReactions());
        assertEquals("Embed{title=👋 Zaldaren, description=I heard my name? How can I help?, color=#5865F2}", lastSent(general));
        // A bare mention gets a fixed plain prompt and also makes no request.
        ask(general, user("Finn"), "@bot ", 1);
        assertEquals("How can I help you? Ask me a question!", lastSent(general));
        // "!aihello" has no space after the prefix and is not a command. No post is expected, so
        // this test posts and idles instead of calling ask.
        jda.post(general, user("Gus"), "!aihello");
        ts.idle();
        assertEquals(4, ts.ai.getRequests().size());

        // The reply holds 280 × 17 = 4760 characters of repeats, too long for one embed, so it
        // arrives as two parts.
        ask(general, user("Hal"), "@bot Blocks stack. " + "Sand falls down. ".repeat(280), 2);
        List<String> parts = general.getSent().subList(general.getSent().size() - 2, general.getSent().size());
        // For a question this long, the first part starts with the answer and has no "asked"
        // header; the second has no title.
        assertTrue(parts.get(0).startsWith("Embed{title=🤖 Zaldaren, description=You said: Blocks stack."), parts.get(0));
        assertTrue(parts.get(0).contains("footer=(continued 1/2)") && parts.get(1).contains("footer=(continued 2/2)"), parts.toString());
        assertTrue(parts.get(1).startsWith("Embed{description=Sand falls down."), parts.get(1));

        // A long reply to a short question: the first part carries the question and stays within Discord's limit.
        String question = "[[echo-system]] " + "why ".repeat(20).trim();
        // With a 20-word question, the first part still carries the question header, and the
        // answer continues into a second part.
        ask(general, user("Ian"), "@bot " + question, 2);
        parts = general.getSent().subList(general.getSent().size() - 2, general.getSent().size());
        assertTrue(parts.get(0).contains(" asked:**\n" + question + "\n\nYou said: " + question), parts.get(0));
        assertTrue(parts.get(1).contains("footer=(continued 2/2)"), parts.get(1));

        // This message ends in an error reply, marked with ❌ instead of ✅.
        m = ask(general, user("Ida"), "@bot [[fail]]", 1);
        assertEquals(List.of("❌"), m.getReactions());
        assertTrue(lastSent(general).startsWith("Embed{title=❌ Error, description=Sorry, I encountered an error"), lastSent(general));
    }

    @Test
    void plainTextWhenEmbedsAreOffAndNothingForOtherChannelsBotsOrPlainChat() throws Exception {
        // With embeds off, replies are plain text behind a bold "[Zaldaren]" tag.
        start("discord.discordsrv.response_style.use_embeds", false);
        ask(general, user("Alice"), "@bot hi there", 1);
        assertEquals("**[Zaldaren]** You said: hi there", lastSent(general));
        ask(general, user("Bob"), "hey zaldaren", 1);
        assertEquals("**[Zaldaren]** I heard my name? How can I help?", lastSent(general));

        // Clearing makes the check below see only posts caused by the messages that must be
        // ignored.
        general.clearSent();
        // Ignored, in order: a mention in random, naming in random, a bot author, general chat
        // with neither, and "!ai" while this test leaves the prefix off. They are posted without
        // ask because no reply is expected.
        List<DiscordMessage> ignored = List.of(
                jda.post(random, user("Cleo"), bot.getAsMention() + " hi", bot),
                jda.post(random, user("Dan"), "Zaldaren, where is spawn?"),
                jda.post(general, new DiscordUser(StandInDiscord.nextId(), "Helper", true), bot.getAsMention() + " hi", bot),
                jda.post(general, user("Eve"), "what about diamonds?"),
                jda.post(general, user("Finn"), "!ai hello"));
        ts.idle();
        assertTrue(general.getSent().isEmpty() && random.getSent().isEmpty());
        assertTrue(ignored.stream().allMatch(m -> m.getReactions().isEmpty()));
        // Only Alice's mention made a request; the casual reply to "hey zaldaren" makes none.
        assertEquals(1, ts.ai.getRequests().size());
    }

    @Test
    void overTheDiscordRateLimitGetsTheClockAndADirectMessage() throws Exception {
        // A cooldown of one second and a cap of two requests per minute.
        start("discord.discordsrv.rate_limiting.cooldown_seconds", 1,
                "discord.discordsrv.rate_limiting.max_requests_per_minute", 2);
        DiscordUser alice = user("Alice");
        ask(general, alice, "@bot one", 1);
        // The refusal posts nothing in the channel, so n = 0. The user gets ⏰ on the message and a
        // direct-message embed in colour #FFC800.
        DiscordMessage m = ask(general, alice, "@bot two", 0);
        assertEquals(List.of("⏰"), m.getReactions());
        assertEquals(List.of("Embed{title=⏰ Slow Down, description=Please wait **1 second** before sending another message., color=#FFC800}"),
                alice.getDirectChannel().getSent());
        assertTrue(ts.output.contains("[discord @Alice] " + alice.getDirectChannel().getSent().get(0)));

        // At about t = 1 s, "three" is the second counted request; the refused "two" did not
        // count, or this would fail. At about t = 2 s, "four" hits the cap of 2 and gets the
        // plain-text notice.
        Thread.sleep(1000);
        ask(general, alice, "@bot three", 1);
        Thread.sleep(1000);
        m = ask(general, alice, "@bot four", 0);
        assertEquals(List.of("⏰"), m.getReactions());
        assertEquals("You've sent **2 messages** in the last minute. Please slow down.", alice.getDirectChannel().getSent().get(1));
        assertEquals(2, ts.ai.getRequests().size());
    }

    @Test
    void aSecondMessageCarriesTheFirstAndALinkedAccountSharesItsMinecraftHistory() throws Exception {
        // Cooldown 0, so the second question can follow the first at once.
        start("discord.discordsrv.rate_limiting.cooldown_seconds", 0);
        DiscordUser alice = user("Alice");
        ask(general, alice, "@bot first question", 1);
        ask(general, alice, "@bot second question", 1);
        assertTrue(lastSent(general).contains("You said: second question (I remember 2 earlier messages)"), lastSent(general));
        JsonArray sent = ts.ai.lastRequest().getAsJsonObject("body").getAsJsonArray("messages");
        // After the first entry, the request carries the earlier question and its reply, in that
        // order.
        assertEquals("first question", sent.get(1).getAsJsonObject().get("content").getAsString());
        assertEquals("You said: first question", sent.get(2).getAsJsonObject().get("content").getAsString());

        StandInPlayer steve = ts.join("Steve");
        ts.run(steve, "zaldaren chat where is my base");
        TestServer.await(() -> TestServer.joined(steve.getMessages()).contains("You said: where is my base"), "the reply");
        DiscordUser bob = user("Bob");
        // Linking Bob to Steve makes Bob's first Discord question see Steve's in-game question and
        // reply as 2 earlier messages.
        DiscordSRV.api.callEvent(new AccountLinkedEvent(bob, steve));
        ask(general, bob, "@bot remind me", 1);
        assertTrue(lastSent(general).contains("You said: remind me (I remember 2 earlier messages)"), lastSent(general));
        assertTrue(ts.ai.lastRequest().toString().contains("where is my base"));

        // Once the plug-in is disabled, the hook no longer answers Discord.
        ts.server.getPluginManager().disablePlugin(ts.plugin);
        // No reply is expected, so the message is posted directly rather than through ask.
        DiscordMessage late = jda.post(general, alice, bot.getAsMention() + " still there?", bot);
        assertTrue(late.getReactions().isEmpty());
    }

    @Test
    void accountLinkAndUnlinkEventsStoreAndRemoveTheLink() throws Exception {
        start();
        // Offline players are enough, since linking needs only their ids.
        StandInPlayer steve = ts.server.offlinePlayer("Steve");
        StandInPlayer alex = ts.server.offlinePlayer("Alex");
        DiscordUser bob = user("Bob");
        DiscordSRV.api.callEvent(new AccountLinkedEvent(bob, steve));
        var db = ts.plugin.getDatabaseManager();
        assertEquals(steve.getUniqueId(), db.getLinkedMinecraftAccount(bob.getId()));
        assertTrue(ts.output.contains("[Zaldaren] INFO: Account linked: Discord " + bob.getId() + " ↔ Minecraft " + steve.getUniqueId()));

        // Linking Bob to Alex replaces the link to Steve instead of adding a second one.
        DiscordSRV.api.callEvent(new AccountLinkedEvent(bob, alex));
        assertEquals(alex.getUniqueId(), db.getLinkedMinecraftAccount(bob.getId()));
        assertNull(db.getLinkedDiscordAccount(steve.getUniqueId()));
        // Unlinking Steve, who is no longer linked, leaves the Bob–Alex link in place.
        DiscordSRV.api.callEvent(new AccountUnlinkedEvent(steve));
        assertEquals(bob.getId(), db.getLinkedDiscordAccount(alex.getUniqueId()));
        DiscordSRV.api.callEvent(new AccountUnlinkedEvent(alex));
        assertNull(db.getLinkedMinecraftAccount(bob.getId()));
    }

    @Test
    void aiCommandAndHighOrCriticalModerationPostTheirWebhookAlerts() throws Exception {
        // The lambda reads the ts field only when a line arrives, so it can be built before ts is
        // set.
        WebhookServer hook = new WebhookServer(line -> ts.server.out(line));
        // Port 0 asks the system for a free port; getUrl reports the one taken.
        hook.start(0);
        try {
            ts = new TestServer(dir).set("webhooks.discord.enabled", true).set("webhooks.discord.url", hook.getUrl())
                    .set("moderation.enabled", true).set("commands.allow_ai_commands", true).start();
            ts.unlock(PluginTier.MAX);
            StandInPlayer admin = ts.join("Admin");
            admin.setOp(true);
            // The AI's [COMMAND] line in dry run, then live (the stand-in server knows no /time, so it fails).
            ts.run(admin, "zaldaren chat [[command:/time set day]]");
            TestServer.await(() -> TestServer.joined(admin.getMessages()).contains("Would execute"), "the reply");
            // The first run only reported "Would execute"; turning dry_run off makes the second
            // run execute the command.
            ts.set("commands.dry_run", false).writeConfig();
            ts.plugin.reloadConfig();
            ts.setField("aiCommandExecutor", new AICommandExecutor(ts.plugin));
            ts.run(admin, "zaldaren chat [[command:/time set day]] now");
            TestServer.await(() -> TestServer.joined(admin.getMessages()).contains("Command failed"), "the reply");
            // Both command alerts share this description up to the status.
            String command = "**Player:** Admin\n**Command:** `/time set day`\n**Status:** ";

            StandInPlayer steve = ts.join("Steve");
            // These two messages are expected to be flagged at HIGH and CRITICAL severity.
            ts.run(steve, "zaldaren chat nobody likes you");
            ts.run(steve, "zaldaren chat watch your back");
            String moderation = "**Player:** Steve\n**Severity:** %s\n**Action:** BLOCK\n**Reason:** Message flagged by moderation system";
            // Exactly these four alerts, in order, with their titles and colours.
            assertEquals(List.of(
                    new Embed("🔍 AI Command (Dry Run)", command + "✅ Success", 0xFFA500),
                    new Embed("⚠️ AI Command Executed", command + "❌ Failed", 0xFF0000),
                    new Embed("🚨 Moderation Action", moderation.formatted("HIGH"), 0xFF4500),
                    new Embed("🚨 Moderation Action", moderation.formatted("CRITICAL"), 0xFF0000)), hook.getEmbeds());
            assertFalse(ts.output.stream().anyMatch(l -> l.contains("Discord webhook returned status")));
        } finally {
            // Only the webhook server is stopped here; the TestServer is closed by the @AfterEach
            // method.
            hook.stop();
        }
    }
}
