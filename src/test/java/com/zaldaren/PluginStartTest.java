package com.zaldaren;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class PluginStartTest {

    @TempDir
    Path dir;

    @Test
    void enablesAndListsTheCommandsAPlayerMayUse() throws Exception {
        try (TestServer ts = new TestServer(dir).startAsIs()) {
            assertTrue(Files.exists(ts.dataFolder().resolve("config.yml")));
            assertTrue(Files.exists(ts.dataFolder().resolve("zaldaren.db")));
            assertTrue(ts.output.stream().anyMatch(l -> l.contains("Zaldaren enabled successfully")));

            StandInPlayer steve = ts.join("Steve");
            ts.run(steve, "zaldaren help");
            String help = TestServer.joined(steve.getMessages());
            assertTrue(help.contains("/zaldaren chat"), help);
            assertTrue(help.contains("/zaldaren privacy"), help);
            assertFalse(help.contains("/zaldaren reload"), help);
        }
    }
}
