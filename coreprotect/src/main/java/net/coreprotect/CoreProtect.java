/*
 * Runs the plugin's lifecycle and its core, coreprotect and co commands. On enable it checks the
 * server version, creates the CoreData folders and reads and extends core.dat, which gives each
 * world a numeric id. Only when that succeeds does it start the cache cleaner and the Consumer on
 * their own threads, plus an update check when check_updates is 1. Commands are first parsed into
 * user, time, radius, block and exclusion parameters and then sent to rollback, restore, lookup,
 * inspect, purge, help or version, with rollbacks, lookups and purges run on new threads. All
 * threads share the static fields, and paged lookups read per-sender state that an earlier search
 * stored.
 */
package net.coreprotect;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class CoreProtect extends JavaPlugin{
    
    /**
     * Fully qualified class name of the MySQL JDBC driver, kept with the other connection settings
     * below.
     */
    static String driver = "com.mysql.jdbc.Driver";
    /**
     * Shared JDBC connections, null until something assigns them. onDisable closes
     * mysql_connection and mysql_connection_lookup when they are non-null and still open.
     */
    static Connection mysql_connection = null;
    static Connection mysql_connection_lookup = null;
    static Connection mysql_connection_tracking = null;
    /**
     * Feature switches are ints, tested against 1 for on and 0 for off.
     */
    static int debug = 0;
    /**
     * Switches for individual kinds of logged events, 1 by default except player_interact. When
     * debug is 1, onEnable prints the sum of the sixteen fields from natural_block_break through
     * use_mysql, followed by the connection settings.
     */
    static int natural_block_break = 1;
    static int player_block_break = 1;
    static int player_block_place = 1;
    static int sign_text = 1;
    static int player_buckets = 1;
    static int explosions = 1;
    static int block_burn = 1;
    static int leaf_decay = 1;
    static int tree_growth = 1;
    static int mushroom_growth = 1;
    static int water_flow = 1;
    static int lava_flow = 1;
    static int liquid_tracking = 1;
    static int player_interact = 0;
    /**
     * When 1, every command starts with arg_noisy set to 1. The "n" and "noisy" parameters can
     * only set it to 1 as well, so with this default on a command cannot turn noisy output off.
     */
    static int noisy_default = 1;
    /**
     * Chooses storage for the code in this class. At 1, purge deletes from MySQL tables and
     * rollback and lookup skip the per-player file check. At 0, purge rewrites the files under
     * plugins/CoreData, and a named user must have a file in the p folder.
     */
    static int use_mysql = 0;
    static String host = "localhost";
    static int port = 3306;
    static String database = "database";
    static String username = "root";
    static String password = "";
    /**
     * Prepended to every table name purge deletes from, so with the default the block rows come
     * from co_blocks and the player rows from co_players.
     */
    static String prefix = "co_";
    static String update_url = "http://dev.bukkit.org/server-mods/coreprotect/files.rss";
    /**
     * 1 while enabled; onDisable sets it to 0, which ends the cache cleaner loop.
     */
    static int running = 1;
    static int webserver = 0;
    static int portals = 1;
    static int entity_change = 1;    
    static int block_ignite = 1;
    static int block_movement = 1;
    static int pistons = 1;
    static int item_logging = 1;
    static int worldedit = 1;
    static int check_updates = 1;
    static int vine_growth = 1;
    /**
     * Numeric block type ids. Arrays.asList returns fixed-size lists, so add or remove on these
     * throws UnsupportedOperationException, and changing the contents means assigning a new list
     * to the field.
     */
    static List<Integer> track_blocks = Arrays.asList(26, 27, 28, 31, 32, 37, 38, 39, 40, 50, 55, 59, 64, 63, 65, 66, 68, 69, 70, 71, 72, 75, 76, 77, 78, 93, 94, 96, 106);
    static List<Integer> containers = Arrays.asList(23, 54, 61, 62, 117);
    static List<Integer> falling_block_types = Arrays.asList(12, 13, 145);
    /**
     * The highest world id handed out so far, counted up while core.dat is read.
     */
    static int world_id = 0;
    static int intelligent_rollbacks = 1;
    static int api_enabled = 1;

    /**
     * worlds_hash maps a world name to its id and world_names maps the id back to the name; both
     * are updated together.
     */
    static Map<String, Integer> worlds_hash = Collections.synchronizedMap(new HashMap<String, Integer>());
    static Map<Integer, String> world_names = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * Synchronized maps, because they are read and written both from the main thread and from the
     * worker threads started in this class.
     */
    static Map<String, int[]> rollback_hash = Collections.synchronizedMap(new HashMap<String, int[]>());
    /**
     * Inspector state per sender name. Only the inspect subcommand writes it in this class,
     * switching between true and false on each use.
     */
    static Map<String, Boolean> inspecting = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Keys are the names of player and block files without ".dat". Purge marks a key while it
     * reads and rewrites that file, so other code can see which file is being replaced.
     */
    static Map<String, Boolean> file_lock = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Paired name-to-id and id-to-name maps for blocks and for spawners. Being package-private
     * statics, they are visible to every class in the package.
     */
    static Map<String, Integer> block_ids = Collections.synchronizedMap(new HashMap<String, Integer>());
    static Map<Integer, String> block_names = Collections.synchronizedMap(new HashMap<Integer, String>());
    static Map<String, Integer> spawner_ids = Collections.synchronizedMap(new HashMap<String, Integer>());
    static Map<Integer, String> spawner_names = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * Values are string arrays whose element 0 is a Unix time in whole seconds. The cleaner thread
     * started in onEnable compares that element against its cutoff, for this map and for
     * piston_cache.
     */
    static Map<String, String[]> lookup_cache = Collections.synchronizedMap(new HashMap<String, String[]>());
    static Map<String, int[]> right_clicks = Collections.synchronizedMap(new HashMap<String, int[]>());
    static Map<String, String[]> piston_cache = Collections.synchronizedMap(new HashMap<String, String[]>());
    static Map<String, Boolean> blacklist_users = Collections.synchronizedMap(new HashMap<String, Boolean>());
    static Map<String, Boolean> thread_monitor = Collections.synchronizedMap(new HashMap<String, Boolean>());
    static Map<String, Integer> brush_height = Collections.synchronizedMap(new HashMap<String, Integer>());
    static Map<String, Integer> pickaxe_radius = Collections.synchronizedMap(new HashMap<String, Integer>());
    static Map<String, Integer> logging_chest = Collections.synchronizedMap(new HashMap<String, Integer>());    
    static Map<String, ArrayList<ArrayList<Integer>>> old_container = Collections.synchronizedMap(new HashMap<String, ArrayList<ArrayList<Integer>>>());    
    
    /**
     * Per-sender lookup state, keyed by sender name, which lets later "/co l <page>" commands
     * continue the last lookup.
     */
    static Map<String, Integer> lookup_type = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * lookup_command holds a dot-separated string whose layout depends on the stored lookup_type.
     * In mode 5 it carries the search parameters. In modes 1, 2, 3 and 7 it carries block
     * coordinates, a world id and a type.
     */
    static Map<String, Integer> lookup_page = Collections.synchronizedMap(new HashMap<String, Integer>());
    static Map<String, String> lookup_command = Collections.synchronizedMap(new HashMap<String, String>());
    static Map<String, List<Integer>> lookup_blist = Collections.synchronizedMap(new HashMap<String, List<Integer>>());
    static Map<String, List<Integer>> lookup_elist = Collections.synchronizedMap(new HashMap<String, List<Integer>>());
    static Map<String, String> lookup_time = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * The result rows of each sender's last search. Later pages of the same search read the rows
     * from here instead of running the search again.
     */
    static Map<String, List<String[]>> lookup_list = Collections.synchronizedMap(new HashMap<String, List<String[]>>());    

    /**
     * Created once with this plugin instance when the plugin object is constructed, and getAPI
     * returns this same object on every call.
     */
    private CoreProtectAPI api = new CoreProtectAPI(this);

    public CoreProtectAPI getAPI() {
        return api;
    }
    
    /**
     * onEnable looks for this text anywhere in the server's Bukkit version string, so "1.4.7-R1.0"
     * is accepted and "1.4.6-R0.3" is not.
     */
    static String required_version = "1.4.7";

    /**
     * Consumer.initialize and the three listener registrations run before the version check, so
     * they happen even when the plugin then disables itself. With a matching version the folders,
     * core.dat and Config.init share one try block. Only when all of them succeed are the cleaner
     * and consumer threads started.
     */
    @Override
    public void onEnable(){
        Consumer.initialize();
        // The description supplies the name and version used in the startup messages, in
        // Config.init and in the update check.
        final PluginDescriptionFile pdfFile = this.getDescription();
        final PluginManager pluginManager = this.getServer().getPluginManager();
        
        pluginManager.registerEvents(new BlockListener(this), this);
        pluginManager.registerEvents(new PlayerListener(this), this);
        pluginManager.registerEvents(new EntityListener(this), this);
        
        
        // start stays 1 unless setup throws; only 1 or 2 lets the plugin continue.
        int start = 1;

        // The server's Bukkit version string must contain required_version as a substring.
        // Otherwise the plugin disables itself without creating any folders or reading core.dat.
        if(this.getServer().getBukkitVersion().indexOf(required_version) > -1){
            try{
                // Data folders for file storage: going by the purge stages, p holds player files,
                // s sign files, b block files and c container files.
                boolean exists = (new File("plugins/CoreData/")).exists();
                // File.mkdir creates only the last element of a path, so CoreData has to exist
                // before its four subfolders can be created beneath it.
                if (!exists) { new File("plugins/CoreData").mkdir(); }
                exists = (new File("plugins/CoreData/b/")).exists();
                if (!exists) { new File("plugins/CoreData/b").mkdir(); }
                exists = (new File("plugins/CoreData/p/")).exists();
                if (!exists) { new File("plugins/CoreData/p").mkdir(); }
                exists = (new File("plugins/CoreData/s/")).exists();
                if (!exists) { new File("plugins/CoreData/s").mkdir(); }
                exists = (new File("plugins/CoreData/c/")).exists();
                if (!exists) { new File("plugins/CoreData/c").mkdir(); }
                
                // Mode "rw" creates core.dat when it is missing, and an empty file skips the read
                // loop.
                RandomAccessFile file = new RandomAccessFile("plugins/CoreData/core.dat", "rw");
                file.seek(0);
                // core.dat holds one writeUTF record "worldname,id" per known world. Each record
                // read raises world_id by one, so afterwards it equals the number of stored worlds
                // and new worlds continue from there: with two stored worlds, a new one gets id 3.
                // This relies on stored ids running from 1 without gaps.
                while (file.getFilePointer() < file.length()) {
                    // readUTF reads a two-byte length and then that many bytes of modified UTF-8,
                    // the format writeUTF produces below. A record cut short throws EOFException,
                    // which abandons startup like any other error in this block.
                    String line = file.readUTF();
                    // A record without a comma or without an integer id throws, and startup is
                    // abandoned through start = 0.
                    String[] data = line.split(",");
                    String dworld = data[0];
                    int did = Integer.parseInt(data[1]);
                    // A world name stored twice keeps the id of its later record in worlds_hash.
                    // world_names still keeps an entry for each of the two ids, and world_id
                    // counts both records.
                    worlds_hash.put(dworld, did);
                    world_names.put(did, dworld);
                    world_id++;
                }
                
                // Only the worlds loaded when the plugin enables are checked here. A world loaded
                // afterwards gets no id from this loop.
                List<World> worlds = this.getServer().getWorlds();
                for(World world : worlds){
                    String worldname = world.getName();
                    // Only worlds missing from core.dat get a new id, so a known world keeps its
                    // id across restarts; lookup rows refer to worlds by this id.
                    if(worlds_hash.get(worldname) == null){     
                        // The counter is raised before it is used, so with an empty core.dat the
                        // first world gets id 1 and the second id 2.
                        world_id++;
                        worlds_hash.put(worldname, world_id);
                        world_names.put(world_id, worldname);
                        // After the read loop the file pointer is at the end, so this appends the
                        // new record.
                        file.writeUTF(worldname + "," + world_id);
                    }
                }                
                file.close();
                
                // Config.init receives the plugin version and the server port. It runs after
                // core.dat is closed, and an exception from it also sets start to 0 and disables
                // the plugin.
                Config.init(pdfFile.getVersion(), this.getServer().getPort());          
                
                if(debug == 1){
                    System.out.println("" + (natural_block_break + player_block_break + player_block_place + sign_text + player_buckets + explosions + block_burn + leaf_decay + tree_growth + mushroom_growth + water_flow + lava_flow + liquid_tracking + player_interact + noisy_default + use_mysql) + host + port + database + username + password);
                }
            }
            catch(Exception e){
                e.printStackTrace();               
                start = 0;
            }
            
            if(start != 1 && start != 2){  
                System.out.println("[CoreProtect] " + pdfFile.getName() + " was unable to start.");
                // The plugin disables itself from inside its own onEnable. At this point neither
                // the cleaner thread nor the consumer thread has been started.
                this.getServer().getPluginManager().disablePlugin(this);
            }
            else {
                System.out.println(pdfFile.getName() + " version " + pdfFile.getVersion() + " is enabled!");
                
                if(use_mysql == 1){                    
                    System.out.println("[CoreProtect] Using MySQL for data storage.");
                }
                else {
                    System.out.println("[CoreProtect] Using file based data storage.");
                }
                
                // Skipped entirely when check_updates is 0, and then no update thread is created.
                if(check_updates == 1){
                    // Locals captured by the local class below have to be final. The local port
                    // holds the server port and, inside this block, hides the static port field
                    // that holds the MySQL port.
                    final Plugin pl = this;
                    final String v = pdfFile.getVersion();
                    final int port = this.getServer().getPort();

                    // The update check runs on its own thread so onEnable does not wait for it.
                    class BasicThread implements Runnable {
                        @Override
                        public void run() {
                            // Config.checkUpdates receives the plugin, the server port and the
                            // plugin version. Anything it throws ends only this thread and cannot
                            // reach onEnable, which has already moved on.
                            Config.checkUpdates(pl, port, v);                            
                        }
                    }
                    Runnable runnable = new BasicThread();
                    Thread thread = new Thread(runnable);
                    thread.start();
                }                                
                
                // Cache cleaner. Each cycle cleans lookup_cache, sleeps 5 seconds, cleans
                // piston_cache and sleeps 10 seconds, and only then tests running again.
                class BasicThread2 implements Runnable {
                    @Override
                    public void run() {
                        // Loops until onDisable clears running.
                        while(running == 1){
                            try{
                                // Entries whose first element, a time in seconds, is more than 30
                                // seconds old are removed. The cutoff is taken once per cycle, so
                                // the piston pass, which runs 5 seconds later, drops entries older
                                // than 35 seconds. A full cycle takes about 15 seconds plus scan
                                // time.
                                int timestamp = (int) (System.currentTimeMillis() / 1000L) - 30;
                                // Counts the entries examined without an exception, removed ones
                                // included. The count feeds only the debug message.
                                int scan=0; 
                                // Each pass holds the map's lock, as iterating a synchronized map
                                // requires, so listeners wait while it runs. Any exception ends the
                                // pass, and the remaining entries wait for the next cycle.
                                synchronized(lookup_cache){
                                Iterator<Map.Entry<String, String[]>> it = lookup_cache.entrySet().iterator();
                                while (it.hasNext()) {
                                    try{
                                        Map.Entry<String, String[]> entry = it.next();  
                                        String[] data = entry.getValue();
                                        // The first element must parse as a whole number; a value
                                        // that does not also ends the pass.
                                        int time = Integer.valueOf(data[0]);
                                        if(time < timestamp){
                                            // Removing through the iterator is the only removal
                                            // allowed while iterating. Calling lookup_cache.remove
                                            // here would make the next it.next() throw
                                            // ConcurrentModificationException.
                                            try{ it.remove(); }
                                            catch(Exception e){} 
                                        }
                                        scan++;
                                    }
                                    catch(Exception e){
                                        break;
                                    } 
                                }
                                }
                            
                                if(debug == 1){
                                    System.out.println("[DEBUG] Scanned " + scan + " standard cache items");
                                }
                            
                                // An interrupt during either sleep lands in the outer catch, which
                                // prints the error. The while loop then starts a new cycle as long
                                // as running is still 1.
                                Thread.sleep(5000);
                                scan=0; 
                                synchronized(piston_cache){
                                Iterator<Map.Entry<String, String[]>> it = piston_cache.entrySet().iterator();
                                while (it.hasNext()) {
                                    try{
                                        Map.Entry<String, String[]> entry = it.next();  
                                        String[] data = entry.getValue();
                                        int time = Integer.valueOf(data[0]);
                                        if(time < timestamp){
                                            try{ it.remove(); }
                                            catch(Exception e){} 
                                        }
                                        scan++;
                                    }
                                    catch(Exception e){
                                        break;
                                    } 
                                }
                                }
                                
                                if(debug == 1){
                                    System.out.println("[DEBUG] Scanned " + scan + " piston cache items");
                                }
                                
                                // running is tested only between cycles, so after onDisable clears
                                // it the thread can keep going for up to about 15 seconds plus
                                // scan time.
                                Thread.sleep(10000);
                            }
                            catch(Exception e){
                                System.out.println("Error when clearing old cached data.");
                                e.printStackTrace();
                            }
                        }
                    }
                }
                
                // The cache cleaner and the consumer threads are started only when startup
                // succeeded.
                Runnable runnable2 = new BasicThread2();
                Thread thread2 = new Thread(runnable2);
                thread2.start();
                                
                // Consumer is built with this plugin and runs on its own thread, started after the
                // cleaner. onDisable later passes Consumer.current_consumer to
                // Consumer.processConsumer.
                Runnable runnable3 = new Consumer(this);
                Thread thread3 = new Thread(runnable3);
                thread3.start();
            }            
        }
        else {
            System.out.println("------------------------------");
            System.out.println("[CoreProtect] " + pdfFile.getName() + " was unable to start.");
            System.out.println("[CoreProtect] An incompatible Craftbukkit version was detected.");
            System.out.println("------------------------------");
            this.getServer().getPluginManager().disablePlugin(this);
        }
    }
    
    /**
     * Runs when the plugin is disabled, including the disable at the end of a failed onEnable,
     * when none of the worker threads were started.
     */
    @Override
    public void onDisable(){
        // running is cleared first so the cache cleaner loop ends. The connections are closed only
        // after Consumer.processConsumer has returned for the current consumer. Errors while
        // closing are ignored.
        running = 0;
        Consumer.processConsumer(Consumer.current_consumer);
        try {
            if(mysql_connection != null && mysql_connection.isClosed() == false){
                mysql_connection.close();
            }
            if(mysql_connection_lookup != null && mysql_connection_lookup.isClosed() == false){
                mysql_connection_lookup.close();
            }
        }
        catch(Exception e){ }
    }
    
    /**
     * Handles core, coreprotect and co in three steps: every argument is read into local
     * parameters, permission is checked for the subcommand, and then the subcommand runs. For
     * these names it always returns true, so Bukkit never prints their usage text, and problems
     * are reported to the sender as messages. Rollback, restore, purge and most lookups return
     * before their worker thread finishes.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args){
      // core, coreprotect and co are handled the same way.
      String commandName = command.getName().toLowerCase();
      
      // split is the same array as args. The parsing loop changes only its loop variable, so
      // split[0], split[1] and split[2] still hold the raw text when the subcommand code reads
      // them.
      String[] split = args; 
      if (commandName.equals("core") || commandName.equals("coreprotect") || commandName.equals("co")) {
        // Named player but holds any sender, the console included. Messages and permission checks
        // all go through it.
        CommandSender player = sender;      
        // Stays null for the console. It is passed on as the sender's location and supplies the x
        // and z that dataProcessor receives as the centre.
        Location lo = null;
        if (sender instanceof Player) {
            Player pl = (Player) player;
            lo = pl.getLocation();
        }
      
        // Parsing state. arg_radius -1 means no radius. valid_user is -1 with no user, 0 for a
        // provisional bare-word user, 1 for an explicit one and -2 once a provisional user was
        // withdrawn. next names the key whose value is expected in the next argument.
        int resultc = 0;
        String arg_user = "";
        int rbseconds = 0;
        int arg_radius = -1;
        int valid_user = -1;
        int next = 0;
        int arg_noisy = 0;
        // Time values per unit: weeks, days, hours, minutes and seconds. ts gathers the readable
        // text of the time parameter, such as " 2.0 day(s) 5.0 hour(s)" with its leading space,
        // and is passed on as the time text.
        double w = 0;
        double d = 0;
        double h = 0;
        double m = 0;
        double s = 0;
        String ts = "";        
        // Block ids to restrict to and to exclude. arg_restricted and arg_excluded become 1 once
        // an entry is accepted into the matching list.
        List<Integer> arg_blocks = new ArrayList<Integer>();
        List<Integer> arg_exclude = new ArrayList<Integer>();
        int arg_restricted = 0;
        int arg_excluded = 0;
        
        if(noisy_default == 1){
            arg_noisy = 1;
        }
      
        // resultc counts every argument, the subcommand included. The first argument is the
        // subcommand and is not parsed as a parameter; after the loop resultc equals args.length.
        for (String arg : split) {
            // Index 0 is the subcommand. It is skipped here and read later through split[0].
            if(resultc > 0){
                // Parameters are matched in lower case after trimming. Backslashes and single
                // quotes are removed, so "o'brien" is matched as "obrien".
                arg = arg.trim().toLowerCase();
                // As a regex, "\\\\" matches a single backslash, so every backslash in the
                // argument is deleted.
                arg = arg.replaceAll("\\\\", "");
                arg = arg.replaceAll("'", "");
                
                // A key given alone, such as "t:", sets next so the following argument is read as
                // its value: 1 is time, 2 radius, 3 user, 4 blocks and 5 exclude. "t: 2h"
                // therefore works like "t:2h".
                if(arg.equals("t:") || arg.equals("time:")){
                    next = 1;
                }
                else if(arg.equals("r:") || arg.equals("radius:")){
                    next = 2;
                }
                else if(arg.equals("p:") || arg.equals("player:") || arg.equals("u:") || arg.equals("user:")){
                    next = 3;
                }
                else if(arg.equals("b:") || arg.equals("block:") || arg.equals("blocks:")){
                    next = 4;
                }
                else if(arg.equals("e:") || arg.equals("exclude:")){
                    next = 5;
                }
                else{
                    // The prefixes are removed first because their letters would otherwise be
                    // split below. A colon is then put after each unit letter and the text is
                    // split on colons: "2d5h" becomes "2d:5h:", which yields d = 2 and h = 5. A
                    // part ending in y matches none of the cases and adds nothing.
                    if(next == 1 || arg.startsWith("t:") || arg.startsWith("time:")){
                        arg = arg.replaceAll("time:", "");
                        arg = arg.replaceAll("t:", "");
                        arg = arg.replaceAll("y", "y:");
                        arg = arg.replaceAll("m", "m:");
                        arg = arg.replaceAll("w", "w:");
                        arg = arg.replaceAll("d", "d:");
                        arg = arg.replaceAll("h", "h:");
                        arg = arg.replaceAll("s", "s:");
                        
                        // split drops trailing empty strings, so "2d:5h:" yields just "2d" and
                        // "5h". A part with no unit letter, such as the "5" in "t:5", ends in none
                        // of the tested letters and adds nothing, which leaves rbseconds at 0.
                        String[] parts = arg.split(":");
                        // A unit given twice keeps its last value, so "1d2d" means 2 days, while
                        // ts lists both. Fractions are allowed: "1.5h" is 1.5 hours.
                        for (String part : parts) {
                            if(part.endsWith("w")){
                                // Everything except digits and dots is dropped, so "1.5h" leaves
                                // "1.5", and a part such as "2xw" still reads as 2 weeks.
                                String digits = part.replaceAll("[^0-9.]", "");
                                // At least one real digit is required, so a part made only of dots
                                // is ignored rather than parsed.
                                if(digits.length() > 0 && digits.replaceAll("[^0-9]", "").length() > 0){
                                    w = Double.parseDouble(digits);
                                    // Appends Double's text form, so "2w" adds " 2.0 week(s)" to
                                    // ts.
                                    ts = ts + " " + w + " week(s)";
                                }
                            }
                            else if(part.endsWith("d")){
                                String digits = part.replaceAll("[^0-9.]", "");
                                if(digits.length() > 0 && digits.replaceAll("[^0-9]", "").length() > 0){
                                    d = Double.parseDouble(digits);
                                    ts = ts + " " + d + " day(s)";
                                }
                            }
                            else if(part.endsWith("h")){
                                String digits = part.replaceAll("[^0-9.]", "");
                                if(digits.length() > 0 && digits.replaceAll("[^0-9]", "").length() > 0){
                                    h = Double.parseDouble(digits);
                                    ts = ts + " " + h + " hour(s)";
                                }
                            }
                            else if(part.endsWith("m")){
                                String digits = part.replaceAll("[^0-9.]", "");
                                if(digits.length() > 0 && digits.replaceAll("[^0-9]", "").length() > 0){
                                    m = Double.parseDouble(digits);
                                    ts = ts + " " + m + " minute(s)";
                                }
                            }
                            else if(part.endsWith("s")){
                                String digits = part.replaceAll("[^0-9.]", "");
                                if(digits.length() > 0 && digits.replaceAll("[^0-9]", "").length() > 0){
                                    s = Double.parseDouble(digits);
                                    ts = ts + " " + s + " second(s)";
                                }
                            }
                        }
            
                        // Example: 2 days and 5 hours give 172,800 + 18,000 = 190,800 seconds. The
                        // int cast drops fractional seconds, and a total beyond the int range
                        // becomes Integer.MAX_VALUE. The unit values last for the whole command,
                        // so a second time parameter keeps the earlier units and replaces only
                        // those it repeats.
                        double rs = (w*7*24*60*60) + (d*24*60*60) + (h*60*60) + (m*60) + s;
                        // With no time parameter rbseconds stays 0. A total under one second, such
                        // as "0.5s", also casts to 0 and counts as no time at all.
                        rbseconds = (int) (rs);
                        // Clearing next keeps a later argument from also being read as a time
                        // value.
                        next = 0;
                    }
                    else if(next == 2 || arg.startsWith("r:") || arg.startsWith("radius:")){
                        arg = arg.replaceAll("radius:", "");
                        arg = arg.replaceAll("r:", "");
                        // The radius is truncated to whole blocks, so "r:10.7" gives 10. Text
                        // without a digit leaves it at -1, which means no radius.
                        String digits = arg.replaceAll("[^0-9.]", "");
                        if(digits.length() > 0 && digits.replaceAll("[^0-9]", "").length() > 0){
                            double radiusValue = Double.parseDouble(digits);
                            arg_radius = (int) (radiusValue);
                        }
                        next = 0;
                    }
                    else if(arg.startsWith("p:") || arg.startsWith("player:") || arg.startsWith("u:") || arg.startsWith("user:")){
                        // Each prefix is removed wherever it occurs, not only at the start. An
                        // explicit user sets valid_user to 1, after which bare words no longer
                        // change arg_user, while a later explicit user still replaces it.
                        arg = arg.replaceAll("player:", "");
                        arg = arg.replaceAll("user:", "");
                        arg = arg.replaceAll("p:", "");
                        arg = arg.replaceAll("u:", "");
                        valid_user = 1;
                        arg_user = arg;                        
                        next = 0;
                    }
                    else if(next == 4 || arg.startsWith("b:") || arg.startsWith("block:") || arg.startsWith("blocks:")){
                        arg = arg.replaceAll("blocks:", "");
                        arg = arg.replaceAll("block:", "");
                        arg = arg.replaceAll("b:", "");
                        // Each entry is either an all-digit block id or a name resolved through
                        // Functions.block_id; "12a" counts as a name. Names resolving below 0 and
                        // empty entries are skipped.
                        if(arg.indexOf(",") > -1){
                            // split keeps inner empty entries and drops trailing ones, so "b:1,,2"
                            // yields "1", "" and "2", and the empty entry fails both checks and is
                            // skipped.
                            String[] parts = arg.split(",");
                            for (String part : parts) {
                                String digits = part.replaceAll("[^0-9]", "");
                                // arg_restricted is set only when at least one entry is accepted,
                                // so an unresolved name alone leaves the command unrestricted.
                                if(digits.length() > 0 && part.length() == digits.length()){
                                    // A digit string beyond the int range makes parseInt throw
                                    // NumberFormatException.
                                    int a = Integer.parseInt(digits);
                                    arg_blocks.add(a);
                                    arg_restricted = 1;
                                }
                                else if(part.length() > 0){
                                    // Functions.block_id receives the name as typed but already
                                    // lowercased, and a negative result is treated here as no
                                    // match.
                                    int rs = Functions.block_id(part);
                                    if(rs > -1){
                                        arg_blocks.add(rs);
                                        arg_restricted = 1;
                                    }
                                }
                            }
                        }
                        else {
                            // Without a comma the whole value is a single entry, under the same
                            // rule: all digits is an id, anything else is a name.
                            String digits = arg.replaceAll("[^0-9]", "");
                            if(digits.length() > 0 && arg.length() == digits.length()){
                                int a = Integer.parseInt(digits);
                                arg_blocks.add(a);
                                arg_restricted = 1;
                            }
                            else if(arg.length() > 0){
                                int rs = Functions.block_id(arg);
                                if(rs > -1){
                                    arg_blocks.add(rs);
                                    arg_restricted = 1;
                                }
                            }
                        }
                        next = 0;
                    }
                    else if(next == 5 || arg.startsWith("e:") || arg.startsWith("exclude:")){
                        arg = arg.replaceAll("exclude:", "");
                        arg = arg.replaceAll("e:", "");
                        // Exclusions follow the same rules as the block list, and arg_excluded is
                        // set only when an entry is accepted.
                        if(arg.indexOf(",") > -1){
                            String[] parts = arg.split(",");
                            for (String part : parts) {
                                String digits = part.replaceAll("[^0-9]", "");
                                if(digits.length() > 0 && part.length() == digits.length()){
                                    int a = Integer.parseInt(digits);
                                    arg_exclude.add(a);
                                    arg_excluded = 1;
                                }
                                else if(part.length() > 0){
                                    int rs = Functions.block_id(part);
                                    if(rs > -1){
                                        arg_exclude.add(rs);
                                        arg_excluded = 1;
                                    }
                                }
                            }
                        }
                        else {
                            String digits = arg.replaceAll("[^0-9]", "");
                            if(digits.length() > 0 && arg.length() == digits.length()){
                                int a = Integer.parseInt(digits);
                                arg_exclude.add(a);
                                arg_excluded = 1;
                            }                    
                            else if(arg.length() > 0){
                                int rs = Functions.block_id(arg);
                                if(rs > -1){
                                    arg_exclude.add(rs);
                                    arg_excluded = 1;
                                }
                            }
                        }
                        next = 0;
                    }
                    else if(arg.equals("n") || arg.equals("noisy")){
                        arg_noisy = 1;
                    }
                    else {
                        // A bare word right after a lone "u:" becomes the user. Otherwise the
                        // first bare word is taken as the user provisionally (valid_user 0). A
                        // second bare word withdraws it (-2), and later bare words are ignored.
                        // "rollback steve t:1h" targets steve, but "rollback a b t:1h" has no
                        // user. A bare "n" is read as noisy, so that name needs "u:".
                        if(next == 3 && valid_user < 1){
                            valid_user = 1;
                            arg_user = arg;  
                            next = 0;
                        }
                        else if(valid_user == -1){
                            valid_user = 0;
                            arg_user = arg;
                        }
                        else if(valid_user == 0) {
                            arg_user = "";
                            valid_user = -2;
                        }
                    }
                }
            }
            resultc++;
        }
        
        // The radius is measured from the sender's position, which only a player has, so it is
        // dropped for the console.
        if(!(sender instanceof Player)){
            arg_radius = -1;
        }        
        
        if(resultc > -1){
            // With no arguments at all the subcommand defaults to help.
            String corecommand = "help";
            if(resultc > 0){
                // Only the subcommand is lowercased here. Unlike the parameters it is not trimmed.
                corecommand = split[0].toLowerCase();
            }
            
            // permission becomes 1 when the sender may run corecommand. Each subcommand branch
            // then checks it for itself.
            int permission = 0;
            // Ops and holders of coreprotect.* may use every subcommand; anyone else needs the
            // node for that subcommand. "version" is answered without a permission check.
            if(player.hasPermission("coreprotect.*") || player.isOp() == true) {
                permission = 1;
            }
            else if(player.hasPermission("coreprotect.rollback") && corecommand.equals("rollback")) {
                permission = 1;
            }
            else if(player.hasPermission("coreprotect.restore") && corecommand.equals("restore")) {
                permission = 1;
            }
            else if(player.hasPermission("coreprotect.inspect") && (corecommand.equals("i") || corecommand.equals("inspect"))) {
                permission = 1;
            }
            else if(player.hasPermission("coreprotect.help") && corecommand.equals("help")) {
                permission = 1;
            }
            else if(player.hasPermission("coreprotect.purge") && corecommand.equals("purge")) {
                permission = 1;
            }
            else if(player.hasPermission("coreprotect.lookup") && (corecommand.equals("l") || corecommand.equals("lookup"))) {
                permission = 1;
            }
          
            // rollback and restore need at least one parameter after the subcommand. With none, no
            // branch below matches and nothing is sent.
            if(resultc > 1 && (corecommand.equals("rollback") || corecommand.equals("restore"))){
                if(permission == 1){
                    int rollbackAction = 0;
                    // 0 rolls back and 1 restores; the value goes on to Functions.dataProcessor.
                    if(corecommand.equals("restore")){
                        rollbackAction = 1;
                    }
                    final int action = rollbackAction;
                    // Falls to 0 only for "#global" given without a radius.
                    int globalOk = 1;
                    // "#global" in any letter case is normalised and is accepted only together
                    // with a radius. With no user but a radius, the command acts as "#global".
                    // With neither, or with "#global" and no radius, the radius message below is
                    // sent.
                    if(arg_user.equalsIgnoreCase("#global")){
                        arg_user = "#global";
                        if(arg_radius == -1){
                            globalOk = 0;
                        }
                    }                
                    // Because a console sender never has a radius, for the console a rollback or
                    // restore needs a named user other than "#global".
                    if(globalOk == 1 && (arg_user.length() > 0 || (arg_user.length() == 0 && arg_radius > -1))){
                        if(arg_user.length() == 0){
                            arg_user = "#global";
                        }
                        String rollbackuser = arg_user;
                        // matchPlayer also returns partial matches. Only an exact match, ignoring
                        // case, replaces the name with the online player's spelling; other names
                        // stay as typed.
                        List<Player> players = this.getServer().matchPlayer(rollbackuser);
                        for(Player p : players) { if (p.getName().equalsIgnoreCase(rollbackuser)) { rollbackuser = p.getName(); } }     
                        // Final copy for the worker thread, holding the name as corrected by the
                        // match loop above.
                        final String rollbackuser2 = rollbackuser;
            
                        // A time window is required; rbseconds is still 0 when no usable time was
                        // given.
                        if(rbseconds <= 0){                            
                            player.sendMessage("§cPlease specify the amount of time to rollback.");
                            return true;
                        }
                        else {                        
                            try {                          
                                // Current Unix time in whole seconds, as an int.
                                int unixtimestamp = (int) (System.currentTimeMillis() / 1000L);
                                // stime is the earliest timestamp affected: t:1h at 1,000,000
                                // gives 996,400.
                                int stime = unixtimestamp - rbseconds;
                                final int radius = arg_radius;
                                boolean exists = true;
                                // With file storage the user needs a p/<lowercased name>.dat file.
                                // MySQL mode skips this check, and "#global" never needs a file.
                                if(use_mysql == 0){
                                    // The path is built from the lowercased name, so player files
                                    // are expected under lowercase names, and "Steve" and "steve"
                                    // find the same file.
                                    exists = (new File("plugins/CoreData/p/" + rollbackuser.toLowerCase() + ".dat")).exists();
                                }
                                if (!exists && !rollbackuser.equals("#global")) {
                                    player.sendMessage("§cPlayer \"" + rollbackuser + "\" not found.");                                    
                                    return true;
                                }
                                else{                            
                                    // The start message goes out before the worker thread exists,
                                    // and it names the user as corrected by the match loop.
                                    if(action == 0){ player.sendMessage("§d[CoreProtect] Rollback started on \"" + rollbackuser + "\"."); }
                                    else{ player.sendMessage("§d[CoreProtect] Restore started on \"" + rollbackuser + "\"."); }                                    
                                    
                                    // Locals captured by the local class below have to be final,
                                    // which is why each parameter is copied here.
                                    final CommandSender player2 = player;
                                    final Plugin plugin = this;
                                    
                                    // The console has no location, so 0,0 is passed.
                                    double p_xv = 0;
                                    double p_zv = 0;
                    
                                    if(lo != null){
                                        p_xv = lo.getX();
                                        p_zv = lo.getZ();                                        
                                    }
                                    
                                    final int noisy = arg_noisy;
                                    final String rtime = ts;
                                    final int excluded = arg_excluded;
                                    final int restricted = arg_restricted;
                                    final List<Integer> blist = arg_blocks;
                                    final List<Integer> elist = arg_exclude;
                                    final double p_x = p_xv;
                                    final double p_z = p_zv;
                                    final Location location = lo;
                                    
                                    // Runs on its own thread so the command returns at once. The
                                    // final 0 asks for a rollback or restore, while the lookup
                                    // path passes 1 and uses the returned list.
                                    class BasicThread2 implements Runnable {
                                        @Override
                                        public void run() {
                                            // Arguments in order: user, earliest time, radius,
                                            // action, sender, plugin, centre x and z, noisy, time
                                            // text, the excluded and restricted flags, the block
                                            // and exclude lists, the sender's location, and the
                                            // mode flag.
                                            Functions.dataProcessor(rollbackuser2, stime, radius, action, player2, plugin, p_x, p_z, noisy, rtime, excluded, restricted, blist, elist, location, 0);
                                        }
                                    }
                                    Runnable runnable = new BasicThread2();
                                    Thread thread = new Thread(runnable);
                                    thread.start(); 
                                    
                                    return true;
                                }
                            }
                            catch(Exception e) {
                                // The sender gets no error message here, since the exception goes
                                // only to the server log.
                                System.err.println("Got an exception on rollback!");
                                e.printStackTrace();
                                return true;
                            }
                        }    
                    }
                    player.sendMessage("§cYou did not specify a rollback radius.");                    
                }
                else {
                    player.sendMessage("§cYou do not have permission to use that command.");
                }
            }
            else if(corecommand.equals("help")){
                if(permission == 1){
                    // Only split[1] selects the topic, and further arguments are ignored. Topics
                    // match full names only, so "/co help i" answers that no information was
                    // found.
                    if(resultc > 1){
                        String helpcommand = split[1].toLowerCase();
                        player.sendMessage("§d--------------- §fCoreProtect Help §d---------------");
                        if(helpcommand.equals("help")){
                            player.sendMessage("§f/co help §dDisplays a list of all commands.");
                        }                                                        
                        else if(helpcommand.equals("inspect")){
                            player.sendMessage("§dWith the inspector enabled, you can do the following:");
                            player.sendMessage("* Left-click a block to see who placed that block.");
                            player.sendMessage("* Right-click a block to see what adjacent block was removed.");
                            player.sendMessage("* Place a block to see what block was removed at the location.");
                            player.sendMessage("* Place a block in liquid (etc) to see who placed it.");
                            player.sendMessage("* Right-click on a door, chest, etc, to see who last used it.");
                            player.sendMessage("§f----------");
                            player.sendMessage("§d/co i §f- Command shortcut.");
                        }                                               
                        else if(helpcommand.equals("rollback")){
                            player.sendMessage("§d/co rollback u:<user> t:<time> b:<blocks> e:<exclude> r:<radius>");
                            player.sendMessage("* §du:<user> §f- Specify a user to rollback.");
                            player.sendMessage("* §dt:<time> §f- Specify the amount of time to rollback.");
                            player.sendMessage("* §db:<blocks> §f- Restrict the rollback to certain block types.");
                            player.sendMessage("* §de:<exclude> §f- Exclude certain block types from the rollback.");
                            player.sendMessage("* §dr:<radius> §f- Specify a radius area to limit the rollback to.");
                        }
                        else if(helpcommand.equals("restore")){
                            player.sendMessage("§d/co restore u:<user> t:<time> b:<blocks> e:<exclude> r:<radius>");
                            player.sendMessage("* §du:<user> §f- Specify a user to restore.");
                            player.sendMessage("* §dt:<time> §f- Specify the amount of time to restore.");
                            player.sendMessage("* §db:<blocks> §f- Restrict the restore to certain block types.");
                            player.sendMessage("* §de:<exclude> §f- Exclude certain block types from the restore.");
                            player.sendMessage("* §dr:<radius> §f- Specify a radius area to limit the restore to.");
                        }
                        else if(helpcommand.equals("lookup")){
                            player.sendMessage("§d/co lookup u:<user> t:<time> b:<blocks> e:<exclude> r:<radius>");
                            player.sendMessage("§d/co l <params> §f- Command shortcut.");
                            player.sendMessage("§d/co lookup <page> §f- Use after inspecting a block to view logs.");
                            player.sendMessage("§d/co lookup type <ID> §f- Lookup the name of a block by its ID.");
                            player.sendMessage("§f----------");
                            player.sendMessage("§dPlease see \"/co help params\" for detailed parameters.");
                        }
                        else if(helpcommand.equals("params") || helpcommand.equals("param") || helpcommand.equals("parameters") || helpcommand.equals("parameter")){
                            player.sendMessage("§d/co lookup u:<user> t:<time> b:<blocks> e:<exclude> r:<radius>");
                            player.sendMessage("* §du:<user> §f- Specify a user to lookup.");
                            player.sendMessage("* §dt:<time> §f- Specify the amount of time to lookup.");
                            player.sendMessage("* §db:<blocks> §f- Restrict the lookup to certain block types.");
                            player.sendMessage("* §de:<exclude> §f- Exclude certain block types from the lookup.");
                            player.sendMessage("* §dr:<radius> §f- Specify a radius area to limit the lookup to.");
                     
                        }
                        else if(helpcommand.equals("purge")){
                            player.sendMessage("§d/co purge <months>");
                            player.sendMessage("* Deletes block data older than the specified # of months.");
                        }
                        else if(helpcommand.equals("version")){
                            player.sendMessage("§d/co version - §fShows the version of CoreProtect you're using.");
                        }
                        else {
                            player.sendMessage("§cInformation for command \"§f/co " + helpcommand + "§c\" not found.");
                        }
                    }
                    else{
                        player.sendMessage("§d--------------- §fCoreProtect Help §d---------------");
                        player.sendMessage("§d/co help §e<command> §fDisplay more info for that command.");
                        player.sendMessage("§d/co §einspect §fTurns the block inspector on or off.");
                        player.sendMessage("§d/co §erollback §d<params> §fRollback block data.");
                        player.sendMessage("§d/co §erestore §d<params> §fRestore block data.");
                        player.sendMessage("§d/co §elookup §d<params> §fAdvanced block data lookup.");
                        player.sendMessage("§d/co §epurge §d<months> §fDelete old block data.");
                        player.sendMessage("§d/co §eversion §fDisplays the current plugin version.");
                    }
                }
                else {
                    player.sendMessage("§cYou do not have permission to use that command.");
                }
            }
            else if(corecommand.equals("purge")){   
                boolean live = true;
                if(live == true){
                    if(permission == 1){
                        // The month count comes from split[1], the raw first parameter, not from
                        // the parsed parameters.
                        if(resultc > 1){
                            String months = split[1];
                            // Every non-digit is stripped, so "6mo" and "6" both mean six months.
                            // Zero, or no digits at all, gives the usage message.
                            months = months.replaceAll("[^0-9]", "");                                      
                            if(months.length() > 0){
                                // A digit string beyond the int range makes parseInt throw before
                                // any purge starts.
                                final int mo = Integer.parseInt(months);
                                if(mo > 0){
                                    // Months are counted as 30 days: 1 month is 2,592,000 seconds
                                    // and 6 months are 15,552,000. The product is an int, so
                                    // values above 828 months overflow.
                                    final int ms = mo * 30 * 24 * 60 * 60;
                                    player.sendMessage("§d[CoreProtect] Data purge started. This may take some time.");
                                    player.sendMessage("§d[CoreProtect] Do not restart your server until completed.");
                                    // The sender is captured so the worker thread can send it
                                    // progress and result messages while it runs.
                                    final CommandSender player2 = player;
                                    class BasicThread implements Runnable {
                                        @Override
                                        public void run() {
                                            try {
                                                int timestamp = (int) (System.currentTimeMillis() / 1000L);
                                                // Rows whose time is below ptime are purged; a row
                                                // stamped exactly at ptime is kept, both in the
                                                // tables and in the files.
                                                int ptime = timestamp - ms;
                                                // A long sum of the row counts, filled by either
                                                // storage mode.
                                                long removed = 0;
                                                // In MySQL mode the four tables are cleared in the
                                                // order players, signs, blocks, containers, and
                                                // removed sums the update counts of the four
                                                // deletes.
                                                if(use_mysql == 1){
                                                    // Config.connect(0) is called on the worker thread,
                                                    // and the connection it returns serves all four
                                                    // deletes.
                                                    Connection connection = Config.connect(0);
                                                    // With no connection nothing is deleted, and the
                                                    // closing messages report 0 rows.
                                                    if(connection != null){
                                                        PreparedStatement preparedStmt;
                                                        // Each delete removes the rows whose time column is
                                                        // below ptime from one table, named from prefix plus
                                                        // players, signs, blocks or containers.
                                                        String query = "DELETE FROM " + prefix + "players WHERE time < '" + ptime + "'";
                                                        preparedStmt = connection.prepareStatement(query); 
                                                        preparedStmt.execute(); 
                                                        // After execute, getUpdateCount gives the number of
                                                        // rows the delete removed.
                                                        removed += preparedStmt.getUpdateCount();
                                                        preparedStmt.close();
                                                        // Each stage reports to the sender as it finishes.
                                                        // The container stage has no message of its own and
                                                        // ends with the final summary.
                                                        player2.sendMessage("§d[CoreProtect] Player data purged.");
                                                        
                                                        player2.sendMessage("§d[CoreProtect] Now purging sign data...");
                                                        query = "DELETE FROM " + prefix + "signs WHERE time < '" + ptime + "'";
                                                        preparedStmt = connection.prepareStatement(query); 
                                                        preparedStmt.execute(); 
                                                        removed += preparedStmt.getUpdateCount();
                                                        preparedStmt.close();
                                                        player2.sendMessage("§d[CoreProtect] Sign data purged.");
                                                        
                                                        player2.sendMessage("§d[CoreProtect] Now purging block data...");
                                                        query = "DELETE FROM " + prefix + "blocks WHERE time < '" + ptime + "'";
                                                        preparedStmt = connection.prepareStatement(query); 
                                                        preparedStmt.execute(); 
                                                        removed += preparedStmt.getUpdateCount();
                                                        preparedStmt.close();
                                                        player2.sendMessage("§d[CoreProtect] Block data purged.");

                                                        player2.sendMessage("§d[CoreProtect] Now purging container data...");
                                                        query = "DELETE FROM " + prefix + "containers WHERE time < '" + ptime + "'";
                                                        preparedStmt = connection.prepareStatement(query); 
                                                        preparedStmt.execute(); 
                                                        removed += preparedStmt.getUpdateCount();
                                                        preparedStmt.close();
                                                    }
                                                }
                                                else{
                                                    // percent is the overall figure shown to the sender,
                                                    // and stage_percent the part already reported within
                                                    // the current stage.
                                                    int percent = 0;
                                                    int stage_percent = 0;
                                                    //player data
                                                    File dir = new File("plugins/CoreData/p");
                                                    // File.list returns null when the path is not a
                                                    // directory or cannot be read, so an absent folder
                                                    // simply skips its stage.
                                                    String[] children = dir.list();
                                                    if (children != null) {
                                                        for (int i=0; i<children.length; i++) {
                                                            String filename = children[i];
                                                            // Hidden names and names without ".dat" are passed
                                                            // over, so a .tmp file left by an earlier run is not
                                                            // treated as data.
                                                            if(!filename.startsWith(".") && filename.indexOf(".dat") > -1){
                                                                // String.replace is a literal replacement. The
                                                                // resulting name is the file_lock key for this file.
                                                                String playername = filename.replace(".dat", "");
                                                                String tmp = filename.replace(".dat", ".tmp");                                                            
                                                                List<String> writedata = new LinkedList<String>();
                                                                writedata = new ArrayList<String>();                                                            
                                                                // The player file is flagged in file_lock for the
                                                                // whole read and rewrite. The flag is set back to
                                                                // false only after the new file has been renamed
                                                                // into place.
                                                                file_lock.put(playername, true);                                                            
                                                                RandomAccessFile datfile = new RandomAccessFile("plugins/CoreData/p/" + filename, "r");
                                                                datfile.seek(0);
                                                                // c starts at the file length in bytes and moves
                                                                // back one stride for each record read.
                                                                long c = datfile.length();
                                                                long l = 0;
                                                                int s = 0;
                                                                if (c > 0) {
                                                                    // RandomAccessFile.readLine turns each byte into one
                                                                    // char and stops at a line break. The line's length
                                                                    // in chars therefore equals its length in bytes and
                                                                    // can serve as a byte stride.
                                                                    int linelength = datfile.readLine().length();
                                                                    // Every record is assumed to be as long as the first
                                                                    // line plus its newline, so the record count is an
                                                                    // estimate by division: a 1000 byte file whose first
                                                                    // line has 49 characters gives l = 20.
                                                                    if(l == 0){ l = c / (linelength+1); } // + 1 for line break
                                                                    // Records are read backwards from the end of the
                                                                    // file in fixed strides, newest first, and the walk
                                                                    // stops at the first record that is too old. This
                                                                    // relies on each file holding its records in
                                                                    // ascending time order. With the 1000 byte file
                                                                    // above, reads start at offsets 950, 900, 850 and so
                                                                    // on down to 0.
                                                                    while (c > 0) {
                                                                        c = c - (linelength + 1);
                                                                        // A negative offset is clamped so the first record
                                                                        // is still read when the file length is not an exact
                                                                        // multiple of the stride. The loop ends after that
                                                                        // read, because c is then 0.
                                                                        if(c < 0){ c = 0; }
                                                                        datfile.seek(c);
                                                                        // Each read starts at offset c and returns the text
                                                                        // up to the next line break.
                                                                        String line = datfile.readLine();
                                                                        // Commas are counted by deleting every other
                                                                        // character, so "abc,def" gives 1.
                                                                        int commaCount = line.replaceAll("[^,]", "").length();
                                                                        // Lines with any other comma count are neither kept
                                                                        // nor counted, so they are missing from the
                                                                        // rewritten file, but they do not end the walk.
                                                                        if(commaCount == 1){
                                                                            String[] data = line.split(",");
                                                                            // Only the digits of the first field are kept, so
                                                                            // spaces or stray characters around the time do not
                                                                            // change it.
                                                                            String time = data[0].trim().replaceAll("[^0-9]", "");
                                                                            // A record is kept only when its time field has
                                                                            // exactly ten digits and is not older than ptime.
                                                                            // Any other record ends the walk, and it and every
                                                                            // record before it in the file are dropped.
                                                                            if(time.length() == 10 && Integer.valueOf(time) >= ptime){
                                                                                writedata.add(line);
                                                                                s++;
                                                                            }
                                                                            else{
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                datfile.close();
                                                                // The removed count is based on the first-line
                                                                // estimate, so it is approximate when records differ
                                                                // in length.
                                                                removed += l - s;
                                            
                                                                // Records were collected newest first; reversing
                                                                // restores file order before they are written back.
                                                                Collections.reverse(writedata);
                                                                // The kept records go to a .tmp file beside the
                                                                // original, which is replaced only after the new
                                                                // file is complete.
                                                                RandomAccessFile wfile = new RandomAccessFile("plugins/CoreData/p/" + tmp, "rw");
                                                                // Clearing the length discards anything an
                                                                // interrupted earlier purge left in the .tmp file.
                                                                wfile.setLength(0);                                                            
                                                                for(String w : writedata) {
                                                                    // Each line ends with a single "\n", the one-byte
                                                                    // break that the stride calculation adds to each
                                                                    // record.
                                                                    w = w + "\n";
                                                                    wfile.seek(wfile.length());
                                                                    // ISO-8859-1 writes each char as one byte, the
                                                                    // reverse of how readLine turned bytes into chars,
                                                                    // so every record keeps its byte length.
                                                                    wfile.write(w.getBytes("ISO-8859-1"));
                                                                }                                                            
                                                                wfile.close();
                                                                writedata.clear();
                                                                File oldf = new File("plugins/CoreData/p/" + filename);
                                                                File newf = new File("plugins/CoreData/p/" + tmp);
                                                                // The rewritten .tmp file takes the name of the .dat
                                                                // file it replaces.
                                                                newf.renameTo(oldf);
                                                                file_lock.put(playername, false);
                                                            }
                                                            // Each of the four stages reports up to 25 percent.
                                                            // With 200 files, i = 100 gives floor(50.0) / 4 =
                                                            // 12, added to the value the stage started from. A
                                                            // message is sent only when this figure rises, so
                                                            // there are at most about 25 per stage.
                                                            int p = (int) Math.floor(((double)i / (double)children.length) * 100) / 4;
                                                            // Progress is measured before file i is counted, so
                                                            // a stage never reports its full 25 here. With 100
                                                            // files the last value is floor(99.0) / 4 = 24.
                                                            if(p > stage_percent){
                                                                percent = percent + (p - stage_percent);
                                                                stage_percent = p;
                                                                player2.sendMessage("§d[CoreProtect] Purging... " + percent + "% complete.");
                                                            }
                                                        }
                                                    }
                                                    //sign data
                                                    percent = 24;
                                                    // Later stages start from 24, 49 and 74 so the
                                                    // shares of the four stages add up toward 100.
                                                    stage_percent = 0;                                
                                                    // Sign files are rewritten without setting
                                                    // file_lock, unlike player and block files.
                                                    dir = new File("plugins/CoreData/s");
                                                    children = dir.list();
                                                    if (children != null) {
                                                        for (int i=0; i<children.length; i++) {
                                                            String filename = children[i];
                                                            if(!filename.startsWith(".") && filename.indexOf(".dat") > -1){
                                                                String tmp = filename.replaceAll(".dat", ".tmp");
                                                                List<String> writedata = new LinkedList<String>();
                                                                writedata = new ArrayList<String>();                                                            
                                                                RandomAccessFile datfile = new RandomAccessFile("plugins/CoreData/s/" + filename, "r");
                                                                datfile.seek(0);
                                                                long c = datfile.length();
                                                                long l = 0;
                                                                int s = 0;
                                                                if (c > 0) {
                                                                    // Sign records use a fixed stride of 117 characters
                                                                    // instead of measuring the first line.
                                                                    int linelength = 117;
                                                                    // With the 118-byte stride, a 1,180-byte sign file
                                                                    // counts as 1180 / 118 = 10 records.
                                                                    if(l == 0){ l = c / (linelength+1); } // + 1 for line break
                                                                    while (c > 0) {
                                                                        c = c - (linelength + 1);
                                                                        if(c < 0){ c = 0; }
                                                                        datfile.seek(c);
                                                                        String line = datfile.readLine();
                                                                        int commaCount = line.replaceAll("[^,]", "").length();
                                                                        // Sign and block records need exactly eight commas
                                                                        // to be kept, container records seventeen, and
                                                                        // player records one.
                                                                        if(commaCount == 8){
                                                                            String[] data = line.split(",");
                                                                            String time = data[0].trim().replaceAll("[^0-9]", "");
                                                                            if(time.length() == 10 && Integer.valueOf(time) >= ptime){
                                                                                writedata.add(line);
                                                                                s++;
                                                                            }
                                                                            else{
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                datfile.close();
                                                                removed += l - s;
                                                                Collections.reverse(writedata);
                                                                RandomAccessFile wfile = new RandomAccessFile("plugins/CoreData/s/" + tmp, "rw");
                                                                wfile.setLength(0);                                                            
                                                                for(String w : writedata) {
                                                                    w = w + "\n";
                                                                    wfile.seek(wfile.length());
                                                                    wfile.write(w.getBytes("ISO-8859-1"));
                                                                }                                                            
                                                                wfile.close();
                                                                writedata.clear();
                                                                File oldf = new File("plugins/CoreData/s/" + filename);
                                                                File newf = new File("plugins/CoreData/s/" + tmp);
                                                                newf.renameTo(oldf);                                                            
                                                            }                                            
                                                            int p = (int) Math.floor(((double)i / (double)children.length) * 100) / 4;
                                                            if(p > stage_percent){
                                                                percent = percent + (p - stage_percent);
                                                                stage_percent = p;
                                                                player2.sendMessage("§d[CoreProtect] Purging... " + percent + "% complete.");
                                                            }
                                                        }
                                                    }
                                                    //block data
                                                    percent = 49;
                                                    stage_percent = 0;
                                                    dir = new File("plugins/CoreData/b");
                                                    children = dir.list();
                                                    if (children != null) {
                                                        for (int i=0; i<children.length; i++) {
                                                            String filename = children[i];
                                                            if(!filename.startsWith(".") && filename.indexOf(".dat") > -1){
                                                                String tmp = filename.replaceAll(".dat", ".tmp");
                                                                String cords = filename.replaceAll(".dat", "");
                                                                List<String> writedata = new LinkedList<String>();
                                                                writedata = new ArrayList<String>();
                                                                // Block files are flagged the same way, keyed by the
                                                                // file name without its extension.
                                                                file_lock.put(cords, true);    
                                                                RandomAccessFile datfile = new RandomAccessFile("plugins/CoreData/b/" + filename, "r");
                                                                datfile.seek(0);
                                                                long c = datfile.length();
                                                                long l = 0;
                                                                int s = 0;
                                                                if (c > 0) {
                                                                    // Block files measure their stride from the first
                                                                    // line, as player files do.
                                                                    int linelength = datfile.readLine().length();
                                                                    if(l == 0){ l = c / (linelength+1); } // + 1 for line break
                                                                    while (c > 0) {
                                                                        c = c - (linelength + 1);
                                                                        if(c < 0){ c = 0; }
                                                                        datfile.seek(c);
                                                                        String line = datfile.readLine();
                                                                        int commaCount = line.replaceAll("[^,]", "").length();
                                                                        if(commaCount == 8){
                                                                            String[] data = line.split(",");
                                                                            String time = data[0].trim().replaceAll("[^0-9]", "");
                                                                            if(time.length() == 10 && Integer.valueOf(time) >= ptime){
                                                                                writedata.add(line);
                                                                                s++;
                                                                            }
                                                                            else{
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                datfile.close();
                                                                removed += l - s;
                                                                Collections.reverse(writedata);
                                                                RandomAccessFile wfile = new RandomAccessFile("plugins/CoreData/b/" + tmp, "rw");
                                                                wfile.setLength(0);                                                            
                                                                for(String w : writedata) {
                                                                    w = w + "\n";
                                                                    wfile.seek(wfile.length());
                                                                    wfile.write(w.getBytes("ISO-8859-1"));
                                                                }                                                            
                                                                wfile.close();
                                                                writedata.clear();
                                                                File oldf = new File("plugins/CoreData/b/" + filename);
                                                                File newf = new File("plugins/CoreData/b/" + tmp);
                                                                newf.renameTo(oldf);
                                                                file_lock.put(cords, false);
                                                            }
                                                            int p = (int) Math.floor(((double)i / (double)children.length) * 100) / 4;
                                                            if(p > stage_percent){
                                                                percent = percent + (p - stage_percent);
                                                                stage_percent = p;
                                                                player2.sendMessage("§d[CoreProtect] Purging... " + percent + "% complete.");
                                                            }
                                                        }
                                                    }
                                                    //container data
                                                    percent = 74;
                                                    stage_percent = 0;                                
                                                    // Container files are also rewritten without setting
                                                    // file_lock.
                                                    dir = new File("plugins/CoreData/c");
                                                    children = dir.list();
                                                    if (children != null) {
                                                        for (int i=0; i<children.length; i++) {
                                                            String filename = children[i];
                                                            if(!filename.startsWith(".") && filename.indexOf(".dat") > -1){
                                                                String tmp = filename.replaceAll(".dat", ".tmp");
                                                                List<String> writedata = new LinkedList<String>();
                                                                writedata = new ArrayList<String>();  
                                                                RandomAccessFile datfile = new RandomAccessFile("plugins/CoreData/c/" + filename, "r");
                                                                datfile.seek(0);
                                                                long c = datfile.length();
                                                                long l = 0;
                                                                int s = 0;
                                                                if (c > 0) {
                                                                    // Container records use a fixed stride of 92
                                                                    // characters instead of measuring the first line.
                                                                    int linelength = Functions.container_width;
                                                                    if(l == 0){ l = c / (linelength+1); } // + 1 for line break
                                                                    while (c > 0) {
                                                                        c = c - (linelength + 1);
                                                                        if(c < 0){ c = 0; }
                                                                        datfile.seek(c);
                                                                        String line = datfile.readLine();
                                                                        int commaCount = line.replaceAll("[^,]", "").length();
                                                                        if(commaCount == 17){
                                                                            String[] data = line.split(",");
                                                                            String time = data[0].trim().replaceAll("[^0-9]", "");
                                                                            if(time.length() == 10 && Integer.valueOf(time) >= ptime){
                                                                                writedata.add(line);
                                                                                s++;
                                                                            }
                                                                            else{
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                datfile.close();
                                                                removed += l - s;
                                                                Collections.reverse(writedata);
                                                                RandomAccessFile wfile = new RandomAccessFile("plugins/CoreData/c/" + tmp, "rw");
                                                                wfile.setLength(0);                                                            
                                                                for(String w : writedata) {
                                                                    w = w + "\n";
                                                                    wfile.seek(wfile.length());
                                                                    wfile.write(w.getBytes("ISO-8859-1"));
                                                                }                                                            
                                                                wfile.close();
                                                                writedata.clear();
                                                                File oldf = new File("plugins/CoreData/c/" + filename);
                                                                File newf = new File("plugins/CoreData/c/" + tmp);
                                                                newf.renameTo(oldf);                                                            
                                                            }
                                                            int p = (int) Math.floor(((double)i / (double)children.length) * 100) / 4;
                                                            if(p > stage_percent){
                                                                percent = percent + (p - stage_percent);
                                                                stage_percent = p;
                                                                player2.sendMessage("§d[CoreProtect] Purging... " + percent + "% complete.");
                                                            }
                                                        }
                                                    }
                                                }
                                                player2.sendMessage("§d[CoreProtect] Data purge successful.");
                                                player2.sendMessage("§d[CoreProtect] " + removed + " rows of data deleted.");
                                            } 
                                            catch (Exception e) {
                                                // Any exception, such as an unreadable file, ends
                                                // the purge where it stands. Files already rewritten
                                                // stay rewritten, and later files and stages are
                                                // left as they were.
                                                e.printStackTrace();
                                                player2.sendMessage("§c[CoreProtect] Data purge failed: " + e);
                                            }
                                        }
                                    }
                                    Runnable runnable = new BasicThread();
                                    Thread thread = new Thread(runnable);
                                    // The purge runs on its own thread so the command returns at
                                    // once. Files are rewritten one at a time, in stage order.
                                    thread.start();
                                }                            
                                else{
                                    player.sendMessage("§cPlease use \"/co purge <months>\".");
                                }
                            }
                            else{
                                player.sendMessage("§cPlease use \"/co purge <months>\".");
                            }
                        }
                        else{
                            player.sendMessage("§cPlease use \"/co purge <months>\".");
                        }
                    }
                    else {
                        player.sendMessage("§cYou do not have permission to use that command.");
                    }
                }
            }
            else if(corecommand.equals("inspect") || corecommand.equals("i")){
                if(permission == 1){
                    // A sender with no entry counts as off, so the first use turns the inspector
                    // on.
                    if(inspecting.get(player.getName()) == null){
                        inspecting.put(player.getName(), false);
                    }
                    // The stored Boolean is unboxed here. The block above has already created the
                    // entry when there was none.
                    if(inspecting.get(player.getName()) == false){
                        player.sendMessage("§d[CoreProtect] Inspector now enabled.");
                        inspecting.put(player.getName(), true);
                    }
                    else {
                        player.sendMessage("§d[CoreProtect] Inspector now disabled.");
                        inspecting.put(player.getName(), false);
                    }
                }
                else {
                    player.sendMessage("§cYou do not have permission to use that command.");
                }                
            }
            else if(corecommand.equals("lookup") || corecommand.equals("l")){
                if(permission == 1){
                    // The lookup mode comes from state stored for this sender. With nothing
                    // stored, any parameter starts a new search (4), and more than one parameter
                    // always starts one. With a stored mode, a single argument goes to that mode:
                    // after a search, "/co l 2" shows page 2. A lone "u:name" is also read as a
                    // page request, so its digits, if any, become the page. "type <ID>" or "id
                    // <ID>" selects the block name lookup (6).
                    int type = 0;
                    // Modes 1, 2, 3 and 7 are stored outside this class; this class stores only 5.
                    if(lookup_type.get(player.getName()) != null){
                        type = lookup_type.get(player.getName());
                    }
                    // With mode 5 stored, "/co l 2" stays in mode 5, while "/co l u:bob t:1h" has
                    // three arguments and becomes 4. With nothing stored, "/co l" alone stays 0
                    // and ends at the usage message.
                    if(type == 0 && resultc > 1){
                        type = 4;
                    }
                    else if(resultc > 2){
                        type = 4;
                    }
                    // Tested last, so "type <ID>" wins over any stored mode, but only with a third
                    // argument. "/co l type" alone keeps the stored mode, or 4 when none was
                    // stored.
                    if(resultc > 2){
                        String bid = split[1];
                        if(bid.equalsIgnoreCase("type") || bid.equalsIgnoreCase("id")){
                            type = 6;
                        }
                    }
                    
                    if(type == 1){
                        if(resultc > 1){
                            String page = split[1];
                            page = page.replaceAll("[^0-9]", "");                                      
                            if(page.length() > 0){
                                int p = Integer.parseInt(page);
                                if(p > 0){
                                    String lcommand = lookup_command.get(player.getName());
                                    // For mode 1 the stored command is "x.y.z.worldId.ctype",
                                    // split on dots. A page below 1, or one without digits, gets
                                    // the usage message.
                                    String[] data = lcommand.split("\\.");
                                    final int x = Integer.parseInt(data[0]);
                                    final int y = Integer.parseInt(data[1]);
                                    final int z = Integer.parseInt(data[2]);
                                    final int wid = Integer.parseInt(data[3]);
                                    final int ctype = Integer.parseInt(data[4]);
                                    // The stored id is mapped back to a world name through
                                    // world_names, which onEnable filled from core.dat.
                                    final String world = world_names.get(wid);
                                    final Location location = this.getServer().getWorld(world).getBlockAt(x,y,z).getLocation();
                                    final CommandSender player2 = player;
                                    final int p2 = p;
                                    class BasicThread implements Runnable {
                                        @Override
                                        public void run() {
                                            try{
                                                // Functions.chest_transactions receives the block
                                                // location, the sender name, the stored type and the
                                                // page. Its text is split into one message per line.
                                                String blockdata = Functions.chest_transactions(location, player2.getName(), ctype, p2);
                                                if(blockdata.indexOf("\n") > -1){
                                                    String[] rows = blockdata.split("\n");
                                                    for(String b : rows){
                                                        player2.sendMessage(b);
                                                    }
                                                }
                                                else{
                                                    player2.sendMessage(blockdata);
                                                }
                                            }
                                            catch(Exception e){
                                                System.err.println("Got an exception when checking block data! (Lookup #1)");
                                                e.printStackTrace();
                                            }                                    
                                        }
                                    }
                                    // The chest lookup runs on its own thread so the server does
                                    // not wait for it.
                                    Runnable runnable = new BasicThread();
                                    Thread thread = new Thread(runnable);
                                    thread.start();
                                }
                                else {
                                    player.sendMessage("§cPlease use \"/co l <page>\".");
                                }
                            }
                            else {
                                player.sendMessage("§cPlease use \"/co l <page>\".");
                            }
                        }
                        else {
                            player.sendMessage("§cPlease use \"/co l <page>\".");
                        }
                    }         
                    else if(type == 2 || type == 3 || type == 7){
                        // The page is 1 unless a positive number is given.
                        int page = 1;
                        if(resultc > 1){
                            String page2 = split[1];
                            page2 = page2.replaceAll("[^0-9]", "");                                      
                            if(page2.length() > 0){
                                int p = Integer.parseInt(page2);
                                if(p > 0){
                                    page = p;
                                }
                            }
                        }
                        
                        // Modes 2, 3 and 7 read the same "x.y.z.worldId.type" layout. A page below
                        // 1, or one without digits, falls back to page 1. Mode 7 calls
                        // Functions.who_placed and the others call Functions.block_lookup.
                        String lcommand = lookup_command.get(player.getName());
                        String[] data = lcommand.split("\\.");
                        int x = Integer.parseInt(data[0]);
                        int y = Integer.parseInt(data[1]);
                        int z = Integer.parseInt(data[2]);
                        int wid = Integer.parseInt(data[3]);
                        final int storedType = Integer.parseInt(data[4]);
                        String world = world_names.get(wid);
                        // The block is resolved here on the command thread. Only the lookup itself
                        // runs on the worker thread.
                        final Block fblock = this.getServer().getWorld(world).getBlockAt(x,y,z);
                        final CommandSender player2 = player;
                        final int p2 = page;
                        final int t = type;
                        class BasicThread implements Runnable {
                            @Override
                            public void run() {
                                try{
                                    String blockdata = null;
                                    if(t == 7){
                                        // Both lookup calls receive the block, the stored type,
                                        // the sender name and the page. The two zero arguments are
                                        // passed unchanged.
                                        blockdata = Functions.who_placed(fblock, storedType, 0, player2.getName(), 0, p2); 
                                    }
                                    else{
                                        blockdata = Functions.block_lookup(fblock, storedType, 0, player2.getName(), 0, p2); 
                                    }

                                    // Multi-line results are sent as one message per line; an
                                    // empty result sends nothing.
                                    if(blockdata.indexOf("\n") > -1){
                                        String[] rows = blockdata.split("\n");
                                        for(String b : rows){
                                            player2.sendMessage(b);
                                        }
                                    }
                                    else if(blockdata.length() > 0){
                                        player2.sendMessage(blockdata);
                                    }
                                }
                                catch(Exception e){
                                    System.err.println("Got an exception when checking block data! (Lookup #2)");
                                    e.printStackTrace();
                                }
                            }
                        }
                        Runnable runnable = new BasicThread();
                        Thread thread = new Thread(runnable);
                        thread.start();
                    }
                    else if(type == 4 || type == 5){
                        // Only mode 5 reads a page number, so a fresh search in mode 4 always
                        // shows page 1.
                        int pa = 1;
                        // In "/co l u:bob t:1h 2" the "2" is not a page: the mode is 4, and
                        // because the user is explicit the bare word is ignored.
                        if(type == 5 && resultc > 1){
                            String page = split[1];
                            page = page.replaceAll("[^0-9]", "");                                      
                            if(page.length() > 0){
                                int p = Integer.parseInt(page);
                                if(p > 0){
                                    pa = p;
                                }
                            }
                        }                          
                
                        int globalOk = 1;
                        if(arg_user.equalsIgnoreCase("#global")){
                            arg_user = "#global";
                            if(arg_radius == -1){
                                globalOk = 0;
                            }
                        }                
                        // In mode 5 the page argument itself passes this check. In "/co l 3" the
                        // bare word "3" becomes the provisional user and is then replaced by the
                        // stored one. "/co l" without a page fails the check and gets the usage
                        // message.
                        if(globalOk == 1 && (arg_user.length() > 0 || (arg_user.length() == 0 && arg_radius > -1))){
                            if(arg_user.length() == 0){
                                arg_user = "#global";
                            }
                            String rollbackuser = arg_user;
                            List<Player> players = this.getServer().matchPlayer(rollbackuser);
                            for(Player p : players) { if (p.getName().equalsIgnoreCase(rollbackuser)) { rollbackuser = p.getName(); } } 
                            // Stays -1 for a fresh search, which means the start time is computed
                            // from rbseconds below.
                            int cs = -1;
                            
                            // Paging a stored search restores its user, start time, radius, flags,
                            // block lists and time text. The field positions read here must match
                            // the string built in the lookup thread below.
                            if(type == 5){
                                String lcommand = lookup_command.get(player.getName());
                                String[] data = lcommand.split("\\.");
                                // The stored user replaces whatever was parsed, including a page
                                // number taken as a provisional user.
                                rollbackuser = data[2];
                                cs = Integer.parseInt(data[3]);
                                arg_radius = Integer.parseInt(data[4]);
                                arg_noisy = Integer.parseInt(data[5]);
                                arg_excluded = Integer.parseInt(data[6]);
                                arg_restricted = Integer.parseInt(data[7]);
                                // The block and exclude lists of the stored search are reused, so
                                // the page shows the same filtered rows.
                                arg_blocks = lookup_blist.get(player.getName());
                                arg_exclude = lookup_elist.get(player.getName());
                                ts = lookup_time.get(player.getName());
                                // Any positive value passes the time check; the real window comes
                                // from cs.
                                rbseconds = 1;
                            }
                            final String rollbackuser2 = rollbackuser;
            
                            if(rbseconds <= 0){                            
                                player.sendMessage("§cPlease specify the amount of time to lookup.");
                                return true;
                            }
                            else {                        
                                try { 
                                    int unixtimestamp = (int) (System.currentTimeMillis() / 1000L);
                                    // A stored start time is reused as is, so later pages cover
                                    // the same window as the first page rather than moving with
                                    // the clock.
                                    if(cs == -1){
                                        // For a fresh search, t:2h at 1,000,000 gives cs =
                                        // 992,800, and that start time is stored for later pages.
                                        cs = unixtimestamp - rbseconds;
                                    }
                                    final int stime = cs;
                                    final int radius = arg_radius;
                                    // The same player-file check as for rollbacks. In mode 5 it
                                    // tests the stored user.
                                    boolean exists = true;
                                    if(use_mysql == 0){
                                        exists = (new File("plugins/CoreData/p/" + rollbackuser.toLowerCase() + ".dat")).exists();
                                    }
                                    if (!exists && !rollbackuser.equals("#global")) {
                                        player.sendMessage("§cPlayer \"" + rollbackuser + "\" not found.");                                    
                                        return true;
                                    }
                                    else{     
                                        player.sendMessage("§d[CoreProtect] Lookup searching. Please wait...");
                                        final CommandSender player2 = player;
                                        final Plugin plugin = this;
                                        
                                        double p_xv = 0;
                                        double p_zv = 0;
                        
                                        if(lo != null){
                                            p_xv = lo.getX();
                                            p_zv = lo.getZ();                                        
                                        }
                                        
                                        final int noisy = arg_noisy;
                                        final String rtime = ts;
                                        final int excluded = arg_excluded;
                                        final int restricted = arg_restricted;
                                        final List<Integer> blist = arg_blocks;
                                        final List<Integer> elist = arg_exclude;
                                        final double p_x = p_xv;
                                        final double p_z = p_zv;
                                        final int page = pa;
                                        final int type_lookup = type;                                        
                                        final Location location = lo;
                                        
                                        class BasicThread2 implements Runnable {
                                            @Override
                                            public void run() {
                                                try{                                                    
                                                    // The cast truncates toward zero, so an x of -12.7
                                                    // is stored as -12.
                                                    int p_x2 = (int) p_x; 
                                                    int p_z2 = (int) p_z;                                    
                                                    
                                                    // Dot-separated state read back when paging: fields
                                                    // 2 to 7 hold user, start time, radius, noisy,
                                                    // excluded and restricted. Storing type 5 makes the
                                                    // next "/co l <page>" page through this search.
                                                    String bc = p_x2 + "." + p_z2 + "." + rollbackuser2 + "." + stime + "." + radius + "." + noisy + "." + excluded + "." + restricted;
                                                    // All paging state is stored before the search runs.
                                                    // lookup_list is stored only after dataProcessor
                                                    // returns.
                                                    lookup_command.put(player2.getName(), bc);
                                                    lookup_page.put(player2.getName(), page);
                                                    lookup_time.put(player2.getName(), rtime);
                                                    lookup_type.put(player2.getName(), 5);
                                                    lookup_elist.put(player2.getName(), elist);
                                                    lookup_blist.put(player2.getName(), blist);

                                                    // Taken when the rows are shown, so the hours-ago
                                                    // figures are measured from this moment.
                                                    int unixtimestamp = (int) (System.currentTimeMillis() / 1000L);
                                                    // Seven rows per page: page 3 shows entries 15 to
                                                    // 21, and the existence of entry 22 triggers the
                                                    // hint about older data.
                                                    int start = page * 7;
                                                    start = start - 7;
                                                    int end = page * 7;
                                                    int check_next_page = end + 1;
                                                    int c = 0;
                                                    // This local hides the static lookup_list field,
                                                    // which is why the cached list is reached as
                                                    // CoreProtect.lookup_list.
                                                    List<String[]> lookup_list = null;
                                                    // Page 1 always runs the search again and caches the
                                                    // list, and a fresh search (mode 4) always runs.
                                                    // Only later pages of a stored search reuse the
                                                    // cached list.
                                                    if(type_lookup == 5 && page > 1){
                                                        lookup_list = CoreProtect.lookup_list.get(player2.getName());   
                                                    }
                                                    else {
                                                        // Mode 1 asks dataProcessor for the matching rows,
                                                        // with action 0. The result is then cached for this
                                                        // sender for later pages.
                                                        lookup_list = Functions.dataProcessor(rollbackuser2, stime, radius, 0, player2, plugin, p_x, p_z, noisy, rtime, excluded, restricted, blist, elist, location, 1);    
                                                        CoreProtect.lookup_list.put(player2.getName(), lookup_list);
                                                    }
                                                    player2.sendMessage("§f---------- §dPage §f" + page + " §d- Lookup Search §f----------");
                                                    int found = 0;
                                                    int found2 = 0;
                                                    // found2 separates "no results at all" from "no rows
                                                    // on this page".
                                                    for(String[] data : lookup_list){
                                                        // c numbers every row from 1, rows later skipped for
                                                        // lacking time digits included.
                                                        c++;
                                                        found2 = 1;
                                    
                                                        if(c > start && c <= end){                            
                                                            // A row whose time field has no digits is skipped
                                                            // but still takes a place in the page numbering.
                                                            String time = data[0].trim().replaceAll("[^0-9]", "");
                                                            if(time.length() > 0){  
                                                                // Row layout used here: 0 is time, 1 player, 2 to 4
                                                                // x, y and z, 5 block type, 7 action, 8 the
                                                                // rolled-back flag and 9 the world id. Rows flagged
                                                                // 1 are shown struck through.
                                                                int drb = Integer.parseInt(data[8]);
                                                                String rbd = "";
                                                                if(drb == 1){
                                                                    rbd = "§m";
                                                                }
                                                                String dplayer = data[1];
                                                                int x = Integer.parseInt(data[2]);
                                                                int y = Integer.parseInt(data[3]);
                                                                int z = Integer.parseInt(data[4]);
                                                                String dtype = data[5];
                                                                int daction = Integer.parseInt(data[7]);
                                                                String world = world_names.get(Integer.parseInt(data[9]));
                                        
                                                                // Action 0 is shown as (-1), 2 as (+-), and any
                                                                // other value as (+1).
                                                                String actionText = "§a(+1)";
                                                                if(daction == 0){
                                                                    actionText = "§c(-1)";
                                                                }
                                                                else if(daction == 2){
                                                                    actionText = "§7(+-)";
                                                                }
                    
                                                                // Age in hours, truncated to two decimals: 5,430
                                                                // seconds gives 1.5083, then 150.83, kept as 150 and
                                                                // shown as 1.5.
                                                                double timeago = Double.parseDouble(time);
                                                                timeago = (unixtimestamp - timeago);
                                                                timeago = timeago / 60; 
                                                                timeago = timeago / 60;
                                                                timeago = timeago * 100;
                                                                long temp = (long) timeago;
                                                                timeago = temp;
                                                                timeago = timeago / 100;
                                        
                                                                found = 1;
                                                                // Each row shows its action mark, "#" with the block
                                                                // type, the age in hours, the player and the
                                                                // coordinates. §m starts the strike-through and §r
                                                                // ends it before the coordinates.
                                                                player2.sendMessage(actionText + " §d" + rbd + "#" + dtype + " | " + timeago + "/h ago by \"" + dplayer + "\".§r§d (x" + x + "/y" + y + "/z" + z + ")");
                                                            }    
                                                        }                          
                                        
                                                        // The walk stops at entry end + 1, so at most that
                                                        // many rows are visited however long the list is.
                                                        if(c >= check_next_page){                            
                                                            player2.sendMessage("----------");
                                                            player2.sendMessage("§d[CoreProtect] View older data by typing \"§f/co l <page>§d\".");
                                                            break;
                                                        }
                                                    }
                                                    if(found == 0){
                                                        if(found2 == 0){
                                                            player2.sendMessage("§d[CoreProtect] No results found.");
                                                        }
                                                        else {
                                                            player2.sendMessage("§d[CoreProtect] No results found for that page.");
                                                        }
                                                    }
                                                    return;
                                                }
                                                catch(Exception e){
                                                    // The error goes only to the server log. The sender
                                                    // sees no more than the messages already sent.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        Runnable runnable = new BasicThread2();
                                        Thread thread = new Thread(runnable);
                                        thread.start();
                                        
                                        return true;
                                    }
                                }
                                catch(Exception e) {
                                    System.err.println("Got an exception on lookup!");
                                    e.printStackTrace();
                                    return true;
                                }
                            }    
                        }
                        // Reached when globalOk is 0, when neither a user nor a radius was given,
                        // and for "/co l" in mode 5 without a page.
                        player.sendMessage("§cPlease use \"/co l <params>\".");
                    }
                    else if(type == 6){
                        // This is reached only with at least two parameters, so split[2] exists.
                        // The ID must be above 0, and an empty name from
                        // Functions.block_name_lookup means there is no data.
                        String bid = split[2];
                        bid = bid.replaceAll("[^0-9]", "");                                      
                        if(bid.length() > 0){
                            int b = Integer.parseInt(bid);
                            if(b > 0){
                                String bname = Functions.block_name_lookup(b);
                                if(bname.length() > 0){
                                    player.sendMessage("§d[CoreProtect] The name of block ID #" + b + " is \"" + bname + "\".");
                                }
                                else{
                                    player.sendMessage("§d[CoreProtect] No data found for block ID #" + b + ".");
                                }
                            }
                            else {
                                player.sendMessage("§cPlease use \"/co lookup type <ID>\".");
                            }
                        }
                        else {
                            player.sendMessage("§cPlease use \"/co lookup type <ID>\".");
                        }
                    }
                    else {
                        // Reached for a stored mode with no branch above, or for mode 0 when "/co
                        // l" has no arguments.
                        player.sendMessage("§cPlease use \"/co l <params>\".");
                    }
                }
                else {
                    player.sendMessage("§cYou do not have permission to use that command.");
                }
            }
            else if(corecommand.equals("version")){
                // Sends the plugin version from the description and the storage mode in use.
                PluginDescriptionFile pdfFile = this.getDescription();
                player.sendMessage("§f---------- §dCoreProtect §f----------");
                player.sendMessage("§f> §dRunning CoreProtect v" + pdfFile.getVersion() + ".");
                if(use_mysql == 1){
                    player.sendMessage("§f> §dUsing MySQL for data storage.");
                }
                else {
                    player.sendMessage("§f> §dUsing file based data storage.");
                }
                player.sendMessage("§f> §dDownload: http://dev.bukkit.org/server-mods/coreprotect/");
                player.sendMessage("§f> §dSponsored by http://hosthorde.com");
            }
        }
        else {
            player.sendMessage("§cPlease use \"/core <parameters>\".");
        }
        // Every path for the three command names ends here or in an earlier return, always with
        // true.
        return true;
      }
      // Returning false for any other command name lets Bukkit show that command's usage text.
      return false; 
    }
    
}
