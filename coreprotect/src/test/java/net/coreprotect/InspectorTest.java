/*
 * Drives a scripted server through inspector scenarios and compares the chat pages it prints with
 * expected text. Each test runs joins and block or container actions, checks record counts in the
 * data files, and enables the inspector with /co i. It then clicks, breaks or places, and asserts
 * both the printed history and the blocks left in the world. header and row build the expected
 * lines seen by steve, who does all the inspecting.
 */
package net.coreprotect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InspectorTest extends ServerTest {

    /**
     * This is the first page's title line. The third test replaces Page 1 with Page 2 for the next
     * page.
     */
    private static String header(String title, int x, int y, int z) {
        return "[steve] ---------- Page 1 - " + title + " (x" + x + "/y" + y + "/z" + z + ") ----------\n";
    }

    /**
     * Builds one history line: an action such as (+1), (-1) or (+-), the block id after #, the
     * fixed 0.0/h age and the user in quotes.
     */
    private static String row(String action, String what, String user) {
        return "[steve] " + action + " #" + what + " | 0.0/h ago by \"" + user + "\".";
    }

    @Test
    public void clicksAndPlacementsShowHistoryAndChangeNothing() throws Exception {
        start();
        run("join steve op", "join alex op", "place alex 10 5 10 1", "break steve 10 5 10", "place steve 10 5 10 4",
                "place alex 10 6 10 5", "break alex 10 6 10", "bucket alex empty 12 5 10 water");
        records("p/alex.dat", 4);
        // The six block records are place, break, place, place, break and the bucket pour.
        assertEquals(6, records("b/0.0.1.dat", 6).size());
        await("as steve /co i", "[steve] §d[CoreProtect] Inspector now enabled.");

        // Left-click: who placed the block; neither the click nor a break removes it.
        assertEquals(header("Placements", 10, 5, 10) + row("(+1)", "4", "steve") + "\n" + row("(+1)", "1", "alex"),
                page("click steve left 10 5 10", "by \"alex\"."));
        run("break steve 10 5 10");
        assertBlock("4:0", 10, 5, 10);
        // Right-click on the top face, and placing there: what was removed on top; nothing is placed.
        String above = header("Block History", 10, 6, 10) + row("(-1)", "5", "alex") + "\n" + row("(+1)", "5", "alex");
        // The up face of 10,5,10 reports 10,6,10, where alex's break is newest and so lists first.
        assertEquals(above, page("click steve right 10 5 10 up", "(+1) §d#5"));
        assertEquals(above, page("place steve 10 6 10 1", "(+1) §d#5"));
        assertBlock("0:0", 10, 6, 10);
        // Placing into water: who poured it.
        assertEquals(header("Placements", 12, 5, 10) + row("(+1)", "8", "alex"), page("place steve 12 5 10 1", "by \"alex\"."));
        assertBlock("8:0", 12, 5, 10);
    }

    @Test
    public void containersAndDoorsShowWhoUsedThemUntilTheInspectorIsOff() throws Exception {
        start("player-interact: true");
        run("join steve op", "join alex op", "place alex 13 5 10 54", "open alex 13 5 10", "put alex 0 1 10", "put alex 1 4 3",
                "close alex", "open steve 13 5 10", "take steve 0", "close steve", "place alex 11 5 10 64",
                "click steve right 11 5 10");
        records("c/0.0.1.dat", 2);
        records("p/steve.dat", 2);
        // The three block records are the chest, the door, and steve's right-click on the door,
        // logged because player-interact is true.
        assertEquals(3, records("b/0.0.1.dat", 3).size());
        await("as steve /co i", "Inspector now enabled.");

        // Rows list newest first, with the item id and amount after x. Steve's take shows as (-1).
        assertEquals(header("Container Transactions", 13, 5, 10) + "[steve] (-1) #1 x 10 | 0.0/h ago by \"steve\".\n"
                + "[steve] (+1) #1 x 10 | 0.0/h ago by \"alex\".\n[steve] (+1) #4 x 3 | 0.0/h ago by \"alex\".",
                page("click steve right 13 5 10", "#4 x 3"));
        // A chest that nobody has opened gives the no-transactions message.
        run("set 14 5 10 54");
        await("click steve right 14 5 10", "[steve] §d[CoreProtect] No container transactions found at this location.");
        assertEquals(header("Block History", 11, 5, 10) + row("(+-)", "64", "steve") + "\n" + row("(+1)", "64", "alex"),
                page("click steve right 11 5 10", "by \"alex\"."));
        assertBlock("64:4", 11, 5, 10);

        // Off again: the door opens and its use is logged, a placement places.
        await("as steve /co i", "Inspector now disabled.");
        run("click steve right 11 5 10", "place steve 10 6 10 1");
        // The inspector click left the door at data 4. The click after the inspector is off
        // changes it to 0.
        assertBlock("64:0", 11, 5, 10);
        assertBlock("1:0", 10, 6, 10);
        // The fourth of five block records is that door use, compared past its first 11
        // characters.
        assertEquals("steve,11,5,10,64,4,2,0", records("b/0.0.1.dat", 5).get(3).substring(11));
    }

    @Test
    public void pagesOfSevenRowsAndNoData() throws Exception {
        start();
        run("join steve op", "join alex op");
        // Five place-and-break cycles give ten block records at 10,5,10, with ids 1 to 5.
        for (int i = 1; i <= 5; i++) {
            run("place alex 10 5 10 " + i, "break steve 10 5 10");
        }
        records("p/steve.dat", 5);
        assertEquals(10, records("b/0.0.1.dat", 10).size());
        run("as steve /co i");

        // Page 1 holds the seven newest rows, ending with steve's break of #2, followed by a
        // footer pointing to /co l.
        String page1 = page("click steve right 10 4 10 up", "View older data");
        assertEquals(header("Block History", 10, 5, 10) + row("(-1)", "5", "steve") + "\n" + row("(+1)", "5", "alex") + "\n"
                + row("(-1)", "4", "steve") + "\n" + row("(+1)", "4", "alex") + "\n" + row("(-1)", "3", "steve") + "\n"
                + row("(+1)", "3", "alex") + "\n" + row("(-1)", "2", "steve") + "\n[steve] ----------\n"
                + "[steve] [CoreProtect] View older data by typing \"/co l <page>\".", page1);
        // Page 2 holds the three remaining rows and no footer, so page 3 is past the end.
        assertEquals(header("Block History", 10, 5, 10).replace("Page 1", "Page 2") + row("(+1)", "2", "alex") + "\n"
                + row("(-1)", "1", "steve") + "\n" + row("(+1)", "1", "alex"), page("as steve /co l 2", "#1 | 0.0/h ago by \"alex\""));
        await("as steve /co l 3", "[CoreProtect] No results found for that page.");

        // An empty location gives different messages for the left-click placement lookup and the
        // right-click block lookup.
        await("click steve left 20 4 20", "[steve] §d[CoreProtect] No placement data found at this location.");
        await("click steve right 20 4 20 up", "[steve] §d[CoreProtect] No block data found at this location.");
    }
}
