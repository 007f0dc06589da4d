/*
 * Loads config.yml into CoreProtect's static fields by reflection: each key maps to the field of
 * the same name with '-' turned into '_'. init reads the file and rewrites it when it is missing
 * or short of keys. With use-mysql on, it then opens connection 0 through connect and creates the
 * four tables. connect keeps up to three shared connections in CoreProtect fields, reopens them on
 * demand, and records the first line of the last failure in connect_error for init's messages.
 * checkUpdates fetches the feed, takes the first version-like number in the first item's title,
 * and compares it with newer.
 */
package net.coreprotect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/**
 * Reads plugins/CoreProtect/config.yml into the static fields of CoreProtect, opens the MySQL
 * connections and checks for updates.
 */
public class Config {

    /**
     * A relative path, so it resolves against the server process's working directory.
     */
    private static final String config_file = "plugins/CoreProtect/config.yml";

    /**
     * The settings and the switches of CoreProtect, by config key, in the order they are written
     * to config.yml.
     */
    private static final String[] settings = new String[]{
        "use-mysql", "host", "port", "database", "username", "password", "prefix", "update-url"
    };

    /**
     * Each switch is stored as an int, 1 for true and 0 for false; together with settings these 36
     * keys are the count init expects read to find.
     */
    private static final String[] switches = new String[]{
        "check-updates", "api-enabled", "noisy-default", "intelligent-rollbacks",
        "natural-block-break", "player-block-break", "player-block-place", "sign-text", "player-buckets",
        "explosions", "block-burn", "block-ignite", "leaf-decay", "tree-growth", "mushroom-growth", "vine-growth",
        "water-flow", "lava-flow", "liquid-tracking", "player-interact", "portals", "entity-change",
        "block-movement", "pistons", "item-logging", "worldedit", "webserver", "debug"
    };

    /**
     * Empty until a connect fails; then holds that failure's first message line, which init
     * prints.
     */
    private static String connect_error = "";

    /**
     * The field of CoreProtect that holds the setting of a config key: the key with '_' for '-'.
     */
    private static Field field(String key) throws Exception {
        // For example "natural-block-break" becomes the field natural_block_break; a key with no
        // such field throws NoSuchFieldException.
        return CoreProtect.class.getDeclaredField(key.replace('-', '_'));
    }

    /**
     * Any value other than 1 is written as "false", so a stray 2 in an int field comes back as
     * false after a rewrite.
     */
    private static String yes_no(int value){
        return value == 1 ? "true" : "false";
    }

    /**
     * Reads config.yml and, with use-mysql on, connects and creates the tables. A missing file, or
     * one that lacks keys, is written again with every key: the values read, else the defaults.
     * Throws when the MySQL server cannot be reached, so the plug-in does not start.
     */
    static void init(String version, int port) throws Exception {
        File file = new File(config_file);
        // The file is only read when it exists. read counts one per recognised key line, so a key
        // repeated on two lines counts twice. Because read runs before write, the rewrite keeps
        // every value already read and fills only the rest with defaults.
        if(!file.exists() || read(file) < settings.length + switches.length){
            write(file);
        }

        if(CoreProtect.use_mysql == 1){
            // Connection 0 is also the one Consumer writes its rows with, so this opens it ahead
            // of the first write.
            Connection connection = connect(0);
            if(connection == null){
                // connect_error was set by the failed connect call just above.
                System.out.println("[CoreProtect] Unable to connect to the MySQL server at " + CoreProtect.host + ":" + CoreProtect.port + " (database \"" + CoreProtect.database + "\", user \"" + CoreProtect.username + "\"): " + connect_error);
                System.out.println("[CoreProtect] Check the MySQL settings in " + config_file + ", or set use-mysql: false.");
                throw new Exception("MySQL connection failed: " + connect_error);
            }
            String prefix = CoreProtect.prefix;
            Statement statement = connection.createStatement();
            // The prefix is joined straight into each table name. IF NOT EXISTS makes repeated
            // starts leave existing tables and rows alone. The columns match the inserts in
            // Consumer.write_mysql.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "blocks (time INT, user VARCHAR(32), wid INT, x INT, y INT, z INT, type INT, data INT, action INT, rolled_back INT, INDEX(wid, x, z, time), INDEX(user, time))");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "players (time INT, user VARCHAR(32), cords VARCHAR(64), INDEX(user, time))");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "signs (time INT, user VARCHAR(32), wid INT, x INT, y INT, z INT, line1 VARCHAR(16), line2 VARCHAR(16), line3 VARCHAR(16), line4 VARCHAR(16), INDEX(wid, x, z, time))");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "containers (time INT, user VARCHAR(32), wid INT, x INT, y INT, z INT, type INT, data INT, action INT, rolled_back INT, item1 INT, data1 INT, amount1 INT, item2 INT, data2 INT, amount2 INT, item3 INT, data3 INT, amount3 INT, INDEX(wid, x, z, time))");
            // Only the statement is closed; the connection stays in CoreProtect.mysql_connection
            // for reuse.
            statement.close();
        }
    }

    private static void write(File file) throws Exception {
        File dir = file.getParentFile();
        // Creates plugins/CoreProtect on first start so the writer below can open the file.
        if(dir != null && !dir.exists()){
            dir.mkdirs();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("# CoreProtect settings: one \"key: value\" per line; lines starting with # are comments.\n");
        sb.append("# Data storage: files in plugins/CoreData (use-mysql: false) or a MySQL database; the update\n");
        sb.append("# check reads the RSS feed at update-url. The switches (true or false) say what is logged.\n");
        for(String key : settings){
            Object value = field(key).get(null);
            // use-mysql is the one setting held as an Integer, so it is cast and written as
            // true/false; the other settings are written with their string form.
            sb.append(key + ": " + (key.equals("use-mysql") ? yes_no((Integer) value) : value) + "\n");
        }
        for(String key : switches){
            sb.append(key + ": " + yes_no(field(key).getInt(null)) + "\n");
        }
        // FileOutputStream truncates the file, so any lines the user added that are not keys are
        // not kept.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(sb.toString());
        out.close();
    }

    /**
     * Sets the settings the file names; returns how many keys it found.
     */
    private static int read(File file) throws Exception {
        int found = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try{
            String line;
            while((line = in.readLine()) != null){
                line = line.trim();
                int colon = line.indexOf(':');
                // Skips blank lines, comments, and lines with no colon or a colon in the first
                // position (an empty key).
                if(line.length() == 0 || line.startsWith("#") || colon < 1){
                    continue;
                }
                // Keys are lower-cased, so "Use-MySQL" still matches; the value keeps its case.
                String key = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                // Strips one matching pair of quotes, for example 'secret' becomes secret. The
                // length check keeps a lone quote character as it is.
                if(value.length() > 1 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))){
                    value = value.substring(1, value.length() - 1);
                }
                // Unknown keys are ignored and not counted.
                if(!Arrays.asList(settings).contains(key) && !Arrays.asList(switches).contains(key)){
                    continue;
                }
                found++;
                Field field = field(key);
                // String fields take the text as given. Int fields accept true/false as 1/0 or a
                // decimal integer. Anything else prints a message and leaves the field unchanged,
                // but the key still counts as found.
                if(field.getType() == String.class){
                    field.set(null, value);
                }
                else if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
                    field.setInt(null, value.equalsIgnoreCase("true") ? 1 : 0);
                }
                else {
                    try{ field.setInt(null, Integer.parseInt(value)); }
                    catch(NumberFormatException e){
                        System.out.println("[CoreProtect] Invalid value in " + config_file + ": " + line);
                    }
                }
            }
        }
        finally{
            // Closed in finally, so a reflection error above still releases the file.
            in.close();
        }
        return found;
    }

    /**
     * The open connection n: 0 mysql_connection, 1 mysql_connection_lookup, 2
     * mysql_connection_tracking; opened when null or closed. Null when the server cannot be reached.
     */
    static synchronized Connection connect(int n){
        try{
            Connection connection = CoreProtect.mysql_connection;
            // Any n other than 1 or 2 selects connection 0.
            if(n == 1){
                connection = CoreProtect.mysql_connection_lookup;
            }
            else if(n == 2){
                connection = CoreProtect.mysql_connection_tracking;
            }
            // Reconnects lazily when the slot is empty or closed; the method is synchronized, so
            // two threads cannot open a second connection for the same slot at once.
            if(connection == null || connection.isClosed()){
                // Loads the JDBC driver class named in CoreProtect.driver so DriverManager can
                // find it.
                Class.forName(CoreProtect.driver);
                connection = DriverManager.getConnection("jdbc:mysql://" + CoreProtect.host + ":" + CoreProtect.port + "/" + CoreProtect.database + "?useSSL=false", CoreProtect.username, CoreProtect.password);
                if(n == 1){
                    CoreProtect.mysql_connection_lookup = connection;
                }
                else if(n == 2){
                    CoreProtect.mysql_connection_tracking = connection;
                }
                else {
                    CoreProtect.mysql_connection = connection;
                }
            }
            return connection;
        }
        catch(Exception e){
            // Keeps only the first trimmed line of the message, or the exception's toString when
            // there is no message.
            connect_error = (e.getMessage() != null) ? e.getMessage().split("\n")[0].trim() : e.toString();
            if(CoreProtect.debug == 1){
                e.printStackTrace();
            }
            // Callers treat null as the server being unreachable: init throws, and Consumer leaves
            // the rows queued.
            return null;
        }
    }

    /**
     * Reads the RSS feed at update-url; when its first item names a version newer than the running
     * one, prints that it is available and the item's link.
     */
    static void checkUpdates(Plugin plugin, int port, String version){
        String feed = "";
        try{
            URLConnection connection = new URL(CoreProtect.update_url).openConnection();
            // Both timeouts are 5000 ms, so an unresponsive feed cannot stall this call
            // indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream stream = connection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = in.readLine()) != null){
                sb.append(line).append("\n");
            }
            in.close();
            feed = sb.toString();
        }
        catch(Exception e){
            // Any failure to fetch prints one line and returns; no exception leaves this method.
            System.out.println("[CoreProtect] Unable to check for updates.");
            return;
        }
        // Searching from the first item skips the channel's own title, which comes before it.
        int item = feed.indexOf("<item");
        String title = (item > -1) ? tag_text(feed, "title", item) : null;
        // Takes the first run of digits and dots, for example "Release 2.0.1 beta" gives "2.0.1".
        Matcher m = Pattern.compile("\\d+(\\.\\d+)*").matcher(title == null ? "" : title);
        // No item, no title, or no number in the title all end here with the same message.
        if(!m.find()){
            System.out.println("[CoreProtect] Unable to check for updates.");
            return;
        }
        String latest = m.group();
        if(newer(latest, version)){
            // The link is searched from the same item start, and a fixed page is used when the
            // feed has none.
            String link = tag_text(feed, "link", item);
            if(link == null || link.length() == 0){
                link = "http://dev.bukkit.org/server-mods/coreprotect/";
            }
            System.out.println("[CoreProtect] Version " + latest + " is now available (running " + version + ").");
            System.out.println("[CoreProtect] Download: " + link);
        }
    }

    /**
     * The text of the first <tag>...</tag> after from, without CDATA markers; null when missing.
     */
    private static String tag_text(String xml, String tag, int from){
        // Only the bare "<tag>" form matches; a tag written with attributes is not found.
        int start = xml.indexOf("<" + tag + ">", from);
        if(start == -1){
            return null;
        }
        // Skips the tag name plus its two angle brackets.
        start += tag.length() + 2;
        int end = xml.indexOf("</" + tag + ">", start);
        if(end == -1){
            return null;
        }
        String text = xml.substring(start, end).trim();
        if(text.startsWith("<![CDATA[") && text.endsWith("]]>")){
            // 9 is the length of "<![CDATA[" and 3 the length of "]]>".
            text = text.substring(9, text.length() - 3).trim();
        }
        return text;
    }

    /**
     * True when version a is newer than b, comparing the dot-separated numbers.
     */
    private static boolean newer(String a, String b){
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // The shorter version is padded with zeros, so "2.1" against "2.1.0" is not newer, and
        // "2.10" against "2.9" is newer because 10 > 9.
        for(int i = 0; i < Math.max(pa.length, pb.length); i++){
            int va = number(i < pa.length ? pa[i] : "0");
            int vb = number(i < pb.length ? pb[i] : "0");
            if(va != vb){
                return va > vb;
            }
        }
        return false;
    }

    private static int number(String text){
        // Drops non-digits, so "1b" reads as 1. An empty part, or one over nine digits, reads as
        // 0, which keeps parseInt within int range.
        String digits = text.replaceAll("[^0-9]", "");
        if(digits.length() == 0 || digits.length() > 9){
            return 0;
        }
        return Integer.parseInt(digits);
    }
}
