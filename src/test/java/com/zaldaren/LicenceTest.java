/*
 * Runs the plug-in against a local VendorServer that refuses the configured key and checks the
 * outcome: the plug-in falls back to the BASIC tier, and a console reload sends the key for
 * validation again rather than keeping the earlier result. The refusal lines counted in the
 * captured log show how many validations took place.
 */
package com.zaldaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaren.core.PluginTier;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VendorServer;

/** A licence key checked against the licence stand-in, which refuses every key. */
class LicenceTest {

    @TempDir
    Path dir;

    /**
     * Counts captured log lines that hold the refusal text. The test reads this as the number of
     * refused validations so far.
     */
    long refusals(TestServer ts) {
        return ts.output.stream().filter(l -> l.contains("License validation failed: Licence key not recognised")).count();
    }

    @Test
    void refusedKeyRunsBasicAndReloadRevalidates() throws Exception {
        VendorServer vendor = new VendorServer(0, dir);
        try (TestServer ts = new TestServer(dir).set("license.key", "ABCD-1234-EFGH-5678")
                .set("license.validation_url", vendor.url("/validate")).start()) {
            assertEquals(PluginTier.BASIC, ts.plugin.getActiveTier());
            assertFalse(ts.plugin.hasTier(PluginTier.MEDIUM));
            assertEquals(1, refusals(ts), TestServer.joined(ts.output));
            assertTrue(ts.output.stream().anyMatch(l -> l.contains("Falling back to BASIC tier")));

            // A reload must produce a second refusal while the tier stays BASIC.
            ts.run(ts.server.getConsoleSender(), "zaldaren reload");
            assertEquals(2, refusals(ts), TestServer.joined(ts.output));
            assertTrue(ts.output.stream().anyMatch(l -> l.contains("Active tier: Basic")));
            assertEquals(PluginTier.BASIC, ts.plugin.getActiveTier());
        } finally {
            vendor.stop();
        }
    }
}
