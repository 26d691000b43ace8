/*
 * JUnit tests for Main, run against H2 databases kept in a temporary folder. The first test loads
 * the stub script, runs Main and checks organization_ancestor: every organization has exactly one
 * row per ancestor at each distance, preset row ids are kept, new ids are 32 lowercase hex
 * characters, and a second run changes nothing. It then drops the table and checks that the
 * failing run leaves no open session behind. The second test checks the messages printed for a
 * missing argument or database file.
 */
package com.telralix.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import org.h2.tools.RunScript;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String OPTIONS = ";MV_STORE=FALSE;DATABASE_TO_UPPER=FALSE";

    /** Reads organization_ancestor as "organization>ancestor@distance" to row id. */
    private static Map<String, String> ancestorRows(String dbPath) throws Exception {
        Map<String, String> rows = new HashMap<>();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + dbPath + OPTIONS + ";SCHEMA=insight_brain_ods", "sa", "");
             ResultSet resultSet = connection.createStatement().executeQuery(
                     "SELECT organization_id, ancestor_id, ancestor_distance, organization_ancestor_id FROM organization_ancestor")) {
            while (resultSet.next()) {
                String key = resultSet.getString(1) + ">" + resultSet.getString(2) + "@" + resultSet.getInt(3);
                assertFalse("repeated row " + key, rows.containsKey(key));
                rows.put(key, resultSet.getString(4));
            }
        }
        return rows;
    }

    @Test
    public void repairInsertsEachMissingAncestorOnce() throws Exception {
        String dbPath = new File(folder.getRoot(), "ods").getAbsolutePath();
        RunScript.execute("jdbc:h2:" + dbPath + OPTIONS, "sa", "", "stubs/ods.sql", StandardCharsets.UTF_8, false);

        Main.main(new String[] {dbPath});
        Map<String, String> rows = ancestorRows(dbPath);

        // Each chain lists an organization followed by its ancestors, nearest first, so the array
        // index is the distance and index 0 is the self row. This gives 1+2+3+4+1 = 11 expected
        // rows.
        String[][] chains = {{"ROOT"}, {"SALES", "ROOT"}, {"SALES-EU", "SALES", "ROOT"},
                {"SALES-EU-DE", "SALES-EU", "SALES", "ROOT"}, {"OTHER"}};
        int expected = 0;
        for (String[] chain : chains) {
            for (int distance = 0; distance < chain.length; distance++, expected++) {
                assertTrue(chain[0] + " lacks " + chain[distance] + " at " + distance,
                        rows.containsKey(chain[0] + ">" + chain[distance] + "@" + distance));
            }
        }
        // Matching the count of 11 proves that no rows exist beyond the listed ones.
        assertEquals(expected, rows.size());
        // These ids come from the stub script, so the repair must keep existing rows rather than
        // rewrite them.
        assertEquals("existing-sales-1", rows.get("SALES>ROOT@1"));
        assertEquals("existing-eu-1", rows.get("SALES-EU>SALES@1"));
        assertTrue(rows.get("SALES-EU-DE>ROOT@3").matches("[0-9a-f]{32}"));

        // The second run must be idempotent, leaving the same keys with the same ids.
        Main.main(new String[] {dbPath});
        assertEquals(rows, ancestorRows(dbPath));

        // A run that stops on a SQL error still closes its connection.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + dbPath + OPTIONS, "sa", "")) {
            Statement statement = connection.createStatement();
            statement.execute("DROP TABLE insight_brain_ods.organization_ancestor");
            Main.main(new String[] {dbPath});
            // Only this test's own connection should remain open; a connection leaked by the
            // failing run would raise the count to 2.
            ResultSet sessions = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
            sessions.next();
            assertEquals(1, sessions.getInt(1));
        }
    }

    @Test
    public void missingArgumentOrFileStopsWithAMessage() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String dbPath = new File(folder.getRoot(), "absent").getAbsolutePath();
        try {
            // With no arguments Main prints the usage line. For a path with no file it prints the
            // missing-file message.
            Main.main(new String[0]);
            Main.main(new String[] {dbPath});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("Usage: java Main <database-path>"));
        assertTrue(text, text.contains("Database file does not exist: " + dbPath + ".h2.db"));
        // An empty folder shows that Main did not create a database for the absent path.
        assertEquals(0, folder.getRoot().list().length);
    }
}
