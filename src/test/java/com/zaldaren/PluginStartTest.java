/*
 * Starts the plug-in at the BASIC tier and checks what a player meets first. It covers the files
 * created on enable, help text and tab completion filtered by permission, and the usage and
 * unknown-command replies. It also checks that the gated subcommands are refused by tier even for
 * an operator.
 */
package com.zaldaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class PluginStartTest {

    @TempDir
    Path dir;

    @Test
    void enablesAndListsTheCommandsAPlayerMayUse() throws Exception {
        // startAsIs writes no config first, so config.yml here is the default the plug-in writes
        // itself, alongside the zaldaren.db database file.
        try (TestServer ts = new TestServer(dir).startAsIs()) {
            assertTrue(Files.exists(ts.dataFolder().resolve("config.yml")));
            assertTrue(Files.exists(ts.dataFolder().resolve("zaldaren.db")));
            assertTrue(ts.output.stream().anyMatch(l -> l.contains("Zaldaren enabled successfully")));

            StandInPlayer steve = ts.join("Steve");
            ts.run(steve, "zaldaren help");
            String help = TestServer.joined(steve.getMessages());
            assertTrue(help.contains("/zaldaren chat"), help);
            assertTrue(help.contains("/zaldaren privacy"), help);
            // Steve is not yet an operator, so reload is left out of his help.
            assertFalse(help.contains("/zaldaren reload"), help);
        }
    }

    @Test
    void logsTheProviderAndCompletesSubcommands() throws Exception {
        try (TestServer ts = new TestServer(dir).start()) {
            assertTrue(ts.output.stream().anyMatch(l -> l.contains("Provider setup:")), String.join("\n", ts.output));
            StandInPlayer steve = ts.join("Steve");
            // Completing the first word lists the player's subcommands without reload. A typed
            // prefix narrows the list, so "pr" leaves only privacy.
            List<String> first = ts.server.tabComplete(steve, "zaldaren ");
            assertTrue(first.containsAll(List.of("help", "chat", "forget", "privacy")), first.toString());
            assertFalse(first.contains("reload"), first.toString());
            assertEquals(List.of("privacy"), ts.server.tabComplete(steve, "zaldaren pr"));
            steve.setOp(true);
            // As an operator Steve gets the update subcommands, and kb info completes to nothing
            // at BASIC.
            assertEquals(List.of("check", "info", "download"), ts.server.tabComplete(steve, "zaldaren update "));
            assertEquals(List.of(), ts.server.tabComplete(steve, "zaldaren kb info "));
            // No completion call may have logged an unhandled exception.
            assertFalse(String.join("\n", ts.output).contains("Unhandled exception"), String.join("\n", ts.output));
        }
    }

    @Test
    void dispatcherShowsUsageUnknownAndRefusesWithoutPermission() throws Exception {
        try (TestServer ts = new TestServer(dir).start()) {
            StandInPlayer steve = ts.join("Steve");
            // A missing argument, an unknown subcommand and a command above the player's
            // permission each give their own reply.
            ts.run(steve, "zaldaren chat");
            ts.run(steve, "zaldaren frobnicate");
            ts.run(steve, "zaldaren reload");
            String said = TestServer.joined(steve.getMessages());
            assertTrue(said.contains("Usage: /zaldaren chat <message>"), said);
            assertTrue(said.contains("Unknown command: frobnicate. Use /zaldaren help"), said);
            assertTrue(said.contains("You don't have permission"), said);

            steve.clearMessages();
            // Even as an operator, each gated subcommand is refused at BASIC with its own tier
            // message: Medium for group and events, MAX for bots, kb and dashboard.
            steve.setOp(true);
            for (String gated : List.of("group", "events", "bots", "kb", "dashboard")) {
                ts.run(steve, "zaldaren " + gated);
            }
            said = TestServer.joined(steve.getMessages());
            assertTrue(said.contains("Group conversations require Medium tier"), said);
            assertTrue(said.contains("Event management requires Medium tier"), said);
            assertTrue(said.contains("This feature requires a MAX tier license."), said);
            assertTrue(said.contains("Knowledge bases require MAX tier"), said);
            assertTrue(said.contains("Dashboard requires MAX tier"), said);
        }
    }
}
