package net.coreprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import standin.StandInServer;

/** WorldEdit edits logged through the hook in PlayerListener (WorldEdit.worldEditCommands, compareStates). */
public class WorldEditTest extends ServerTest {

    /** Each row "user,x,y,z,type,data,action" is among the records. */
    private static void has(List<String> records, String... rows) {
        for (String row : rows) {
            assertTrue(row + " in " + records, records.toString().contains("," + row + ","));
        }
    }

    /** Runs a WorldEdit command and returns the number of blocks it says it changed. */
    private int affected(String command) {
        String line = await(command, "blocks affected");
        return Integer.parseInt(line.replaceAll(".*\\D(\\d+) blocks affected.*", "$1"));
    }

    /** The n records of b/0.0.1.dat, once steve's index holds them and other rows: rollback and lookup need both. */
    private List<String> rows(int n, int other) throws Exception {
        records("p/steve.dat", n + other);
        return records("b/0.0.1.dat", n);
    }

    @Test
    public void setLogsEachBlockAndKeepsTheTextAndItemsOfWhatItReplaces() throws Exception {
        start();
        run("join steve op", "join bob", "set 11 5 11 63", "sign bob 11 5 11 hello|world||", "set 12 5 12 54", "open bob 12 5 12",
                "put bob 0 264 3", "close bob", "tp steve 10 5 10", "as steve //pos1", "tp steve 12 6 12", "as steve //pos2");
        assertEquals(18, affected("as steve //set 4"));
        // 18 placed, the sign and the chest removed; with the sign text and the chest items 22 rows.
        List<String> rows = rows(20, 2);
        assertEquals(20, rows.size());
        has(rows, "steve,10,5,10,4,0,1", "steve,12,6,12,4,0,1", "steve,11,5,11,63,0,0", "steve,11,5,11,4,0,1", "steve,12,5,12,54,0,0");
        recordsWith("s/0.0.1.dat", ",steve,11,5,11,hello,world,,");
        // The chest's items, taken out by steve (the row's block type is read when the row is logged: 54, or 4 once set).
        assertTrue(recordsWith("c/0.0.1.dat", ",steve,12,5,12,").toString().matches(".*,steve,12,5,12,(54|4),0,0,0,264,0,3,.*"));
        await("co lookup u:steve t:1h", "by \"steve\".");
        server.waitFor("View older data", 10000);
        await("co rollback u:steve t:1h", "Time range");
        assertBlock("0:0", 10, 5, 10);
        assertBlock("63:0", 11, 5, 11);
        assertBlock("54:0", 12, 5, 12);
        // The diamonds are back in the chest.
        run("open bob 12 5 12", "take bob 0", "close bob");
        recordsWith("c/0.0.1.dat", ",bob,12,5,12,54,0,0,0,264,0,3,");
    }

    @Test
    public void sphereIsLogged() throws Exception {
        start();
        run("join steve op", "tp steve 8 20 8");
        int n = affected("as steve //sphere 1 3");
        assertTrue(n > 100);
        List<String> rows = rows(n, 0);
        assertEquals(n, rows.size());
        has(rows, "steve,8,20,8,1,0,1", "steve,8,23,8,1,0,1", "steve,5,20,8,1,0,1");
        await("co rollback u:steve t:1h", "Time range");
        assertBlock("0:0", 8, 20, 8);
    }

    /** The 30 s runaway abort of compareStates cannot be reached in a test; a refused radius is the path that changes nothing. */
    @Test
    public void aRadiusPastTheMaximumIsRefusedAndLogsNothing() throws Exception {
        start();
        run("join steve op", "tp steve 8 20 8");
        await("as steve //sphere 1 11", "[steve] Maximum radius: 10.");
        assertBlock("0:0", 8, 20, 8);
        assertEquals(19, affected("as steve //sphere 1 1"));
        assertEquals(19, rows(19, 0).size());
        assertEquals(1, new File("plugins/CoreData/b").list().length);
    }

    @Test
    public void pasteIsLoggedWhereTheClipboardLands() throws Exception {
        start();
        run("join steve op", "set 2 5 2 1", "set 3 6 3 45", "tp steve 2 5 2", "as steve //pos1", "tp steve 3 6 3", "as steve //pos2",
                "as steve //copy", "tp steve 9 6 9");
        assertEquals(2, affected("as steve //paste"));
        has(rows(2, 0), "steve,8,5,8,1,0,1", "steve,9,6,9,45,0,1");
        await("co rollback u:steve t:1h", "Time range");
        assertBlock("0:0", 8, 5, 8);
        assertBlock("0:0", 9, 6, 9);
        assertBlock("1:0", 2, 5, 2);
    }

    @Test
    public void brushAndSuperPickaxeAreLogged() throws Exception {
        start();
        run("join steve op", "hold steve 280");
        await("as steve /br sphere 1 1", "Sphere brush shape equipped");
        run("click steve right 4 4 4", "hold steve 278");
        await("as steve /sp single", "Mode changed");
        run("click steve left 12 4 12");
        assertBlock("0:0", 12, 4, 12);
        // Brush: 5 air, 9 grass and 5 dirt blocks become stone (grass and dirt also logged removed); the pickaxe: 1 block.
        List<String> rows = rows(34, 0);
        assertEquals(34, rows.size());
        has(rows, "steve,4,5,4,1,0,1", "steve,4,4,4,2,0,0", "steve,4,4,4,1,0,1", "steve,4,3,4,3,0,0", "steve,12,4,12,2,0,0");
        await("co rollback u:steve t:1h", "Time range");
        assertBlock("2:0", 4, 4, 4);
        assertBlock("0:0", 4, 5, 4);
        assertBlock("2:0", 12, 4, 12);
    }

    @Test
    public void aCylinderHeightDoesNotNarrowTheNextBrushSnapshot() throws Exception {
        start();
        run("join steve op", "hold steve 280");
        await("as steve /br sphere 1 3", "Sphere brush shape equipped");
        // The cylinder's height 0 (the stand-in has no //cyl) serves its own snapshot only.
        await("as steve //cyl 1 5", "[steve] Unknown command.");
        run("click steve right 8 4 8");
        recordsWith("b/0.0.1.dat", ",steve,8,7,8,1,0,1,");
    }

    @Test
    public void withoutWorldEditTheServerStartsAndCommandsPassThrough() throws Exception {
        prepare();
        server = StandInServer.start(new File(""), false);
        await("co version", "Running CoreProtect v1.0.");
        run("join steve op", "hold steve 278");
        await("as steve //set 4", "[steve] Unknown command.");
        run("click steve left 4 4 4", "click steve right 4 4 4");
        await("as steve /sp single", "[steve] Unknown command.");
        String output = server.output().toString();
        assertFalse(output, output.contains("Could not pass event") || output.contains("Exception"));
    }
}
