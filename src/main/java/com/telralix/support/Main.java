/*
 * Opens an existing H2 database, reads every organization with its name and direct parent, and
 * inserts each missing organization_ancestor row for every organization's chain of parents. main
 * checks the argument and the file, then getAllOrganizationsAndItsParent builds an ID-to-[name,
 * parentId] map. updateOrganizationAncestors turns that map into chains through
 * getOrganizationAncestors. Existing rows are left as they are, and only
 * organization/ancestor/distance combinations that count zero are inserted. Progress goes to the
 * console. Each check, each insert and the final tally go to a logger whose static initializer
 * sends records to an appending log file in CustomFormatter's layout.
 */
package com.telralix.support;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Main {

    /**
     * Every method shares this logger, and the static block below attaches the file handler before
     * main runs.
     */
    private static final Logger logger = Logger.getLogger(Main.class.getName());

    static {
        // If the log file cannot be opened, the exception comes before the handler is added and
        // before parent handlers are turned off, so records still reach the default console
        // handler.
        try {
            // Redirect log output to a file
            FileHandler fileHandler = new FileHandler("fix-blank-page-or-insufficient-permissions.log", true);
            fileHandler.setFormatter(new CustomFormatter());

            logger.addHandler(fileHandler);
            logger.setUseParentHandlers(false); // Disable the default console handler
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Please provide the database path as an argument." +
                    "Assume you database file is `/opt/sonatype-work/data/ods.h2.db`, then you should run the command as `java -jar <jar> /opt/sonatype-work/data/ods`. " +
                    "DON'T provide the `.h2.db` extension.");
            System.out.println("Usage: java Main <database-path>");
            return;
        }

        String dbPath = args[0];
        // H2 page-store files end in ".h2.db", but the JDBC URL must not include that suffix. The
        // file check adds the suffix, while the URL below uses the bare path.
        File dbFile = new File(dbPath + ".h2.db");

        if (!dbFile.exists()) {
            System.out.println("Database file does not exist: " + dbPath + ".h2.db");
            return;
        }
        // IFEXISTS=true stops H2 from creating an empty database at a mistyped path.
        // MV_STORE=FALSE selects the page store that matches the .h2.db file.
        // DATABASE_TO_UPPER=FALSE keeps unquoted identifiers as written. SCHEMA makes the
        // unqualified table names below resolve in that schema.
        String jdbcUrl = "jdbc:h2:" + dbPath + ";TRACE_LEVEL_SYSTEM_OUT=0;MV_STORE=FALSE;DATABASE_TO_UPPER=FALSE;SCHEMA=insight_brain_ods;IFEXISTS=true;";
        System.out.println(jdbcUrl);

        String username = "sa";
        String password = "";
        try {
            // Establish the connection
            logger.info("Connecting to the database: " + dbPath);
            System.out.println("Connecting to the database: " + dbPath);
            try (Connection connection = DriverManager.getConnection(jdbcUrl, username, password)) {
                logger.info("Connection established.");
                System.out.println("Connection established.");

                // Run the fix
                System.out.println("Running the fix. Please wait...");
                // The whole organization map must be loaded first, because each chain walk looks
                // up arbitrary parent IDs in it.
                Map<String, List<String>> orgAndItsParent = getAllOrganizationsAndItsParent(connection);
                updateOrganizationAncestors(connection, orgAndItsParent);

                connection.close();
                logger.info("Connection closed. Done.");
                System.out.println("Connection closed.");
                System.out.println("Done.Please also check the log file `fix-blank-page-or-insufficient-permissions.log` for more details.");
            }

        } catch (Exception e) {
            // Any failure, including an SQL error partway through the inserts, is only printed
            // here. Rows already inserted stay unless auto-commit was turned off, and it is left
            // at the JDBC default here.
            e.printStackTrace();
        }
    }

    /**
     * Get each organization's name and the ID of its direct parent organization
     * @param connection open database connection
     * @return map of organization ID to a list of its name and its parent organization ID
     * @throws Exception if an error occurs
     */
    private static Map<String, List<String>> getAllOrganizationsAndItsParent(Connection connection) throws Exception {
        // Each value holds the name at index 0 and the parent ID at index 1. If an organization_id
        // repeats, the later row replaces the earlier one.
        Map<String,List<String>> orgMap = new HashMap<>();
        // execute query to get all organizations
        try (Statement statement = connection.createStatement()) {

            String orgIdColumn = "organization_id";
            String parentIdColumn = "parent_organization_id";
            String nameColumn = "name";
            String orgQuery = "SELECT " + orgIdColumn + "," + parentIdColumn + "," + nameColumn + " FROM organization";
            ResultSet orgResultSet = statement.executeQuery(orgQuery);
            while (orgResultSet.next()) {
                List<String> nameAndParent = new ArrayList<>();
                nameAndParent.add(orgResultSet.getString(nameColumn));
                // A SQL NULL parent comes back as Java null, and getOrganizationAncestors reads
                // that as the top of a chain.
                nameAndParent.add(orgResultSet.getString(parentIdColumn));
                orgMap.put(orgResultSet.getString(orgIdColumn), nameAndParent);
            }
            // close resources
            orgResultSet.close();
            return orgMap;
        }
    }

    /**
     * Follows index 1 of each entry upward until it finds a null parent, so every list starts with
     * the organization itself and then its parents, nearest first. For example, if C's parent is
     * B, B's parent is A and A has none, then C maps to [C, B, A]. Every non-null parent ID must
     * also be a key in the map, because each lookup result is used directly.
     */
    private static Map<String, List<String>> getOrganizationAncestors(Map<String,List<String>> orgAndItsParent) {
        Map<String, List<String>> orgAncestorsMap = new HashMap<>();
        for (String orgId : orgAndItsParent.keySet()) {
            List<String> ancestors = new ArrayList<>();
            ancestors.add(orgId);
            // get the direct parent
            String parentId = orgAndItsParent.get(orgId).get(1);
            while (parentId != null) {
                ancestors.add(parentId);
                parentId = orgAndItsParent.get(parentId).get(1);
            }
            orgAncestorsMap.put(orgId, ancestors);
        }
        return orgAncestorsMap;
    }

    /**
     * Insert any missing organization ancestor rows
     * @param connection open database connection
     * @param orgAndItsParent map of organization ID to a list of its name and its parent organization ID
     * @throws Exception if an error occurs
     */
    private static void updateOrganizationAncestors(Connection connection, final Map<String,List<String>> orgAndItsParent) throws Exception {
        Map<String, List<String>> orgAncestorsMap = getOrganizationAncestors(orgAndItsParent);
        Set<String> addOrgs = new HashSet<>();
        for (Map.Entry<String, List<String>> entry : orgAncestorsMap.entrySet()) {
            String orgId = entry.getKey();
            List<String> ancestors = entry.getValue();
            // Each organization is its own ancestor at distance 0, followed by its parents in order
            for (int i = 0; i < ancestors.size(); i++) {
                String ancestorId = ancestors.get(i);
                int ancestorDistance = i;
                // Check if the organization ancestor exists
                String query = "SELECT COUNT(*) FROM organization_ancestor WHERE organization_id='" + orgId + "' AND ancestor_id='" + ancestorId + "' AND ancestor_distance=" + ancestorDistance;
                try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM organization_ancestor WHERE organization_id=? AND ancestor_id=? AND ancestor_distance=?")) {
                    statement.setString(1, orgId);
                    statement.setString(2, ancestorId);
                    statement.setInt(3, ancestorDistance);
                    ResultSet resultSet = statement.executeQuery();
                    // COUNT(*) without GROUP BY returns exactly one row, so the result of next()
                    // needs no test.
                    resultSet.next();
                    int count = resultSet.getInt(1);

                    // The ancestor's name is looked up in the same map. This works because every
                    // ID in a chain was found as a key while the chain was built.
                    logger.info("Checking if organization " + orgId + "(" + orgAndItsParent.get(orgId).get(0) + ") with ancestor " + ancestorId + "(" + orgAndItsParent.get(ancestorId).get(0) + ") and distance " + ancestorDistance + " exists.");
                    logger.info(query);
                    logger.info("Count: " + count);
                    // If the entire data does not exist, add it
                    if (count == 0) {
                        // Each inserted row gets its own new key, so running the program again
                        // adds only rows that are still missing.
                        String organizationAncestorId = generateUniqueId();
                        String insertQuery = String.format("INSERT INTO organization_ancestor (organization_ancestor_id, organization_id, ancestor_id, ancestor_distance) VALUES ('%s', '%s', '%s', %d)", organizationAncestorId, orgId, ancestorId, ancestorDistance);
                        try (PreparedStatement insertStatement = connection.prepareStatement("INSERT INTO organization_ancestor (organization_ancestor_id, organization_id, ancestor_id, ancestor_distance) VALUES (?, ?, ?, ?)")) {
                            insertStatement.setString(1, organizationAncestorId);
                            insertStatement.setString(2, orgId);
                            insertStatement.setString(3, ancestorId);
                            insertStatement.setInt(4, ancestorDistance);
                            insertStatement.executeUpdate();
                        }
                        // The set collects organization names rather than IDs, so two affected
                        // organizations that share a name are counted once.
                        addOrgs.add(orgAndItsParent.get(orgId).get(0));
                        logger.info("Inserted organization " + orgId + "(" + orgAndItsParent.get(orgId).get(0) + ") with ancestor " + ancestorId + "(" + orgAndItsParent.get(ancestorId).get(0) + ") and distance " + ancestorDistance);
                        logger.info(insertQuery);
                    }
                    // close resources
                    resultSet.close();
                }
            }
        }
        // The total counts distinct names added to addOrgs, not inserted rows. An organization
        // missing three ancestor rows adds one.
        logger.info("total " + addOrgs.size() + " organizations had the issue.");
        logger.info("Fixed Organizations: " + addOrgs);

    }
    /**
     * Generate a unique ID
     * @return unique ID
     */
    private static String generateUniqueId() {
        // Strips the hyphens from a random UUID, which leaves 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Custom formatter to format log output
    private static class CustomFormatter extends Formatter {
        /**
         * The message is written raw through getMessage, with no parameter substitution. That is
         * enough here, because every call site passes a string that is already assembled.
         */
        @Override
        public String format(LogRecord record) {
            // Produces lines such as "2000-01-31 13:45:00 com.telralix.support.Main main INFO:
            // Connection established.", with the date and time both taken from the record's
            // timestamp.
            return String.format("%1$tF %1$tT %2$s %3$s %4$s: %5$s%n",
                    new Date(record.getMillis()), record.getSourceClassName(), record.getSourceMethodName(),
                    record.getLevel().getName(), record.getMessage());
        }
    }
}
