/*
 * Tests lookups, paging, filters, rollback, restore and error answers by running console commands
 * on a freshly started server and reading the printed lines and the data files. scene() logs a
 * fixed set of changes and waits until every expected record is on disk, so later commands see all
 * of them. spots() reduces a printed page to its coordinates so filter results can be compared in
 * order. waitPast() lets the clock pass a record's second so a time window can split rows. Each
 * test calls scene() or start() first, and ServerTest stops the server after it.
 */
package net.coreprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class LookupTest extends ServerTest {

    /** Nine changes of steve near 0 5 0 (newest x8, oldest x0), one of alex near him and two farther away. */
    private void scene() throws Exception {
        start();
        // Steve's nine changes run along x from 0 to 8, so order and spot are easy to tell apart;
        // alex's 1 5 1 lies within radius 5 of steve, 2 5 6 lies outside it on z, and 30 5 30 goes
        // to another file.
        run("join steve op", "join alex op", "tp steve 0 5 0", "break steve 0 4 0", "break steve 1 4 0", "place steve 2 5 0 1",
                "place steve 3 5 0 4", "place steve 4 5 0 4", "break steve 5 4 0", "place steve 6 5 0 5", "place steve 7 5 0 1",
                "break steve 8 4 0", "place alex 1 5 1 1", "place alex 2 5 6 1", "place alex 30 5 30 4");
        // Waiting on every file until its count is reached makes sure all rows are written before
        // any lookup runs; b/0.0.1.dat holds steve's nine rows and two of alex's.
        records("b/1.1.1.dat", 1);
        records("p/alex.dat", 3);
        records("p/steve.dat", 9);
        assertEquals(11, records("b/0.0.1.dat", 11).size());
    }

    /** The spots of a lookup page's rows, in order. */
    private static String spots(String page) {
        StringBuilder spots = new StringBuilder();
        // Negative numbers are allowed, and "(x8/y4/z0)" becomes "8,4,0".
        Matcher m = Pattern.compile("\\(x(-?\\d+)/y(-?\\d+)/z(-?\\d+)\\)").matcher(page);
        while (m.find()) {
            spots.append(spots.length() > 0 ? " " : "").append(m.group(1) + "," + m.group(2) + "," + m.group(3));
        }
        return spots.toString();
    }

    /** Waits until more than seconds have passed since the record's time. */
    private static void waitPast(String record, int seconds) throws Exception {
        long time = Long.parseLong(record.substring(0, record.indexOf(',')));
        // Whole seconds are compared: with a record time T and seconds 3, the loop ends once the
        // clock reads T+4, so the record is strictly older than the window.
        while (System.currentTimeMillis() / 1000L <= time + seconds) {
            Thread.sleep(50);
        }
    }

    @Test
    public void lookupListsOneUsersChangesNewestFirstSevenAPage() throws Exception {
        scene();
        // The first page waits for its footer and holds the seven newest rows, x8 down to x2, with
        // breaks as (-1) and placements as (+1).
        assertEquals("[CoreProtect] Lookup searching. Please wait...\n"
                + "---------- Page 1 - Lookup Search ----------\n"
                + "(-1) #2 | 0.0/h ago by \"steve\". (x8/y4/z0)\n"
                + "(+1) #1 | 0.0/h ago by \"steve\". (x7/y5/z0)\n"
                + "(+1) #5 | 0.0/h ago by \"steve\". (x6/y5/z0)\n"
                + "(-1) #2 | 0.0/h ago by \"steve\". (x5/y4/z0)\n"
                + "(+1) #4 | 0.0/h ago by \"steve\". (x4/y5/z0)\n"
                + "(+1) #4 | 0.0/h ago by \"steve\". (x3/y5/z0)\n"
                + "(+1) #1 | 0.0/h ago by \"steve\". (x2/y5/z0)\n"
                + "----------\n"
                + "[CoreProtect] View older data by typing \"/co l <page>\".", page("co lookup u:steve t:1h", "View older"));
        // Nine rows at seven a page leave two for page 2, and the oldest of them, at x0, ends it.
        String page2 = page("co l 2", "(x0/y4/z0)");
        assertTrue(page2, page2.contains("Page 2 - Lookup Search"));
        assertEquals("1,4,0 0,4,0", spots(page2));
        // A page past the end prints a notice instead of rows.
        assertEquals("[CoreProtect] Lookup searching. Please wait...\n---------- Page 3 - Lookup Search ----------\n"
                + "[CoreProtect] No results found for that page.", page("co l 3", "No results"));
    }

    @Test
    public void lookupFiltersByRadiusBlocksAndTime() throws Exception {
        scene();
        // A player with a radius and no user: every user within 5 blocks on x and z.
        assertEquals("1,5,1 5,4,0 4,5,0 3,5,0 2,5,0 1,4,0 0,4,0", spots(page("as steve /co l r:5 t:1h", "(x0/y4/z0)")));
        // b: by name, a list of a name and an id; e: by id.
        assertEquals("7,5,0 2,5,0", spots(page("co lookup u:steve t:1h b:stone", "(x2/y5/z0)")));
        // A name and an id together match the wood at x6 and the id 4 blocks at x3 and x4.
        assertEquals("6,5,0 4,5,0 3,5,0", spots(page("co lookup u:steve t:1h b:wood,4", "(x3/y5/z0)")));
        // e: leaves out id 4, so the seven other changes of steve remain.
        assertEquals("8,4,0 7,5,0 6,5,0 5,4,0 2,5,0 1,4,0 0,4,0", spots(page("co lookup u:steve t:1h e:4", "(x0/y4/z0)")));
        // Rows older than the time window are left out, also from a file with newer rows.
        waitPast(records("b/0.0.1.dat", 11).get(10), 3);
        run("place steve 9 5 0 1");
        records("p/steve.dat", 10);
        // The three-second window holds only the placement at x9, so exactly one block changes
        // even though its row shares a file with older rows.
        await("co rollback u:steve t:3s", "Time range");
        server.waitFor("[CoreProtect] 1 block(s) changed.", 1000);
    }

    @Test
    public void rollbackUndoesOnlyThatUsersChangesAndRestoreRedoesThem() throws Exception {
        scene();
        await("co rollback u:steve t:1h", "Time range");
        server.waitFor("[CoreProtect] 9 block(s) changed.", 1000);
        assertBlock("2:0", 0, 4, 0);
        assertBlock("2:0", 8, 4, 0);
        assertBlock("0:0", 2, 5, 0);
        assertBlock("0:0", 6, 5, 0);
        // Alex's blocks are untouched by a rollback of steve.
        assertBlock("1:0", 1, 5, 1);
        assertBlock("4:0", 30, 5, 30);
        // Rolled-back rows are shown struck through, which page() turns into "~".
        assertTrue(page("co lookup u:steve t:1h", "View older").contains("(-1) ~#2 | 0.0/h ago by \"steve\". (x8/y4/z0)"));
        // Rows rolled back are not rolled back again.
        await("co rollback u:steve t:1h", "Time range");
        server.waitFor("[CoreProtect] 0 block(s) changed.", 1000);

        await("co restore u:steve t:1h", "Time range");
        server.waitFor("[CoreProtect] Restore completed for \"steve\".", 1000);
        server.waitFor("[CoreProtect] 9 block(s) changed.", 1000);
        assertBlock("0:0", 0, 4, 0);
        assertBlock("1:0", 2, 5, 0);
        assertBlock("5:0", 6, 5, 0);
        // After the restore the row is no longer struck through.
        assertTrue(page("co lookup u:steve t:1h", "View older").contains("(-1) #2 | 0.0/h ago by \"steve\". (x8/y4/z0)"));
    }

    @Test
    public void rollbackReplaysASpotsHistoryInOrderWithSignTextAndItemsAndSkipsUses() throws Exception {
        // Interactions are logged here, so the right click on the door at 8 5 5 is recorded as a
        // use; the rollback must skip it and leave the door at 64:4.
        start("player-interact: true");
        run("join steve op", "join alex op", "place alex 5 5 5 63", "sign alex 5 5 5 Hello|World||end", "place alex 6 5 5 54",
                "open alex 6 5 5", "put alex 0 4 64", "put alex 1 4 64", "put alex 2 264 3", "close alex",
                "place alex 7 5 5 1", "break steve 7 5 5", "place steve 7 5 5 4", "break steve 7 5 5", "place steve 7 5 5 5",
                "place alex 8 5 5 64", "click steve right 8 5 5", "break steve 5 5 5", "break steve 6 5 5");
        // A new sign with other text, a second later.
        waitPast(records("b/0.0.1.dat", 11).get(10), 0);
        // This second sign at the same spot lands in a newer second, after steve broke the first
        // one.
        run("place alex 5 5 5 63", "sign alex 5 5 5 Other|||");
        records("s/0.0.1.dat", 3);
        records("c/0.0.1.dat", 2);
        records("p/alex.dat", 8);
        records("p/steve.dat", 9);
        assertEquals(12, records("b/0.0.1.dat", 12).size());
        assertBlock("64:4", 8, 5, 5);

        await("co rollback u:steve t:1h", "Time range");
        // Six changes: two breaks and two placements at 7 5 5 and the breaks of the sign and the
        // chest; the door click adds none.
        server.waitFor("[CoreProtect] 6 block(s) changed.", 1000);
        assertBlock("63:0", 5, 5, 5);
        assertBlock("54:0", 6, 5, 5);
        // Undoing 7 5 5's history from newest to oldest leaves alex's stone, as it was before
        // steve's first break.
        assertBlock("1:0", 7, 5, 5);
        assertBlock("64:4", 8, 5, 5);
        // The text logged last before the break comes back; the items in stacks of 64. Taking a stack and
        // breaking them logs them.
        run("open alex 6 5 5", "take alex 0", "close alex", "break alex 5 5 5", "break alex 6 5 5");
        List<String> signs = records("s/0.0.1.dat", 4);
        // The fourth sign record is alex's break of the restored sign, and it carries
        // "Hello,World,,end", not the later "Other".
        assertTrue(signs.get(3), signs.get(3).endsWith(",alex,5,5,5,Hello,World,,end"));
        List<String> items = records("c/0.0.1.dat", 4);
        assertTrue(items.get(2), items.get(2).endsWith(",alex,6,5,5,54,0,0,0,4,0,64,0,0,0,0,0,0"));
        assertTrue(items.get(3), items.get(3).endsWith(",alex,6,5,5,54,0,0,0,4,0,64,264,0,3,0,0,0"));

        await("co restore u:steve t:1h", "Time range");
        // The restore redoes the same six changes: 7 5 5 ends with steve's last placement and the
        // chest spot is empty again.
        server.waitFor("[CoreProtect] 6 block(s) changed.", 1000);
        assertBlock("5:0", 7, 5, 5);
        assertBlock("0:0", 6, 5, 5);
    }

    @Test
    public void blockNamesAndErrorAnswers() throws Exception {
        start();
        await("co lookup type 4", "[CoreProtect] The name of block ID #4 is \"cobblestone\".");
        await("co lookup type 999", "[CoreProtect] No data found for block ID #999.");
        await("co rollback u:nobody t:1h", "Player \"nobody\" not found.");
        await("co lookup u:nobody t:1h", "Player \"nobody\" not found.");
        // A rollback without t: is refused.
        await("co rollback u:steve", "Please specify the amount of time to rollback.");
    }
}
