/*
 * Runs the plug-in on MySQL storage with the table prefix t8_ and checks the tables directly
 * through a JDBC connection of its own. Before each test, dropTables opens that connection and
 * drops the four prefixed tables, so every start creates them anew; closeDb closes the connection
 * afterwards. startMySql writes the connection settings into config.yml and starts the server, and
 * count polls a query because rows arrive some time after the commands. The tests cover logging,
 * lookup and inspect pages, the rolled_back flags of rollback and restore, purge, and a failed
 * connection.
 */
package net.coreprotect;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInServer;

/**
 * MySQL storage (use-mysql: true) against the MariaDB that .ci/run starts, with the table prefix t8_.
 */
public class MySqlTest extends ServerTest {
    /**
     * Table suffixes; every query in this class puts t8_ before them.
     */
    private static final String[] TABLES = { "blocks", "players", "signs", "containers" };
    private Connection db;

    @Before
    public void dropTables() throws Exception {
        // The connection is opened before the server starts, so tables left from an earlier run
        // can be dropped first.
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/coreprotect_test?useSSL=false", "coreprotect", "coreprotect");
        for (String table : TABLES) {
            sql("DROP TABLE IF EXISTS t8_" + table);
        }
    }

    @After
    public void closeDb() throws Exception {
        db.close();
    }

    private void startMySql(String password) throws Exception {
        // prepare puts these lines below the check-updates line of config.yml; the prefix has to
        // match the t8_ names used in the queries.
        prepare("use-mysql: true", "host: localhost", "port: 3306", "database: coreprotect_test",
                "username: coreprotect", "password: " + password, "prefix: t8_");
        server = StandInServer.start(new File(""), true);
    }

    private void sql(String update) throws Exception {
        Statement statement = db.createStatement();
        statement.executeUpdate(update);
        statement.close();
    }

    /** The first column of the first row of a query, once it is at least min (the consumer writes twice a second). */
    private int count(String query, int min) throws Exception {
        int n = 0;
        // Up to 100 tries 50 ms apart, about five seconds; the last value read is returned even
        // when it stays below min, so the assertion shows it, and with min 0 the first read
        // decides.
        for (int i = 0; i < 100; i++) {
            Statement statement = db.createStatement();
            ResultSet rs = statement.executeQuery(query);
            n = rs.next() ? rs.getInt(1) : 0;
            statement.close();
            if (n >= min) {
                break;
            }
            Thread.sleep(50);
        }
        return n;
    }

    @Test
    public void logsIntoTheTablesAndLooksUpPagesAndInspects() throws Exception {
        startMySql("coreprotect");
        server.waitFor("[CoreProtect] Using MySQL for data storage.", 5000);
        // The escaped underscore makes LIKE match only names that start with "t8_", so 4 means all
        // four tables were created.
        assertEquals(4, count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'coreprotect_test' AND table_name LIKE 't8\\_%'", 4));
        run("join steve op", "tp steve 0 5 0");
        for (int x = 1; x <= 8; x++) {
            run("place steve " + x + " 5 1 1");
        }
        run("break steve 1 4 1");
        // Nine rows: eight placements and one break.
        assertEquals(9, count("SELECT COUNT(*) FROM t8_blocks WHERE user = 'steve' AND wid = 1 AND rolled_back = 0", 9));
        assertEquals(1, count("SELECT COUNT(*) FROM t8_blocks WHERE x = 1 AND y = 4 AND z = 1 AND type = 2 AND action = 0", 1));
        // One player row is written for each change.
        assertEquals(9, count("SELECT COUNT(*) FROM t8_players WHERE user = 'steve' AND cords = '0.0.1'", 9));
        // With MySQL storage the flat data folders stay empty.
        assertEquals(0, new File("plugins/CoreData/b").list().length);
        assertEquals(0, new File("plugins/CoreData/p").list().length);

        // The user is given in upper case and steve's rows are still found; the newest, the break
        // at 1 4 1, comes first.
        await("co lookup u:STEVE t:1h", "View older data by typing");
        server.waitFor("§c(-1) §d#2 | 0.0/h ago by \"steve\".§r§d (x1/y4/z1)", 1000);
        // Nine rows at seven a page leave the oldest placements, at x1 and x2, for page 2.
        await("co l 2", "§dPage §f2 §d- Lookup Search");
        server.waitFor("§a(+1) §d#1 | 0.0/h ago by \"steve\".§r§d (x1/y5/z1)", 1000);
        server.waitFor("(x2/y5/z1)", 1000);

        run("as steve /co inspect");
        await("click steve left 3 5 1", "[steve] §f---------- §dPage §f1 §d- Placements §f(x3/y5/z1)");
        server.waitFor("[steve] §a(+1) §d#1 | 0.0/h ago by \"steve\".", 1000);
        // A right click on the top face of 1 3 1 shows the history of the block above it, 1 4 1,
        // where the break was logged.
        await("click steve right 1 3 1 up", "- Block History §f(x1/y4/z1)");
        server.waitFor("[steve] §c(-1) §d#2 | 0.0/h ago by \"steve\".", 1000);
    }

    @Test
    public void rollbackAndRestoreSetTheFlagsAndBringBackSignsAndItems() throws Exception {
        startMySql("coreprotect");
        // The set lines put blocks in place without a logged row, so alex has only three block
        // rows: the two breaks and the stone placement.
        run("join alex", "join steve", "set 3 5 3 63", "sign alex 3 5 3 hello|world|a|b",
            "set 5 5 5 54", "open alex 5 5 5", "put alex 0 264 5", "close alex",
            "break alex 3 5 3", "break alex 5 5 5", "place alex 7 5 7 1");
        assertEquals(3, count("SELECT COUNT(*) FROM t8_blocks WHERE user = 'alex'", 3));
        // Putting items in logs action 1 and breaking the chest logs action 0, so this row is the
        // break, holding the items.
        assertEquals(1, count("SELECT COUNT(*) FROM t8_containers WHERE user = 'alex' AND action = 0", 1));

        await("co rollback u:alex t:1h", "Rollback completed for \"alex\".");
        server.waitFor("3 block(s) changed.", 1000);
        assertBlock("63:0", 3, 5, 3);
        assertBlock("54:0", 5, 5, 5);
        assertBlock("0:0", 7, 5, 7);
        // A rollback marks rows with rolled_back = 1 instead of deleting them.
        assertEquals(3, count("SELECT COUNT(*) FROM t8_blocks WHERE user = 'alex' AND rolled_back = 1", 3));
        assertEquals(1, count("SELECT COUNT(*) FROM t8_containers WHERE user = 'alex' AND action = 0 AND rolled_back = 1", 1));
        // The sign text and the chest's items came back: breaking them again logs them.
        run("break steve 3 5 3", "break steve 5 5 5");
        assertEquals(1, count("SELECT COUNT(*) FROM t8_signs WHERE user = 'steve' AND line1 = 'hello' AND line4 = 'b'", 1));
        assertEquals(1, count("SELECT COUNT(*) FROM t8_containers WHERE user = 'steve' AND action = 0 AND item1 = 264 AND amount1 = 5", 1));

        await("co restore u:alex t:1h", "Restore completed for \"alex\".");
        assertBlock("1:0", 7, 5, 7);
        // The restore clears the flag on every one of alex's rows.
        assertEquals(0, count("SELECT COUNT(*) FROM t8_blocks WHERE user = 'alex' AND rolled_back = 1", 0));
        assertEquals(0, count("SELECT COUNT(*) FROM t8_containers WHERE rolled_back = 1", 0));
    }

    @Test
    public void purgeDeletesOldRowsFromEveryTable() throws Exception {
        startMySql("coreprotect");
        run("join alex", "join steve", "place steve 1 5 1 1", "place alex 2 5 2 1",
            "set 3 5 3 63", "sign alex 3 5 3 a|b|c|d", "set 5 5 5 54", "open alex 5 5 5", "put alex 0 264 5", "close alex");
        assertEquals(1, count("SELECT COUNT(*) FROM t8_containers", 1));
        assertEquals(4, count("SELECT COUNT(*) FROM t8_players", 4));
        for (String table : TABLES) {
            // Moves alex's rows 3,000,000 seconds back, about 34.7 days, further than the month
            // that co purge 1 keeps.
            sql("UPDATE t8_" + table + " SET time = time - 3000000 WHERE user = 'alex'");
        }
        await("co purge 1", "[CoreProtect] Data purge successful.");
        // alex: one block, one sign, one container and three player rows.
        server.waitFor("[CoreProtect] 6 rows of data deleted.", 1000);
        for (String table : TABLES) {
            assertEquals(table, 0, count("SELECT COUNT(*) FROM t8_" + table + " WHERE user = 'alex'", 0));
        }
        assertEquals(1, count("SELECT COUNT(*) FROM t8_blocks WHERE user = 'steve'", 1));
        // t:5w reaches 35 days back, past the shifted rows, so "No results" shows they were
        // deleted and not just outside the window.
        await("co lookup u:alex t:5w", "[CoreProtect] No results found.");
    }

    @Test
    public void aWrongPasswordStopsTheStartWithAClearMessage() throws Exception {
        startMySql("wrong");
        server.waitFor("[CoreProtect] Unable to connect to the MySQL server at localhost:3306 (database \"coreprotect_test\", user \"coreprotect\"): Access denied", 5000);
        server.waitFor("[CoreProtect] CoreProtect was unable to start.", 1000);
        // When the start fails, the co command is not available.
        await("co version", "Unknown command.");
        // A failed connection leaves no tables behind.
        assertEquals(0, count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'coreprotect_test' AND table_name LIKE 't8\\_%'", 0));
    }
}
