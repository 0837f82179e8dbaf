package com.zaldaren.features.max;

import com.zaldaren.TestServer;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import standin.StandInPlayer;

/** Test helpers for the MAX jobs. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs "/zaldaren chat message" as the player and waits until a line containing expected reaches them
     * (the reply comes back on the HTTP client's thread, which the scheduler does not track).
     */
    static String chat(TestServer ts, StandInPlayer player, String message, String expected) throws InterruptedException {
        ts.run(player, "zaldaren chat " + message);
        return TestServer.awaitMessage(player, expected);
    }

    /** The rows of a query on the plug-in's database, each as its columns joined by "|". */
    static List<String> rows(TestServer ts, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement stmt = ts.plugin.getDatabaseManager().getConnection().createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= columns; i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }
}
