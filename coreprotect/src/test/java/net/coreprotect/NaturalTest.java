/*
 * Checks how changes without a direct player are logged: explosions, fire, decay, growth, liquids,
 * doors and levers, falling blocks, pistons and portals, and that rollback by a cause name undoes
 * them. Each test drives console commands and then calls rows(), which places a marker stone and
 * waits until its row is on disk; because the file is written in logging order, every earlier row
 * is there by then. has() and count() check rows by substring, so an expected row must appear
 * between commas. The last test turns the switches off and checks that only the unswitched rows
 * remain.
 */
package net.coreprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** Natural causes, buckets, liquids, interactions, falling blocks and pistons (BlockListener, EntityListener, PlayerListener). */
public class NaturalTest extends ServerTest {

    /** Each row "user,x,y,z,type,data,action" is among the records. */
    private static void has(List<String> records, String... rows) {
        for (String row : rows) {
            // The commas on both sides keep a row like "1,5,2,..." from matching inside
            // "11,5,2,..." or a longer value.
            assertTrue(row + " in " + records, records.toString().contains("," + row + ","));
        }
    }

    private static int count(List<String> records, String text) {
        int n = 0;
        for (String record : records) {
            // Each record counts once, however often the text occurs in it.
            n += record.contains(text) ? 1 : 0;
        }
        return n;
    }

    /** Every event in chunk 0.0, then steve places stone at 0 5 0: once that is written, all before it is (the p/ files follow). */
    private List<String> rows() throws Exception {
        run("place steve 0 5 0 1");
        // The match includes data 0 and action 1 of the marker placement, so an older row at 0 5 0
        // does not end the wait.
        return recordsWith("b/0.0.1.dat", ",steve,0,5,0,1,0,1,");
    }

    /** An obsidian frame along x around 8..9 5..7 7, then the portal. */
    private void portal() {
        // Offsets from 8 5 7: columns at x7 and x10 for y5 to y7, a bottom at y4 and a top at y8
        // for x8 and x9, leaving a 2 by 3 opening.
        for (int[] o : new int[][] { { -1, 0 }, { -1, 1 }, { -1, 2 }, { 2, 0 }, { 2, 1 }, { 2, 2 }, { 0, -1 }, { 1, -1 }, { 0, 3 }, { 1, 3 } }) {
            run("set " + (8 + o[0]) + " " + (5 + o[1]) + " 7 49");
        }
        run("portal 8 5 7");
    }

    @Test
    public void anExplosionIsLoggedUnderItsCauseAndRollbackFillsTheCrater() throws Exception {
        start();
        // Radius 1 around 10 3 10 reaches 10 4 10, the block the torch at 10 5 10 stands on.
        run("set 10 5 10 50:5", "explode tnt 10 3 10 1");
        assertBlock("0:0", 10, 4, 10);
        // Seven blocks in the radius, and the torch standing on one of them (natural-block-break).
        records("p/#tnt.dat", 8);
        has(records("b/0.0.1.dat", 8), "#tnt,10,4,10,2,0,0", "#tnt,10,2,10,3,0,0", "#tnt,10,5,10,50,5,0");
        await("co lookup u:#tnt t:1h", "by \"#tnt\".");
        // The lookup page can take a while, so the wait for its footer is longer here.
        server.waitFor("View older data", 10000);
        await("co rollback u:#tnt t:1h", "Time range");
        assertBlock("2:0", 10, 4, 10);
        assertBlock("3:0", 10, 3, 10);
        assertBlock("3:0", 11, 3, 10);
        // The torch comes back with its data 5.
        assertBlock("50:5", 10, 5, 10);
    }

    @Test
    public void naturalChangesAreLoggedUnderTheirCauseNames() throws Exception {
        start();
        // A player's ignite is logged under the player, while lava and spread are logged as #lava
        // and #fire.
        run("join steve", "explode creeper 2 4 2 1", "set 6 5 2 17", "burn 6 5 2", "ignite steve 8 5 2", "ignite lava 9 5 2",
                "ignite spread 10 5 2", "set 12 5 2 18", "decay 12 5 2", "set 3 5 10 6", "grow tree 3 5 10", "grow mushroom 10 5 12",
                "set 14 6 6 106:1", "spread 14 6 6 14 5 6", "enderman take 14 4 14", "enderman place 13 5 14 2");
        portal();
        List<String> rows = rows();
        has(rows, "#creeper,2,4,2,2,0,0", "#creeper,2,3,2,3,0,0", "#fire,6,5,2,17,0,0", "steve,8,5,2,51,0,1", "#lava,9,5,2,51,0,1",
                "#fire,10,5,2,51,0,1", "#decay,12,5,2,18,0,0", "#tree,3,5,10,6,0,0", "#tree,3,5,10,17,0,1", "#tree,3,9,10,18,0,1",
                "#mushroom,10,5,12,100,10,1", "#mushroom,10,8,12,100,14,1", "#vine,14,5,6,106,1,1", "#enderman,14,4,14,2,0,0",
                "#enderman,13,5,14,2,0,1", "#portal,8,5,7,90,0,1", "#portal,9,7,7,90,0,1");
        // The portal fills the six spots of the 2 by 3 opening.
        assertEquals(6, count(rows, "#portal"));
    }

    @Test
    public void aPouredLiquidFlowsUnderThePlayerOtherLiquidUnderItsName() throws Exception {
        start();
        // The torch at 5 5 2 lies in the path of the third flow step, and 2 5 8 flows into 3 5 8
        // twice, the second time into water already there.
        run("join steve", "set 5 5 2 50:5", "bucket steve empty 2 5 2 water", "flow 2 5 2 3 5 2", "flow 3 5 2 4 5 2", "flow 4 5 2 5 5 2",
                "bucket steve empty 8 5 8 lava", "flow 8 5 8 9 5 8", "set 2 5 8 9", "flow 2 5 8 3 5 8", "flow 2 5 8 3 5 8",
                "set 2 5 12 11", "flow 2 5 12 3 5 12", "bucket steve fill 2 5 2 water");
        List<String> rows = rows();
        // Each flow step inherits the pour; a washed-away torch is logged as removed by the same user.
        has(rows, "steve,2,5,2,8,0,1", "steve,3,5,2,8,0,1", "steve,4,5,2,8,0,1", "steve,5,5,2,50,5,0", "steve,5,5,2,8,0,1",
                "steve,9,5,8,10,0,1", "#water,3,5,8,8,0,1", "#lava,3,5,12,10,0,1", "steve,2,5,2,8,0,0");
        // Flowing into liquid logs nothing.
        assertEquals(1, count(rows, ",3,5,8,"));
    }

    @Test
    public void usingADoorOrLeverIsLoggedAsUsed() throws Exception {
        start("player-interact: true");
        // The door's lower half at 2 5 2 and upper half at 2 6 2 make one door; clicking the upper
        // half opens it, which the check below reads on the lower half as 64:4.
        run("join steve", "set 2 5 2 64:0", "set 2 6 2 64:8", "set 4 5 2 69:5", "click steve right 2 6 2", "click steve right 4 5 2",
                "click steve right 6 4 2");
        assertBlock("64:4", 2, 5, 2);
        List<String> rows = rows();
        has(rows, "steve,2,6,2,64,8,2", "steve,4,5,2,69,5,2");
        // Three rows: the door use, the lever use and the marker stone; the click on 6 4 2 and the
        // set lines add none.
        assertEquals(3, rows.size());
    }

    @Test
    public void aFallingBlockIsLoggedWhereItLands() throws Exception {
        start();
        // The sand dropped at 4 9 4 falls to 4 5 4, and the sand at 8 12 8 stops on the stone at 8
        // 7 8, landing at 8 8 8.
        run("join steve", "place steve 4 9 4 12", "place steve 6 5 6 13", "set 8 7 8 1", "place steve 8 12 8 12");
        has(rows(), "steve,4,5,4,12,0,1", "steve,6,5,6,13,0,1", "steve,8,8,8,12,0,1");
        // Three placements and the marker make four player rows.
        records("p/steve.dat", 4);
        await("co rollback u:steve t:1h", "Time range");
        assertBlock("0:0", 4, 5, 4);
        assertBlock("0:0", 8, 8, 8);
    }

    @Test
    public void pistonMovesAreLoggedAndRolledBackInOrder() throws Exception {
        start();
        // The first piston moves the stone from 3 to 4 and the cobblestone from 4 to 5; for the
        // second, block 45 is logged as removed at 4 5 8 and placed at 3 5 8.
        run("join steve", "set 2 5 2 33:5", "set 3 5 2 1", "set 4 5 2 4", "piston 2 5 2 extend east", "piston 2 5 2 retract east",
                "set 2 5 8 29:5", "set 4 5 8 45", "piston 2 5 8 extend east", "piston 2 5 8 retract east");
        assertBlock("45:0", 3, 5, 8);
        List<String> rows = rows();
        has(rows, "#piston,4,5,2,4,0,0", "#piston,5,5,2,4,0,1", "#piston,3,5,2,1,0,0", "#piston,4,5,2,1,0,1", "#piston,4,5,8,45,0,0",
                "#piston,3,5,8,45,0,1");
        // Exactly the six moved rows are logged under #piston, and no other.
        assertEquals(6, count(rows, "#piston"));
        records("p/#piston.dat", 6);
        await("co rollback u:#piston t:1h", "Time range");
        assertBlock("1:0", 3, 5, 2);
        assertBlock("4:0", 4, 5, 2);
        assertBlock("0:0", 5, 5, 2);
        assertBlock("45:0", 4, 5, 8);
        assertBlock("0:0", 3, 5, 8);
    }

    @Test
    public void aSwitchSetToFalseStopsItsLogging() throws Exception {
        // Every switch for the scenes of the tests above is turned off.
        start("explosions: false", "block-burn: false", "block-ignite: false", "leaf-decay: false", "tree-growth: false",
                "mushroom-growth: false", "vine-growth: false", "lava-flow: false", "liquid-tracking: false", "player-buckets: false",
                "entity-change: false", "pistons: false", "portals: false", "natural-block-break: false", "block-movement: false");
        run("join steve", "explode tnt 2 4 2 1", "set 6 5 2 17", "burn 6 5 2", "ignite steve 8 5 2", "set 12 5 2 18", "decay 12 5 2",
                "grow tree 3 5 10", "grow mushroom 10 5 12", "set 14 6 6 106:1", "spread 14 6 6 14 5 6", "set 2 5 12 11",
                "flow 2 5 12 3 5 12", "enderman take 14 4 14", "set 8 5 8 33:5", "set 9 5 8 1", "piston 8 5 8 extend east",
                "bucket steve empty 6 5 12 water", "flow 6 5 12 7 5 12", "set 12 5 12 50:5", "break steve 12 4 12", "place steve 4 9 4 12");
        portal();
        // Left: the flow (under #water, not steve), the break without the torch on it, the sand where it was placed.
        List<String> rows = rows();
        has(rows, "#water,7,5,12,8,0,1", "steve,12,4,12,2,0,0", "steve,4,9,4,12,0,1");
        // Four rows: the three above and the marker stone.
        assertEquals(4, rows.size());
        // The TreeSet sorts the file names, so the check does not depend on the order the file
        // system lists them in.
        assertEquals("[#water.dat, steve.dat]", new TreeSet<String>(Arrays.asList(new File("plugins/CoreData/p").list())).toString());
    }
}
