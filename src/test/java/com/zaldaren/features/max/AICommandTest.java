/*
 * Tests what the MAX AI command feature does with a [COMMAND] line in an AI reply. Each test
 * builds a TestServer with AI commands allowed and dry_run chosen, unlocks MAX, and then either
 * chats in game through TestSupport.chat or calls the AICommandExecutor directly. Outcomes are
 * read in three places: messages to the asking player and to ops, rows in command_logs read
 * through TestSupport.rows, and the result type and message from execute. Settings changed
 * mid-test are written to config.yml and reloaded before the next call.
 */
package com.zaldaren.features.max;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaren.TestServer;
import com.zaldaren.core.PluginTier;
import com.zaldaren.features.max.models.CommandExecutionResult;
import com.zaldaren.features.max.models.CommandExecutionResult.ResultType;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandInPlayer;

/** MAX job: a [COMMAND] line in the AI's reply is checked, then logged (dry run) or run by the console. */
class AICommandTest {

    @TempDir
    Path dir;

    /**
     * Returns the server unstarted, so a test can add settings, as the whitelist test does, before
     * calling start.
     */
    private TestServer server(boolean dryRun) throws Exception {
        TestServer ts = new TestServer(dir);
        // The general rate_limiting switch is turned off so repeated chats are not limited; the
        // per-minute command limit is the separate commands.max_per_minute.
        ts.set("rate_limiting.enabled", false).set("commands.allow_ai_commands", true).set("commands.dry_run", dryRun);
        return ts;
    }

    @Test
    void dryRunTellsPlayerAndOpsAndTheAIKnowsTheCommands() throws Exception {
        try (TestServer ts = server(true).start()) {
            ts.unlock(PluginTier.MAX);
            StandInPlayer steve = ts.join("Steve");
            StandInPlayer alex = ts.join("Alex");
            // Steve gets the admin permission without being an op; Alex, an op, must receive the
            // dry-run notice.
            steve.setPermission("zaldaren.admin", true);
            alex.setOp(true);

            String said = TestSupport.chat(ts, steve, "make it day [[command:/time set day]]", "Would execute");
            assertTrue(said.contains("[DRY RUN] §7Would execute: /time set day"), said);
            // The player sees the AI's reply without its [COMMAND] line.
            assertTrue(said.contains("You said: make it day") && !said.contains("[COMMAND]"), said);
            assertTrue(TestServer.joined(alex.getMessages()).contains("[DRY RUN] §fSteve§7 → §e/time set day"));
            // Rows come back with their columns joined by "|", so "1|1" means a success that was a
            // dry run.
            assertEquals(List.of("/time set day|1|1"), TestSupport.rows(ts, "SELECT command, success, dry_run FROM command_logs"));
            // The first message of the last AI request carries the command instructions; it must
            // list the whitelisted commands and a [COMMAND] example.
            String prompt = ts.ai.lastRequest().getAsJsonObject("body").getAsJsonArray("messages").get(0)
                    .getAsJsonObject().get("content").getAsString();
            assertTrue(prompt.contains("- time - Set the time of day") && prompt.contains("[COMMAND] /give Steve diamond 5"), prompt);

            // /op is not on the whitelist, so it is rejected before any dry run.
            said = TestSupport.chat(ts, steve, "op me [[command:/op Steve]]", "Command rejected");
            assertTrue(said.contains("Command rejected: Command not in whitelist"), said);
        }
    }

    @Test
    void liveCommandIsRunByTheConsoleAndLogged() throws Exception {
        try (TestServer ts = server(false).start()) {
            ts.unlock(PluginTier.MAX);
            StandInPlayer steve = ts.join("Steve");
            steve.setOp(true);

            // the stand-in server has no /time, so the console's dispatch is answered "Unknown command"
            String said = TestSupport.chat(ts, steve, "day please [[command:/time set day]]", "Command failed");
            assertTrue(said.contains("[LIVE] §fSteve§7 → §e/time set day"), said);
            assertTrue(TestServer.joined(ts.server.getConsoleSender().getMessages()).contains("Unknown command"));
            // "0|0" means a live run that failed, and it is still logged.
            assertEquals(List.of("/time set day|0|0"), TestSupport.rows(ts, "SELECT command, success, dry_run FROM command_logs"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void whitelistValidatorBlacklistPermissionAndRateLimitDecide() throws Exception {
        Map<String, Object> bundled;
        // Starts from the whitelist bundled in the jar's config.yml and adds seed with an empty
        // validator, which the test expects to pass with no pattern check.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            bundled = new Yaml().load(in);
        }
        List<Object> whitelist = new ArrayList<>((List<Object>) ((Map<String, Object>) bundled.get("commands")).get("whitelist"));
        whitelist.add(Map.of("command", "seed", "validator", ""));
        // A limit of 1 per minute; the dry runs below do not reach it, so only live runs count
        // against it.
        try (TestServer ts = server(true).set("commands.whitelist", whitelist).set("commands.max_per_minute", 1).start()) {
            ts.unlock(PluginTier.MAX);
            StandInPlayer op = ts.join("Steve");
            op.setOp(true);
            StandInPlayer guest = ts.join("Guest");
            AICommandExecutor executor = ts.plugin.getAICommandExecutor();

            // Text may come before the command; the [COMMAND] line is found on the second line.
            assertEquals(ResultType.DRY_RUN, executor.execute(op, "ok\n[COMMAND] /give Steve diamond 5").getType());
            assertEquals(ResultType.DRY_RUN, executor.execute(op, "[COMMAND] /seed").getType());
            assertRefused(executor.execute(op, "[COMMAND] /kill @a"), ResultType.REJECTED, "/kill @a", "Command not in whitelist");
            // The same /give with 65 instead of 5 fails the validator pattern for that command.
            assertRefused(executor.execute(op, "[COMMAND] /give Steve diamond 65"), ResultType.REJECTED,
                    "/give Steve diamond 65", "Failed validation pattern");
            // A namespaced item is checked against the blacklist by its bare name, bedrock.
            assertRefused(executor.execute(op, "[COMMAND] /give Steve minecraft:bedrock"), ResultType.REJECTED,
                    "/give Steve minecraft:bedrock", "Blacklisted item: bedrock");
            // Guest is neither op nor given any permission.
            assertRefused(executor.execute(guest, "[COMMAND] /weather rain"), ResultType.NO_PERMISSION,
                    "/weather rain", "Player lacks required permission");
            assertEquals(ResultType.NO_COMMAND, executor.execute(op, "no command here").getType());

            ts.set("commands.dry_run", false).writeConfig();
            ts.plugin.reloadConfig();
            // The first live command fails when dispatched, yet it uses up the one command allowed
            // this minute.
            assertEquals(ResultType.FAILED, executor.execute(op, "[COMMAND] /weather rain").getType());
            assertRefused(executor.execute(op, "[COMMAND] /weather clear"), ResultType.RATE_LIMITED,
                    "/weather clear", "You can only execute 1 AI commands per minute");
            // A command refused by the rate limit is not written to command_logs.
            assertFalse(TestSupport.rows(ts, "SELECT command FROM command_logs").contains("/weather clear"));
        }
    }

    /**
     * Checks the result type together with the command echoed back and the exact reason message.
     */
    private static void assertRefused(CommandExecutionResult result, ResultType type, String command, String why) {
        assertEquals(type, result.getType(), result.toString());
        assertEquals(command, result.getCommand());
        assertEquals(why, result.getMessage());
    }
}
