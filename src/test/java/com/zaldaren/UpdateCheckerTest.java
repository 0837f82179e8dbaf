/*
 * Checks the plug-in's update flow end to end. Each test writes versioned jars into an update
 * folder that a VendorServer serves, then starts a TestServer whose update URL points at that
 * server's /version path. Results are read from the console log and from an op's chat messages.
 * The temporary folder, the update folder and the vendor are made fresh before each test and
 * stopped after it, so a test sees only the jars it wrote. Output appears some time after a
 * command or start-up, so the tests read it through await rather than once.
 */
package com.zaldaren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaren.updater.UpdateResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.VendorServer;

/** The update check, info, download and op notice against the vendor stand-in serving jars from a folder. */
class UpdateCheckerTest {

    @TempDir
    Path dir;
    Path updates;
    VendorServer vendor;

    @BeforeEach
    void vendor() throws Exception {
        // The vendor serves straight from this folder, so a jar written after start-up is offered
        // on the next check; the second test depends on that.
        updates = Files.createDirectories(dir.resolve("updates"));
        vendor = new VendorServer(0, updates);
    }

    @AfterEach
    void stop() {
        // Stopped after every test so no vendor keeps serving once its temporary folder is gone.
        vendor.stop();
    }

    /** A plug-in jar whose plugin.yml has this version, in the update folder. */
    Path jar(String version) throws Exception {
        // This file name is only what the vendor holds; the download test expects the copy under a
        // lower-case name in plugins/updates.
        Path jar = updates.resolve("Zaldaren-" + version + ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("plugin.yml"));
            // The version written here is what the messages later show as "v…", and api-version
            // '1.20' is what update info reports as "Min Minecraft: §f1.20".
            out.write(("name: Zaldaren\nversion: " + version + "\napi-version: '1.20'\n").getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    TestServer start() throws Exception {
        // Both settings are in place before start, so the check already runs during start-up; the
        // tests wait for its log line without running any command.
        return new TestServer(dir).set("updates.check_for_updates", true).set("updates.update_url", vendor.url("/version")).start();
    }

    /** Polls the lines until they hold the text (10 s at most); returns them joined. */
    static String await(Supplier<List<String>> lines, String text) throws InterruptedException {
        // Polls every 20 ms for up to 10000 ms and returns the joined text even on timeout, so the
        // caller's assertion prints what actually arrived.
        long deadline = System.currentTimeMillis() + 10000;
        while (!TestServer.joined(lines.get()).contains(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return TestServer.joined(lines.get());
    }

    static StandInPlayer op(TestServer ts, String name) {
        // Op is set on the offline player before the join, so the join itself already counts as an
        // op joining; the on-join notice in the second test depends on this.
        ts.server.offlinePlayer(name).setOp(true);
        return ts.join(name);
    }

    @Test
    void comparesVersionsAsDottedNumbers() {
        // The expected results follow dotted-number order, not string order: "1.10.0" is newer
        // than "1.9.3" because 10 > 9.
        UpdateResponse r = new UpdateResponse();
        r.setLatestVersion("1.10.0");
        assertTrue(r.isUpdateAvailable("1.9.3"));
        // A leading "v" on the current version still compares: 1.2 is older than 1.10.0.
        assertTrue(r.isUpdateAvailable("v1.2"));
        // "1.10" against "1.10.0" must not count as an update, so a shorter version equals the
        // longer one padded with zeros.
        assertFalse(r.isUpdateAvailable("1.10"));
        assertFalse(r.isUpdateAvailable("1.10.1"));
        // With no latest version known, null or empty, nothing is reported as available.
        r.setLatestVersion(null);
        assertFalse(r.isUpdateAvailable("1.0.0"));
        r.setLatestVersion("");
        assertFalse(r.isUpdateAvailable("1.0.0"));
    }

    @Test
    void checkSaysUpToDateUntilANewerJarIsOffered() throws Exception {
        // Only 1.0.0 is served, so at start-up the latest version equals the one running.
        jar("1.0.0");
        try (TestServer ts = start()) {
            assertTrue(await(() -> ts.output, "Plugin is up to date (v1.0.0)").contains("up to date"));
            StandInPlayer alex = op(ts, "Alex");
            // The bare command is expected to print the subcommand help that contains the download
            // line checked below.
            ts.run(alex, "zaldaren update");
            ts.run(alex, "zaldaren update check");
            String said = await(alex::getMessages, "latest version");
            assertTrue(said.contains("/zaldaren update download §f- Download latest update"), said);
            assertTrue(said.contains("You are running the latest version (v1.0.0)"), said);
            assertFalse(TestServer.joined(ts.output).contains("Update available"));

            // A newer jar is added while the server runs; the next check must find it without a
            // restart.
            jar("1.2.0");
            ts.run(alex, "zaldaren update check");
            said = await(alex::getMessages, "Update available");
            assertTrue(said.contains("Update available: §fv1.2.0 §7(current: v1.0.0)"), said);
        }
    }

    @Test
    void newerJarIsLoggedShownInInfoAndToldToOpsOnJoin() throws Exception {
        jar("1.0.0");
        jar("1.2.0");
        // The changelog lines and the empty "critical" marker file are what update info and the
        // CRITICAL priority are built from.
        Files.writeString(updates.resolve("changelog.txt"), "Faster replies\nFixed the reload\n");
        Files.createFile(updates.resolve("critical"));
        try (TestServer ts = start()) {
            String log = await(() -> ts.output, "CRITICAL");
            assertTrue(log.contains("Update available: v1.2.0 (current: v1.0.0)"), log);
            StandInPlayer bob = ts.join("Bob");
            StandInPlayer alex = op(ts, "Alex");
            String told = await(alex::getMessages, "update info");
            assertTrue(told.contains("Update available: §fv1.2.0") && told.contains("CRITICAL"), told);
            // Bob is not an op, so he must get no update notice on joining.
            assertTrue(bob.getMessages().isEmpty(), bob.getMessages().toString());

            ts.run(alex, "zaldaren update info");
            String info = TestServer.joined(alex.getMessages());
            // Each changelog line is shown on its own line, indented with §7.
            for (String line : List.of("Current Version: §fv1.0.0", "Latest Version: §fv1.2.0", "Priority: §cCRITICAL",
                    "§7  Faster replies\n§7  Fixed the reload\n", "Min Minecraft: §f1.20")) {
                assertTrue(info.contains(line), info);
            }
        }
    }

    @Test
    void downloadPutsTheServedJarWhereTheMessageSays() throws Exception {
        Path served = jar("1.2.0");
        try (TestServer ts = start()) {
            // Waits for the start-up check so a latest version is known before the download is
            // asked for.
            await(() -> ts.output, "Update available");
            StandInPlayer alex = op(ts, "Alex");
            ts.run(alex, "zaldaren update download");
            String said = await(alex::getMessages, "Restart your server");
            assertTrue(said.contains("The update has been placed in §fplugins/updates/"), said);
            // The download lands under the test server's own root folder, not in the update folder
            // the vendor serves.
            Path got = ts.folder.resolve("plugins/updates/zaldaren-1.2.0.jar");
            assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(got));
        }
    }
}
