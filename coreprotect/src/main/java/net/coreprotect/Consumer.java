/*
 * Buffers rows from event handlers in two lists and writes them in the background. queue appends
 * to the list named by current_consumer. The run loop, every 500 ms, flips current_consumer under
 * queue_lock and writes the list it has just left. processConsumer drains rows and sends them
 * either as batched inserts over connection 0 or as text appended to per-location and per-player
 * files. queue_lock guards both lists and the index; processConsumer is also synchronized, so only
 * one write runs at a time.
 */
package net.coreprotect;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the rows that Functions queues. Two queues: current_consumer names the one being filled,
 * the thread swaps them about twice a second and writes the other one.
 *
 * A queued row is an Object[] (Integer fields unless noted):
 *   { "b", time, String user, wid, x, y, z, type, data, action }                      block row
 *   { "s", time, String user, wid, x, y, z, String line1, line2, line3, line4 }         sign row
 *   { "c", time, String user, wid, x, y, z, type, data, action,
 *     item1, data1, amount1, item2, data2, amount2, item3, data3, amount3 }            container row
 * Every row also gets a player index record "time,cords" (p file / players table).
 */
public class Consumer implements Runnable {

    /**
     * Only ever 0 or 1. It is volatile so processConsumer's final call in run sees the latest flip
     * outside the lock.
     */
    static volatile int current_consumer = 0;
    /**
     * Held only while lists are read or changed, never during I/O, so queue never waits on a
     * database or a file.
     */
    private static final Object queue_lock = new Object();
    private static List<ArrayList<Object[]>> consumer = new_queues();

    private CoreProtect plugin;

    public Consumer(CoreProtect plugin){
        this.plugin = plugin;
    }

    private static List<ArrayList<Object[]>> new_queues(){
        List<ArrayList<Object[]>> queues = new ArrayList<ArrayList<Object[]>>();
        queues.add(new ArrayList<Object[]>());
        queues.add(new ArrayList<Object[]>());
        return queues;
    }

    /**
     * Replaces both lists with empty ones, dropping anything still queued, and starts filling list
     * 0.
     */
    static void initialize(){
        synchronized(queue_lock){
            consumer = new_queues();
            current_consumer = 0;
        }
    }

    /**
     * Appending under the lock keeps a row from landing in a list that is being drained.
     */
    static void queue(Object[] row){
        synchronized(queue_lock){
            consumer.get(current_consumer).add(row);
        }
    }

    @Override
    public void run(){
        // running is checked once per cycle, so the loop ends at most one sleep plus one write
        // after it changes.
        while(CoreProtect.running == 1){
            try{
                // An interrupt during the sleep is caught below and the loop carries on.
                Thread.sleep(500);
                int n;
                synchronized(queue_lock){
                    n = current_consumer;
                    // Flipping before the write sends new rows to the other list while list n is
                    // drained.
                    current_consumer = 1 - n;
                }
                processConsumer(n);
            }
            catch(Exception e){
                // An exception is printed and the loop goes on with the next cycle.
                e.printStackTrace();
            }
        }
        // Rows queued after onDisable's call.
        processConsumer(current_consumer);
    }

    /**
     * Writes queue n. When n is the queue being filled, the other queue (older rows) is written
     * first, so a call from onDisable leaves both queues written, in time order.
     */
    static synchronized void processConsumer(int n){
        // Stays null when storing to files.
        Connection connection = null;
        synchronized(queue_lock){
            // Nothing queued: no connection is opened (one opened after onDisable would stay open).
            if(consumer.get(0).size() == 0 && consumer.get(1).size() == 0){
                return;
            }
        }
        if(CoreProtect.use_mysql == 1){
            // Reopens connection 0 if it was closed.
            connection = Config.connect(0);
            if(connection == null){
                // The rows stay queued until the server can be reached.
                return;
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        synchronized(queue_lock){
            // This is true only when the caller passes the list being filled. For example, with
            // current_consumer 1 and n 1, list 0's older rows are taken first, then list 1's.
            if(n == current_consumer){
                rows.addAll(consumer.get(1 - n));
                consumer.get(1 - n).clear();
            }
            rows.addAll(consumer.get(n));
            consumer.get(n).clear();
        }
        // The early check looks at both lists, but only list n is taken here unless n is being
        // filled, so an empty n can still reach this point.
        if(rows.size() == 0){
            return;
        }
        try{
            if(connection != null){
                write_mysql(connection, rows);
            }
            else {
                write_files(rows);
            }
        }
        catch(Exception e){
            // The rows have already left the queues, so a write that throws is not retried.
            e.printStackTrace();
        }
        if(CoreProtect.debug == 1){
            System.out.println("[DEBUG] Consumer wrote " + rows.size() + " rows");
        }
    }

    /**
     * Every row field except the kind, the user and the sign lines must be an Integer, or this
     * cast throws.
     */
    private static int int_value(Object o){
        return ((Integer) o).intValue();
    }

    /**
     * Collects the records per file (in queue order), then appends each file's records at once,
     * holding its file_lock key.
     */
    private static void write_files(List<Object[]> rows){
        // LinkedHashMap keeps files in the order the rows first reach them, and each builder keeps
        // its records in queue order.
        Map<String, StringBuilder> records = new LinkedHashMap<String, StringBuilder>();
        // The lock key for each path: cords for block files, "s/" or "c/" plus cords for sign and
        // container files, and the lower-cased name for player files.
        Map<String, String> keys = new LinkedHashMap<String, String>();
        for(Object[] row : rows){
            String kind = (String) row[0];
            int time = int_value(row[1]);
            String user = (String) row[2];
            int x = int_value(row[4]);
            int y = int_value(row[5]);
            int z = int_value(row[6]);
            String cords = Functions.cords_key(x, z, int_value(row[3]));
            if(kind.equals("b")){
                add(records, keys, Functions.data_path("b", cords), cords, Functions.block_record(time, user, x, y, z, int_value(row[7]), int_value(row[8]), int_value(row[9]), 0));
            }
            else if(kind.equals("s")){
                add(records, keys, Functions.data_path("s", cords), "s/" + cords, Functions.sign_record(time, user, x, y, z, (String) row[7], (String) row[8], (String) row[9], (String) row[10]));
            }
            else if(kind.equals("c")){
                // Three stacks of item, data and amount, taken from row[10] to row[18].
                int[] stacks = new int[9];
                for(int j = 0; j < 9; j++){
                    stacks[j] = int_value(row[10 + j]);
                }
                for(String record : Functions.container_records(time, user, x, y, z, int_value(row[7]), int_value(row[8]), int_value(row[9]), 0, stacks)){
                    add(records, keys, Functions.data_path("c", cords), "c/" + cords, record);
                }
            }
            // The name is lower-cased, so one player's records share one file whatever case the
            // name was queued with.
            String player = user.toLowerCase();
            add(records, keys, Functions.data_path("p", player), player, Functions.player_record(time, cords));
        }
        for(Map.Entry<String, StringBuilder> entry : records.entrySet()){
            String path = entry.getKey();
            String key = keys.get(path);
            // The lock is held only for the append and is released in finally even when the write
            // fails.
            Functions.lock_file(key);
            try{
                File parent = new File(path).getParentFile();
                if(parent != null && !parent.exists()){
                    parent.mkdirs();
                }
                RandomAccessFile file = new RandomAccessFile(path, "rw");
                // Seeks to the end so each write appends. US-ASCII encoding turns any character
                // outside ASCII into '?'.
                file.seek(file.length());
                file.write(entry.getValue().toString().getBytes("US-ASCII"));
                file.close();
            }
            catch(Exception e){
                System.out.println("[CoreProtect] Unable to write " + path + ".");
                e.printStackTrace();
            }
            finally{
                Functions.unlock_file(key);
            }
        }
    }

    /**
     * The first record for a path creates its builder and records its lock key; later keys for the
     * same path are ignored.
     */
    private static void add(Map<String, StringBuilder> records, Map<String, String> keys, String path, String key, String record){
        StringBuilder sb = records.get(path);
        if(sb == null){
            sb = new StringBuilder();
            records.put(path, sb);
            keys.put(path, key);
        }
        sb.append(record);
    }

    /**
     * Null becomes "" and longer text is cut; for example 20 characters with length 16 keep the
     * first 16.
     */
    private static String cut(String text, int length){
        if(text == null){
            return "";
        }
        if(text.length() > length){
            return text.substring(0, length);
        }
        return text;
    }

    /**
     * One prepared statement per table; all rows are batched and each batch runs once per call.
     */
    private static void write_mysql(Connection connection, List<Object[]> rows) throws Exception {
        String prefix = CoreProtect.prefix;
        PreparedStatement blocks = connection.prepareStatement("INSERT INTO " + prefix + "blocks (time, user, wid, x, y, z, type, data, action, rolled_back) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)");
        PreparedStatement signs = connection.prepareStatement("INSERT INTO " + prefix + "signs (time, user, wid, x, y, z, line1, line2, line3, line4) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        PreparedStatement containers = connection.prepareStatement("INSERT INTO " + prefix + "containers (time, user, wid, x, y, z, type, data, action, rolled_back, item1, data1, amount1, item2, data2, amount2, item3, data3, amount3) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        PreparedStatement players = connection.prepareStatement("INSERT INTO " + prefix + "players (time, user, cords) VALUES (?, ?, ?)");
        try{
            for(Object[] row : rows){
                String kind = (String) row[0];
                // Cut to 32 characters to fit the VARCHAR(32) user columns.
                String user = cut((String) row[2], 32);
                PreparedStatement statement = blocks;
                // The last row index copied into a parameter: 9 for blocks, 10 for signs, 18 for
                // containers. Parameter j takes row[j], because row[0] is the kind and parameters
                // 1 and 2 are set separately.
                int columns = 9;
                if(kind.equals("s")){
                    statement = signs;
                    columns = 10;
                }
                else if(kind.equals("c")){
                    statement = containers;
                    columns = 18;
                }
                statement.setInt(1, int_value(row[1]));
                statement.setString(2, user);
                for(int j = 3; j <= columns; j++){
                    Object value = row[j];
                    if(value instanceof String){
                        // The only string fields past the user are sign lines, cut to fit
                        // VARCHAR(16).
                        statement.setString(j, cut((String) value, 16));
                    }
                    else {
                        statement.setInt(j, int_value(value));
                    }
                }
                statement.addBatch();
                players.setInt(1, int_value(row[1]));
                players.setString(2, user);
                // The same cords key the file storage writes, built from x, z and wid.
                players.setString(3, Functions.cords_key(int_value(row[4]), int_value(row[6]), int_value(row[3])));
                players.addBatch();
            }
            // Batches run table by table, so rows keep queue order within a table but not across
            // tables.
            blocks.executeBatch();
            signs.executeBatch();
            containers.executeBatch();
            players.executeBatch();
        }
        finally{
            // The statements are closed even when a batch throws; the connection stays open for
            // the next call.
            blocks.close();
            signs.close();
            containers.close();
            players.close();
        }
    }
}
