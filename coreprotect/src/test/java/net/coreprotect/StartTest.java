/*
 * Tests that the plug-in's first start creates its data folders under plugins/CoreData and fills
 * config.yml with every key, and that core.dat keeps a world's numeric id across a restart. The
 * tests also check that a world missing from a core.dat written beforehand gets the next free id,
 * and that a rejected server version leaves the plug-in disabled. The helper worlds() decodes
 * core.dat so that each test can compare its entries as one string.
 */
package net.coreprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.StandInServer;

public class StartTest extends ServerTest {

    /**
     * Reads core.dat as back-to-back writeUTF strings until no bytes remain, so a file holding
     * "world,1" prints as "[world,1]".
     */
    private static List<String> worlds() throws Exception {
        List<String> worlds = new ArrayList<String>();
        DataInputStream in = new DataInputStream(new FileInputStream("plugins/CoreData/core.dat"));
        while (in.available() > 0) {
            worlds.add(in.readUTF());
        }
        in.close();
        return worlds;
    }

    @Test
    public void startMakesTheFoldersAndKeepsWorldIdsAcrossRestarts() throws Exception {
        start();
        server.waitFor("[CoreProtect] Using file based data storage.", 5000);
        for (String dir : new String[] { "b", "p", "s", "c" }) {
            assertTrue(dir, new File("plugins/CoreData/" + dir).isDirectory());
        }
        // On a fresh start the only world, "world", is given id 1.
        assertEquals("[world,1]", worlds().toString());
        // config.yml, which held one key, now holds every key: the one read, the rest their defaults.
        String config = new String(Files.readAllBytes(new File("plugins/CoreProtect/config.yml").toPath()), "UTF-8");
        assertTrue(config, config.contains("\ncheck-updates: false\n") && config.contains("\nplayer-interact: false\n") && config.contains("\nport: 3306\n"));
        await("co version", "Running CoreProtect v1.0.");
        await("co help rollback", "/co rollback u:<user> t:<time>");
        run("join bob");
        await("as bob /co rollback t:1h", "[bob] §cYou do not have permission to use that command.");
        server.stop();

        // A new server on the same folder, with no prepare(), reuses the first run's CoreData; the
        // id must stay 1 and not be added a second time.
        server = StandInServer.start(new File(""), true);
        await("co version", "Running CoreProtect v1.0.");
        assertEquals("[world,1]", worlds().toString());
    }

    @Test
    public void aWorldMissingFromCoreDatGetsTheNextId() throws Exception {
        prepare();
        new File("plugins/CoreData").mkdirs();
        // Only nether is listed, at id 1, so the server's default world is not yet known to the
        // plug-in.
        DataOutputStream out = new DataOutputStream(new FileOutputStream("plugins/CoreData/core.dat"));
        out.writeUTF("nether,1");
        out.close();
        server = StandInServer.start(new File(""), true);
        // The unlisted world is appended after the existing entry with id 1 + 1 = 2.
        assertEquals("[nether,1, world,2]", worlds().toString());
    }

    @Test
    public void anIncompatibleServerVersionDisablesThePlugin() throws Exception {
        prepare();
        // The property must be set before start, and the finally block clears it even if start
        // throws, so later tests in the same JVM see the default version.
        System.setProperty("standin.version", "1.2.5-R4.0");
        try {
            server = StandInServer.start(new File(""), true);
        }
        finally {
            System.clearProperty("standin.version");
        }
        server.waitFor("An incompatible Craftbukkit version was detected.", 5000);
        // The disabled plug-in has created no data folder.
        assertFalse(new File("plugins/CoreData").exists());
        await("co version", "Unknown command.");
    }
}
