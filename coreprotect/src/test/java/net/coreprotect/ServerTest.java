package net.coreprotect;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;

import standin.StandInServer;

/**
 * Starts the server stand-in in the working folder (target/server) with the built plug-in in plugins/, as a
 * user starts it. Each test starts from an empty folder.
 */
public abstract class ServerTest {
    protected StandInServer server;

    /** Empties the server folder, writes config.yml from the given lines and puts the plug-in jar in plugins/. */
    protected void prepare(String... config) throws Exception {
        delete(new File("plugins"));
        new File("plugins/CoreProtect").mkdirs();
        StringBuilder text = new StringBuilder("check-updates: false\n");
        for (String line : config) {
            text.append(line).append("\n");
        }
        Files.write(new File("plugins/CoreProtect/config.yml").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        File classes = new File(CoreProtect.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        JarOutputStream jar = new JarOutputStream(new FileOutputStream("plugins/CoreProtect.jar"));
        add(jar, classes, "");
        jar.close();
    }

    protected void start(String... config) throws Exception {
        prepare(config);
        server = StandInServer.start(new File(""), true);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines, one after the other. */
    protected void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    /** Runs a line and waits for a printed line that contains text. */
    protected String await(String line, String text) {
        server.run(line);
        return server.waitFor(text, 10000);
    }

    /**
     * Runs a line and returns the lines printed from then up to the first one that contains last, joined by
     * "\n", colour codes dropped and struck-through text marked "~".
     */
    protected String page(String line, String last) {
        int from = server.output().size();
        await(line, last);
        List<String> out = server.output();
        StringBuilder text = new StringBuilder();
        for (int i = from; i < out.size(); i++) {
            text.append(i > from ? "\n" : "").append(out.get(i).replace("§m", "~").replaceAll("§.", ""));
            if (out.get(i).contains(last)) {
                break;
            }
        }
        return text.toString();
    }

    /** The trimmed records of a data file (plugins/CoreData/<name>), once at least count are written. */
    protected List<String> records(String name, int count) throws Exception {
        File file = new File("plugins/CoreData/" + name);
        List<String> records = new ArrayList<String>();
        for (int i = 0; i < 100; i++) {
            records.clear();
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
                    records.add(line.trim());
                }
            }
            if (records.size() >= count) {
                break;
            }
            Thread.sleep(50);
        }
        return records;
    }

    /** The trimmed records of a data file, once one of them contains text (files are written in the order logged). */
    protected List<String> recordsWith(String name, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            List<String> records = records(name, 0);
            if (records.toString().contains(text)) {
                return records;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No record with \"" + text + "\" in " + name + ": " + records(name, 0));
    }

    /** The block's type:data as the world holds it. */
    protected String block(int x, int y, int z) {
        int before = server.output().size();
        server.run("block " + x + " " + y + " " + z);
        List<String> out = server.output();
        for (int i = out.size() - 1; i >= before; i--) {
            if (out.get(i).matches("\\d+:\\d+")) {
                return out.get(i);
            }
        }
        return null;
    }

    protected void assertBlock(String expected, int x, int y, int z) {
        assertEquals(expected, block(x, y, z));
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void add(JarOutputStream jar, File dir, String prefix) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                add(jar, file, prefix + file.getName() + "/");
            }
            else {
                jar.putNextEntry(new JarEntry(prefix + file.getName()));
                jar.write(Files.readAllBytes(file.toPath()));
                jar.closeEntry();
            }
        }
    }
}
