/*
 * Tests the update check against three feeds: a local file listing a newer version, a local HTTP
 * server listing the running version, and a port where nothing listens. version() reads the
 * running version from plugin.yml, and feed() builds an RSS document whose first item carries a
 * given version and whose second carries 0.9. updateLines() counts output lines that look like an
 * announcement, a failure or a stack trace, so a quiet check counts 0. checking() lets the silent
 * case wait until the check thread has finished before asserting that nothing was printed.
 */
package net.coreprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateCheckTest extends ServerTest {

    /** The plug-in's own version, from its plugin.yml. */
    private static String version() throws Exception {
        // Scans plugin.yml line by line; substring(8) drops the eight characters of "version:". If
        // no such line exists, nextLine throws instead of returning.
        InputStream in = CoreProtect.class.getResourceAsStream("/plugin.yml");
        Scanner scanner = new Scanner(in, "UTF-8");
        try {
            while (true) {
                String line = scanner.nextLine();
                if (line.startsWith("version:")) {
                    return line.substring(8).trim();
                }
            }
        }
        finally {
            scanner.close();
        }
    }

    /**
     * The item to announce comes first, with its own link; the older 0.9 item follows it.
     */
    private static String feed(String version) {
        return "<rss version=\"2.0\"><channel><title>CoreProtect files</title><link>http://files.example/</link>\n"
                + "<item>\n<title>CoreProtect v" + version + "</title>\n<link>http://files.example/" + version + "/</link>\n</item>\n"
                + "<item><title>CoreProtect v0.9</title><link>http://files.example/0.9/</link></item>\n</channel></rss>\n";
    }

    private int updateLines() {
        int count = 0;
        for (String line : server.output()) {
            // Any of the four words counts, so both announcement lines, the failure line and any
            // exception line are included.
            if (line.contains("available") || line.contains("Download:") || line.contains("update") || line.contains("Exception")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aNewerVersionInTheFeedIsAnnouncedWithItsLink() throws Exception {
        // Appending ".1" makes a later version, for example 1.0 becomes 1.0.1.
        String newer = version() + ".1";
        // An absolute path gives a file: URL that does not depend on the working directory.
        File file = new File("feed.rss").getAbsoluteFile();
        Files.write(file.toPath(), feed(newer).getBytes(StandardCharsets.UTF_8));
        start("check-updates: true", "update-url: file:" + file.getPath());
        server.waitFor("[CoreProtect] Version " + newer + " is now available (running " + version() + ").", 10000);
        server.waitFor("[CoreProtect] Download: http://files.example/" + newer + "/", 10000);
    }

    @Test
    public void theRunningVersionInTheFeedIsNotAnnounced() throws Exception {
        // The latch proves the feed was actually fetched, so the later silence means "not newer"
        // and not "never checked".
        final CountDownLatch asked = new CountDownLatch(1);
        // Port 0 picks a free port, which is read back through getAddress().getPort() for the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/files.rss", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                asked.countDown();
                byte[] body;
                try {
                    body = feed(version()).getBytes(StandardCharsets.UTF_8);
                }
                catch (Exception e) {
                    // handle may only throw IOException, so the checked exception from version()
                    // is wrapped.
                    throw new java.io.IOException(e);
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
        try {
            start("check-updates: true", "update-url: http://127.0.0.1:" + http.getAddress().getPort() + "/files.rss");
            assertTrue("the feed was not read", asked.await(10, TimeUnit.SECONDS));
            // The check has read the feed; wait until its thread has left Config.checkUpdates.
            for (int i = 0; i < 200 && checking(); i++) {
                Thread.sleep(50);
            }
            assertFalse(checking());
            assertEquals(0, updateLines());
        }
        finally {
            http.stop(0);
        }
    }

    private static boolean checking() {
        // True while any live thread has a Config.checkUpdates frame on its stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("net.coreprotect.Config") && frame.getMethodName().equals("checkUpdates")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void anUnreachableFeedGivesOneLineAndThePluginRunsOn() throws Exception {
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        start("check-updates: true", "update-url: http://127.0.0.1:" + port + "/files.rss");
        server.waitFor("[CoreProtect] Unable to check for updates.", 10000);
        // A block placed after the failure is still logged, with one record in b/0.0.1.dat, so the
        // plug-in keeps running.
        run("join steve", "place steve 1 5 1 1");
        assertEquals(1, records("b/0.0.1.dat", 1).size());
        // Exactly one matching line, the failure message itself, with no exception trace.
        assertEquals(1, updateLines());
    }
}
