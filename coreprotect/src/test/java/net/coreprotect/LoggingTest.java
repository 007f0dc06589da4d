package net.coreprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LoggingTest extends ServerTest {

    /** The records once count are written, each checked for a current 10-digit time and given without it. */
    private List<String> rows(String name, int count) throws Exception {
        List<String> rows = new ArrayList<String>();
        long now = System.currentTimeMillis() / 1000L;
        for (String record : records(name, count)) {
            String time = record.substring(0, record.indexOf(','));
            assertTrue(record, time.matches("\\d{10}") && Math.abs(now - Long.parseLong(time)) < 120);
            rows.add(record.substring(11));
        }
        return rows;
    }

    /** Every record of the file has the fixed width (plus its line break). */
    private static void assertWidth(String name, int count, int width) {
        assertEquals(name, (long) count * (width + 1), new File("plugins/CoreData/" + name).length());
    }

    @Test
    public void placedAndBrokenBlocksAreLoggedWithTheirFieldsAndIndexedPerPlayer() throws Exception {
        start();
        run("join Steve", "set 7 5 7 9", "place Steve 7 5 7 1", "break Steve 7 5 7", "place Steve 40 5 -3 4:0");
        // Placing into water logs the water removed, then the block placed.
        assertEquals(Arrays.asList("Steve,7,5,7,9,0,0,0", "Steve,7,5,7,1,0,1,0", "Steve,7,5,7,1,0,0,0"), rows("b/0.0.1.dat", 3));
        assertEquals(Arrays.asList("Steve,40,5,-3,4,0,1,0"), rows("b/2.-1.1.dat", 1));
        assertEquals(Arrays.asList("0.0.1", "0.0.1", "0.0.1", "2.-1.1"), rows("p/steve.dat", 4));
        assertWidth("b/0.0.1.dat", 3, 80);
        assertWidth("p/steve.dat", 4, 40);
    }

    @Test
    public void signTextIsLoggedWhenWrittenAndWhenTheSignIsBroken() throws Exception {
        start();
        run("join Steve", "place Steve 8 5 8 63", "sign Steve 8 5 8 Hello|a, b|x|y", "break Steve 8 5 8");
        // The comma is dropped from the text.
        assertEquals(Arrays.asList("Steve,8,5,8,Hello,a b,x,y", "Steve,8,5,8,Hello,a b,x,y"), rows("s/0.0.1.dat", 2));
        assertEquals(Arrays.asList("Steve,8,5,8,63,0,1,0", "Steve,8,5,8,63,0,0,0"), rows("b/0.0.1.dat", 2));
        assertWidth("s/0.0.1.dat", 2, 117);
        assertEquals(4, records("p/steve.dat", 4).size());
    }

    @Test
    public void containerItemsPutInTakenOutAndBrokenWithTheContainerAreLogged() throws Exception {
        start();
        run("join Steve", "place Steve 20 5 20 54",
                "open Steve 20 5 20", "put Steve 0 264 5", "put Steve 1 35:14 3", "close Steve",
                "open Steve 20 5 20", "close Steve",
                "open Steve 20 5 20", "take Steve 0", "close Steve",
                "break Steve 20 5 20");
        assertEquals(Arrays.asList(
                "Steve,20,5,20,54,0,1,0,264,0,5,35,14,3,0,0,0",
                "Steve,20,5,20,54,0,0,0,264,0,5,0,0,0,0,0,0",
                "Steve,20,5,20,54,0,0,0,35,14,3,0,0,0,0,0,0"), rows("c/1.1.1.dat", 3));
        assertEquals(Arrays.asList("Steve,20,5,20,54,0,1,0", "Steve,20,5,20,54,0,0,0"), rows("b/1.1.1.dat", 2));
        assertWidth("c/1.1.1.dat", 3, 92);
    }

    @Test
    public void blocksHangingOnABrokenBlockAreLoggedBeforeIt() throws Exception {
        start();
        // A torch on top, a torch and a ladder on its sides; another torch beside it hangs on another block.
        run("join Steve", "set 10 5 10 1", "set 10 6 10 50:5", "set 11 5 10 50:1", "set 10 5 11 65:3", "set 9 5 10 50:1",
                "break Steve 10 5 10");
        assertEquals(Arrays.asList("Steve,10,5,11,65,3,0,0", "Steve,11,5,10,50,1,0,0", "Steve,10,6,10,50,5,0,0",
                "Steve,10,5,10,1,0,0,0"), rows("b/0.0.1.dat", 4));
    }

    @Test
    public void switchesTurnedOffInConfigStopTheirLogging() throws Exception {
        start("player-block-place: false", "sign-text: false", "item-logging: false");
        run("join Steve", "place Steve 3 5 3 63", "sign Steve 3 5 3 a|b|c|d", "place Steve 4 5 4 54",
                "open Steve 4 5 4", "put Steve 0 264 5", "close Steve", "break Steve 3 5 3");
        // Only the break is logged, without the sign's text; it was queued after the rest.
        assertEquals(Arrays.asList("Steve,3,5,3,63,0,0,0"), rows("b/0.0.1.dat", 1));
        assertEquals(1, records("p/steve.dat", 1).size());
        assertFalse(new File("plugins/CoreData/s/0.0.1.dat").exists());
        assertFalse(new File("plugins/CoreData/c/0.0.1.dat").exists());
    }

    @Test
    public void rowsQueuedRightBeforeStopAreWrittenOnDisable() throws Exception {
        start();
        run("join steve");
        for (int i = 0; i < 100; i++) {
            run("place steve " + (i % 16) + " " + (5 + i / 16) + " 3 1");
        }
        server.stop();
        // Read at once: nothing may be left for the consumer thread to write later.
        assertEquals(100, records("b/0.0.1.dat", 0).size());
        assertEquals(100, records("p/steve.dat", 0).size());
    }

    /** Sets the time of every record written so far to 40 days ago, keeping the widths. */
    private static void age() throws Exception {
        String old = "" + (System.currentTimeMillis() / 1000L - 40 * 24 * 3600);
        for (String dir : new String[] { "b", "p", "s", "c" }) {
            for (File file : new File("plugins/CoreData/" + dir).listFiles()) {
                StringBuilder text = new StringBuilder();
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
                    text.append(old).append(line.substring(10)).append("\n");
                }
                Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    public void purgeRemovesOlderRowsFromEveryFolderKeepsNewerAndReportsTheCount() throws Exception {
        start();
        run("join Steve", "place Steve 1 5 1 63", "sign Steve 1 5 1 old|||", "place Steve 2 5 2 54",
                "open Steve 2 5 2", "put Steve 0 264 5", "close Steve");
        records("b/0.0.1.dat", 2);
        records("s/0.0.1.dat", 1);
        records("c/0.0.1.dat", 1);
        records("p/steve.dat", 4);
        age();
        run("open Steve 2 5 2", "take Steve 0", "close Steve", "break Steve 1 5 1", "place Steve 3 5 3 1");
        records("p/steve.dat", 8);
        // A kept record holding a non-ASCII byte (text written elsewhere) is rewritten byte for byte.
        File signs = new File("plugins/CoreData/s/0.0.1.dat");
        String text = new String(Files.readAllBytes(signs.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(signs.toPath(), text.replace(",old,", ",ol\u00e9,").getBytes(StandardCharsets.ISO_8859_1));
        // 2 block, 1 sign, 1 container and 4 player rows are older than a month.
        assertTrue(await("co purge 1", "rows of data deleted").endsWith(" 8 rows of data deleted."));
        assertEquals(Arrays.asList("Steve,1,5,1,63,0,0,0", "Steve,3,5,3,1,0,1,0"), rows("b/0.0.1.dat", 0));
        assertEquals(Arrays.asList("Steve,1,5,1,ol\u00e9,,,"), rows("s/0.0.1.dat", 0));
        assertEquals(Arrays.asList("Steve,2,5,2,54,0,0,0,264,0,5,0,0,0,0,0,0"), rows("c/0.0.1.dat", 0));
        assertEquals(Arrays.asList("0.0.1", "0.0.1", "0.0.1", "0.0.1"), rows("p/steve.dat", 0));
    }
}
