package net.coreprotect;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Static helpers of the plug-in. The logging calls only queue rows (Consumer.queue); the Consumer
 * thread writes them to storage.
 */
public class Functions {

    /*
     * Storage helpers, shared by the writer (Consumer) and the readers (lookup, rollback, restore).
     * File storage, paths relative to the server folder:
     *   plugins/CoreData/b/<cords>.dat  time,user,x,y,z,type,data,action,rolled_back          width 80
     *   plugins/CoreData/s/<cords>.dat  time,user,x,y,z,line1,line2,line3,line4               width 117
     *   plugins/CoreData/c/<cords>.dat  time,user,x,y,z,type,data,action,rolled_back,
     *                                   i1,d1,a1,i2,d2,a2,i3,d3,a3                            width 92
     *   plugins/CoreData/p/<lower-case user>.dat  time,cords                                  width 40
     * Every record is padded with spaces to its width and ends with "\n", so record i of a file
     * starts at byte i * (width + 1). Records hold printable ASCII only (see clean).
     * - cords_key(x, z, wid): the file key "<x >> 4>.<z >> 4>.<wid>".
     * - data_path(dir, name): "plugins/CoreData/<dir>/<name>.dat".
     * - block_width, sign_width, container_width, player_width: the record widths.
     * - block_record, sign_record, container_record, player_record: one padded record + "\n".
     * - read_records(path, width): the raw records of a file in file order (oldest first).
     * - read_record(line): the fields of one record, trimmed.
     * - set_rolled_back(path, width, index, value): rewrites the rolled_back field of record index
     *   in place (b and c files: it is the 9th field in both).
     * - lock_file(key) / unlock_file(key): wait while CoreProtect.file_lock holds key (true), then
     *   hold it; unlock removes it. Not reentrant. Keys: the cords for b files (as the purge uses),
     *   "s/" + cords and "c/" + cords for s and c files, the lower-case user for p files (as the
     *   purge uses).
     * - get_world_id(worldName): the world's id, given by checkWorld when new.
     */
    static final int block_width = 80;
    static final int sign_width = 117;
    static final int container_width = 92;
    static final int player_width = 40;

    static String cords_key(int x, int z, int wid){
        return (x >> 4) + "." + (z >> 4) + "." + wid;
    }

    static String data_path(String dir, String name){
        return "plugins/CoreData/" + dir + "/" + name + ".dat";
    }

    /**
     * Field text as stored in a file: commas and line breaks are dropped, other characters outside
     * printable ASCII become '?', so every character is one byte.
     */
    static String clean(String text){
        if(text == null){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < text.length(); i++){
            char ch = text.charAt(i);
            if(ch == ',' || ch == '\n' || ch == '\r'){
                continue;
            }
            if(ch < 32 || ch > 126){
                ch = '?';
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    static String pad(String line, int width){
        StringBuilder sb = new StringBuilder(line);
        while(sb.length() < width){
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * head + user + tail padded to width + "\n"; the user is cut when the record would not fit.
     */
    private static String fit(String head, String user, String tail, int width){
        user = clean(user);
        int over = head.length() + user.length() + tail.length() - width;
        if(over > 0){
            user = user.substring(0, Math.max(0, user.length() - over));
        }
        return pad(head + user + tail, width) + "\n";
    }

    static String block_record(int time, String user, int x, int y, int z, int type, int data, int action, int rolled_back){
        return fit(time + ",", user, "," + x + "," + y + "," + z + "," + type + "," + data + "," + action + "," + rolled_back, block_width);
    }

    /**
     * Each line is cut to 15 characters, then the longest line is shortened until the record fits.
     */
    static String sign_record(int time, String user, int x, int y, int z, String line1, String line2, String line3, String line4){
        String[] lines = new String[]{ clean(line1), clean(line2), clean(line3), clean(line4) };
        String head = time + ",";
        String clean_user = clean(user);
        String cords = "," + x + "," + y + "," + z;
        int length = head.length() + clean_user.length() + cords.length();
        for(int i = 0; i < 4; i++){
            if(lines[i].length() > 15){
                lines[i] = lines[i].substring(0, 15);
            }
            length += 1 + lines[i].length();
        }
        while(length > sign_width){
            int longest = 0;
            for(int i = 1; i < 4; i++){
                if(lines[i].length() > lines[longest].length()){
                    longest = i;
                }
            }
            if(lines[longest].length() == 0){
                break;
            }
            lines[longest] = lines[longest].substring(0, lines[longest].length() - 1);
            length--;
        }
        return fit(head, clean_user, cords + "," + lines[0] + "," + lines[1] + "," + lines[2] + "," + lines[3], sign_width);
    }

    /**
     * stacks holds 9 values: item1, data1, amount1, item2, ... amount3. The result can be longer
     * than container_width when the numbers are long; the Consumer then spreads the stacks over
     * more records (container_records).
     */
    static String container_record(int time, String user, int x, int y, int z, int type, int data, int action, int rolled_back, int[] stacks){
        StringBuilder tail = new StringBuilder();
        tail.append("," + x + "," + y + "," + z + "," + type + "," + data + "," + action + "," + rolled_back);
        for(int i = 0; i < 9; i++){
            tail.append("," + stacks[i]);
        }
        return fit(time + ",", user, tail.toString(), container_width);
    }

    /**
     * The records for one queued container row: its (up to 3) stacks go in one record when it fits
     * container_width, else one stack per record.
     */
    static List<String> container_records(int time, String user, int x, int y, int z, int type, int data, int action, int rolled_back, int[] stacks){
        List<String> records = new ArrayList<String>();
        String record = container_record(time, user, x, y, z, type, data, action, rolled_back, stacks);
        if(record.length() <= container_width + 1){
            records.add(record);
            return records;
        }
        for(int i = 0; i < 3; i++){
            if(stacks[i * 3] > 0){
                int[] single = new int[]{ stacks[i * 3], stacks[i * 3 + 1], stacks[i * 3 + 2], 0, 0, 0, 0, 0, 0 };
                records.add(container_record(time, user, x, y, z, type, data, action, rolled_back, single));
            }
        }
        return records;
    }

    static String player_record(int time, String cords){
        return pad(time + "," + cords, player_width) + "\n";
    }

    /**
     * The raw records of a data file in file order; empty when the file is missing.
     */
    static List<String> read_records(String path, int width) throws Exception {
        List<String> records = new ArrayList<String>();
        File f = new File(path);
        if(!f.exists()){
            return records;
        }
        RandomAccessFile file = new RandomAccessFile(f, "r");
        try{
            long count = file.length() / (width + 1);
            for(long i = 0; i < count; i++){
                file.seek(i * (width + 1));
                String line = file.readLine();
                records.add(line == null ? "" : line);
            }
        }
        finally{
            file.close();
        }
        return records;
    }

    static String[] read_record(String line){
        String[] data = line.split(",", -1);
        for(int i = 0; i < data.length; i++){
            data[i] = data[i].trim();
        }
        return data;
    }

    /**
     * Sets the rolled_back field (0 or 1) of record index of a b or c file in place. The caller
     * holds the file's lock.
     */
    static void set_rolled_back(String path, int width, long index, int value) throws Exception {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        try{
            long start = index * (width + 1);
            file.seek(start);
            String line = file.readLine();
            int pos = -1;
            for(int i = 0; i < 8 && line != null; i++){
                pos = line.indexOf(',', pos + 1);
                if(pos == -1){
                    return;
                }
            }
            if(line != null){
                file.seek(start + pos + 1);
                file.write(value == 1 ? '1' : '0');
            }
        }
        finally{
            file.close();
        }
    }

    static void lock_file(String key){
        while(true){
            synchronized(CoreProtect.file_lock){
                Boolean held = CoreProtect.file_lock.get(key);
                if(held == null || held.booleanValue() == false){
                    CoreProtect.file_lock.put(key, true);
                    return;
                }
            }
            try{
                Thread.sleep(5);
            }
            catch(InterruptedException e){ }
        }
    }

    static void unlock_file(String key){
        CoreProtect.file_lock.remove(key);
    }

    static int get_world_id(String worldName){
        checkWorld(worldName);
        return CoreProtect.worlds_hash.get(worldName);
    }

    private static int now(){
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static void queue_block(String user, String worldName, int x, int y, int z, int type, int data, int action){
        int wid = get_world_id(worldName);
        Consumer.queue(new Object[]{ "b", now(), user, wid, x, y, z, type, data, action });
    }

    // ---- logging ----

    public static void log_place(String user, Block block, BlockState replaced, BlockState placed, int unused){
        String world = block.getWorld().getName();
        if(replaced != null && replaced.getTypeId() > 0){
            queue_block(user, world, block.getX(), block.getY(), block.getZ(), replaced.getTypeId(), replaced.getData().getData(), 0);
        }
        if(placed != null){
            queue_block(user, world, block.getX(), block.getY(), block.getZ(), placed.getTypeId(), placed.getData().getData(), 1);
        }
        else {
            queue_block(user, world, block.getX(), block.getY(), block.getZ(), block.getTypeId(), block.getData(), 1);
        }
    }

    public static void log_break(String user, BlockState state, int type, int data){
        queue_block(user, state.getWorld().getName(), state.getX(), state.getY(), state.getZ(), type, data, 0);
    }

    public static void log_interact(String user, Block block){
        queue_block(user, block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), block.getTypeId(), block.getData(), 2);
    }

    public static void sign_text(String user, Block block, String line1, String line2, String line3, String line4, int unused){
        int wid = get_world_id(block.getWorld().getName());
        Consumer.queue(new Object[]{ "s", now(), user, wid, block.getX(), block.getY(), block.getZ(), line1 == null ? "" : line1, line2 == null ? "" : line2, line3 == null ? "" : line3, line4 == null ? "" : line4 });
    }

    /**
     * One entry per slot: [typeId, durability, amount]; an empty slot is [0, 0, 0].
     */
    public static ArrayList<ArrayList<Integer>> get_container_state(Inventory inv){
        ArrayList<ArrayList<Integer>> state = new ArrayList<ArrayList<Integer>>();
        ItemStack[] contents = inv.getContents();
        for(ItemStack item : contents){
            ArrayList<Integer> stack = new ArrayList<Integer>();
            if(item == null || item.getTypeId() == 0 || item.getAmount() == 0){
                stack.add(0);
                stack.add(0);
                stack.add(0);
            }
            else {
                stack.add(item.getTypeId());
                stack.add((int) item.getDurability());
                stack.add(item.getAmount());
            }
            state.add(stack);
        }
        return state;
    }

    /**
     * Every item in state is logged as taken out (action 0) of the container at loc.
     */
    public static void log_container_break(String user, Location loc, ArrayList<ArrayList<Integer>> state){
        log_container(user, loc, state, new ArrayList<ArrayList<Integer>>());
    }

    /**
     * Compares the amounts per item type:data before and after: what went out is logged as action
     * 0 rows, what came in as action 1 rows, up to 3 item kinds per row. The row's type:data is the
     * container block at loc at the time of the call.
     */
    public static void log_container(String user, Location loc, ArrayList<ArrayList<Integer>> before, ArrayList<ArrayList<Integer>> after){
        Map<String, int[]> amounts = new LinkedHashMap<String, int[]>();
        count_items(amounts, before, 0);
        count_items(amounts, after, 1);
        List<int[]> taken = new ArrayList<int[]>();
        List<int[]> added = new ArrayList<int[]>();
        for(int[] a : amounts.values()){
            if(a[2] > a[3]){
                taken.add(new int[]{ a[0], a[1], a[2] - a[3] });
            }
            else if(a[3] > a[2]){
                added.add(new int[]{ a[0], a[1], a[3] - a[2] });
            }
        }
        if(taken.size() == 0 && added.size() == 0){
            return;
        }
        Block block = loc.getBlock();
        int wid = get_world_id(loc.getWorld().getName());
        int time = now();
        queue_container(user, time, wid, block, taken, 0);
        queue_container(user, time, wid, block, added, 1);
    }

    /**
     * amounts maps "type:data" to { type, data, amount before, amount after }.
     */
    private static void count_items(Map<String, int[]> amounts, ArrayList<ArrayList<Integer>> state, int column){
        if(state == null){
            return;
        }
        for(ArrayList<Integer> stack : state){
            if(stack == null || stack.size() < 3 || stack.get(0) == 0 || stack.get(2) == 0){
                continue;
            }
            String key = stack.get(0) + ":" + stack.get(1);
            int[] a = amounts.get(key);
            if(a == null){
                a = new int[]{ stack.get(0), stack.get(1), 0, 0 };
                amounts.put(key, a);
            }
            a[2 + column] += stack.get(2);
        }
    }

    private static void queue_container(String user, int time, int wid, Block block, List<int[]> items, int action){
        for(int i = 0; i < items.size(); i += 3){
            Object[] row = new Object[19];
            row[0] = "c";
            row[1] = time;
            row[2] = user;
            row[3] = wid;
            row[4] = block.getX();
            row[5] = block.getY();
            row[6] = block.getZ();
            row[7] = block.getTypeId();
            row[8] = (int) block.getData();
            row[9] = action;
            for(int j = 0; j < 3; j++){
                int[] item = (i + j < items.size()) ? items.get(i + j) : new int[]{ 0, 0, 0 };
                row[10 + j * 3] = item[0];
                row[11 + j * 3] = item[1];
                row[12 + j * 3] = item[2];
            }
            Consumer.queue(row);
        }
    }

    /**
     * Gives a world missing from worlds_hash the next id and appends "name,id" to core.dat, as
     * onEnable does.
     */
    public static void checkWorld(String worldName){
        synchronized(CoreProtect.worlds_hash){
            if(CoreProtect.worlds_hash.get(worldName) != null){
                return;
            }
            CoreProtect.world_id++;
            CoreProtect.worlds_hash.put(worldName, CoreProtect.world_id);
            CoreProtect.world_names.put(CoreProtect.world_id, worldName);
            try{
                RandomAccessFile file = new RandomAccessFile("plugins/CoreData/core.dat", "rw");
                file.seek(file.length());
                file.writeUTF(worldName + "," + CoreProtect.world_id);
                file.close();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    // ---- lookups, rollback and restore ----

    /*
     * A block row as the readers pass it around: the lookup layout {time, user, x, y, z, type,
     * data, action, rolled_back, worldId}, in file mode followed by the cords of its b file and its
     * record index there (for set_rolled_back). Rows are sorted newest first; rows of the same
     * second keep their logged order (newest first), which rollback relies on.
     */

    public static int block_id(String name){
        Material material = Material.matchMaterial(name.trim());
        if(material == null){
            return -1;
        }
        return material.getId();
    }

    public static String block_name_lookup(int id){
        Material material = Material.getMaterial(id);
        if(material == null){
            return "";
        }
        return material.name().toLowerCase();
    }

    /**
     * Stable sort, newest first. Rows come in logged order (oldest first) and are reversed first,
     * so rows of the same second end up newest first too.
     */
    private static void newest_first(List<String[]> rows){
        Collections.reverse(rows);
        Collections.sort(rows, new Comparator<String[]>(){
            public int compare(String[] a, String[] b){
                long ta = Long.parseLong(a[0]);
                long tb = Long.parseLong(b[0]);
                return ta < tb ? 1 : (ta > tb ? -1 : 0);
            }
        });
    }

    /**
     * The block rows of one b file (file mode) in file order, in the reader layout.
     */
    private static List<String[]> file_rows(String cords) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        String wid = cords.substring(cords.lastIndexOf('.') + 1);
        List<String> records = read_records(data_path("b", cords), block_width);
        for(int i = 0; i < records.size(); i++){
            String[] data = read_record(records.get(i));
            if(data.length == 9 && data[0].length() > 0){
                rows.add(new String[]{ data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8], wid, cords, "" + i });
            }
        }
        return rows;
    }

    /**
     * The block rows a lookup, rollback or restore selects, newest first: time >= stime, of user
     * (any user for "#global"; names compared ignoring case), within radius blocks of p_x/p_z on x
     * and z in the world of location when radius > -1, of a type in blist when restricted == 1 and
     * not in elist when excluded == 1.
     */
    private static List<String[]> select_rows(String user, int stime, int radius, double p_x, double p_z, Location location, int excluded, int restricted, List<Integer> blist, List<Integer> elist) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        boolean global = user.equalsIgnoreCase("#global");
        int px = (int) Math.floor(p_x);
        int pz = (int) Math.floor(p_z);
        int wid = -1;
        if(radius > -1 && location != null){
            Integer id = CoreProtect.worlds_hash.get(location.getWorld().getName());
            wid = (id == null) ? -1 : id;
        }
        else {
            radius = -1;
        }
        if(CoreProtect.use_mysql == 1){
            Connection connection = Config.connect(1);
            if(connection == null){
                return rows;
            }
            List<Integer> values = new ArrayList<Integer>();
            String query = "SELECT time, user, x, y, z, type, data, action, rolled_back, wid FROM " + CoreProtect.prefix + "blocks WHERE time >= ?";
            values.add(stime);
            if(!global){
                // The user column's default collation compares ignoring case.
                query = query + " AND user = ?";
            }
            if(radius > -1){
                query = query + " AND wid = ? AND x >= ? AND x <= ? AND z >= ? AND z <= ?";
                values.add(wid);
                values.add(px - radius);
                values.add(px + radius);
                values.add(pz - radius);
                values.add(pz + radius);
            }
            if(restricted == 1 && blist.size() > 0){
                query = query + " AND type IN (" + placeholders(blist.size()) + ")";
                values.addAll(blist);
            }
            if(excluded == 1 && elist.size() > 0){
                query = query + " AND type NOT IN (" + placeholders(elist.size()) + ")";
                values.addAll(elist);
            }
            PreparedStatement statement = connection.prepareStatement(query);
            int n = 1;
            statement.setInt(n++, values.get(0));
            if(!global){
                statement.setString(n++, user);
            }
            for(int i = 1; i < values.size(); i++){
                statement.setInt(n++, values.get(i));
            }
            block_rows(statement, rows);
        }
        else {
            // The files to read: those of the chunks the radius touches, else the files the
            // user's index names (all block files for "#global").
            Set<String> files = new LinkedHashSet<String>();
            if(radius > -1){
                for(int cx = (px - radius) >> 4; cx <= (px + radius) >> 4; cx++){
                    for(int cz = (pz - radius) >> 4; cz <= (pz + radius) >> 4; cz++){
                        String cords = cx + "." + cz + "." + wid;
                        if(new File(data_path("b", cords)).exists()){
                            files.add(cords);
                        }
                    }
                }
            }
            else if(global){
                String[] children = new File("plugins/CoreData/b").list();
                if(children != null){
                    for(String filename : children){
                        if(!filename.startsWith(".") && filename.endsWith(".dat")){
                            files.add(filename.substring(0, filename.length() - 4));
                        }
                    }
                }
            }
            else {
                for(String record : read_records(data_path("p", user.toLowerCase()), player_width)){
                    String[] data = read_record(record);
                    if(data.length == 2 && data[0].length() > 0 && Integer.parseInt(data[0]) >= stime){
                        files.add(data[1]);
                    }
                }
            }
            for(String cords : files){
                for(String[] row : file_rows(cords)){
                    if(Integer.parseInt(row[0]) < stime){
                        continue;
                    }
                    if(!global && !row[1].equalsIgnoreCase(user)){
                        continue;
                    }
                    if(radius > -1){
                        int x = Integer.parseInt(row[2]);
                        int z = Integer.parseInt(row[4]);
                        if(x < px - radius || x > px + radius || z < pz - radius || z > pz + radius){
                            continue;
                        }
                    }
                    int type = Integer.parseInt(row[5]);
                    if(restricted == 1 && !blist.contains(type)){
                        continue;
                    }
                    if(excluded == 1 && elist.contains(type)){
                        continue;
                    }
                    rows.add(row);
                }
            }
        }
        newest_first(rows);
        return rows;
    }

    /**
     * Runs a query of the blocks table (time, user, x, y, z, type, data, action, rolled_back, wid)
     * and adds its rows to rows in the lookup layout.
     */
    private static void block_rows(PreparedStatement statement, List<String[]> rows) throws Exception {
        ResultSet rs = statement.executeQuery();
        while(rs.next()){
            rows.add(new String[]{ "" + rs.getInt(1), rs.getString(2), "" + rs.getInt(3), "" + rs.getInt(4), "" + rs.getInt(5), "" + rs.getInt(6), "" + rs.getInt(7), "" + rs.getInt(8), "" + rs.getInt(9), "" + rs.getInt(10) });
        }
        rs.close();
        statement.close();
    }

    private static String placeholders(int count){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < count; i++){
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    /**
     * The records of a file, read once per rollback or restore.
     */
    private static List<String> cached_records(Map<String, List<String>> cache, String path, int width) throws Exception {
        List<String> records = cache.get(path);
        if(records == null){
            records = read_records(path, width);
            cache.put(path, records);
        }
        return records;
    }

    /**
     * The sign text at the row's spot logged last up to the row's time (a removed sign's text is
     * logged just before its removal), or null.
     */
    private static String[] sign_lines(String[] row, Map<String, List<String>> cache) throws Exception {
        int time = Integer.parseInt(row[0]);
        String[] lines = null;
        if(CoreProtect.use_mysql == 1){
            Connection connection = Config.connect(1);
            if(connection == null){
                return null;
            }
            PreparedStatement statement = connection.prepareStatement("SELECT time, line1, line2, line3, line4 FROM " + CoreProtect.prefix + "signs WHERE wid = ? AND x = ? AND y = ? AND z = ? AND time <= ?");
            statement.setInt(1, Integer.parseInt(row[9]));
            statement.setInt(2, Integer.parseInt(row[2]));
            statement.setInt(3, Integer.parseInt(row[3]));
            statement.setInt(4, Integer.parseInt(row[4]));
            statement.setInt(5, time);
            ResultSet rs = statement.executeQuery();
            int last = -1;
            while(rs.next()){
                if(rs.getInt(1) >= last){
                    last = rs.getInt(1);
                    lines = new String[]{ rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) };
                }
            }
            rs.close();
            statement.close();
        }
        else {
            String cords = cords_key(Integer.parseInt(row[2]), Integer.parseInt(row[4]), Integer.parseInt(row[9]));
            for(String record : cached_records(cache, data_path("s", cords), sign_width)){
                String[] data = read_record(record);
                if(data.length == 9 && data[0].length() > 0 && Integer.parseInt(data[0]) <= time && data[2].equals(row[2]) && data[3].equals(row[3]) && data[4].equals(row[4])){
                    lines = new String[]{ data[5], data[6], data[7], data[8] };
                }
            }
        }
        return lines;
    }

    /**
     * The container records logged with a removed container: at the row's spot, by the row's user,
     * items taken out (action 0), within 5 seconds of the row, with rolled_back == flag. A record
     * is {time, user, x, y, z, type, data, action, rolled_back, i1, d1, a1, i2, d2, a2, i3, d3, a3},
     * followed by its cords and record index (file mode) or its world id (MySQL). Records listed in used are skipped and
     * the returned ones are added to it.
     */
    private static List<String[]> container_rows(String[] row, int flag, Set<String> used, Map<String, List<String>> cache) throws Exception {
        List<String[]> records = new ArrayList<String[]>();
        int time = Integer.parseInt(row[0]);
        int wid = Integer.parseInt(row[9]);
        if(CoreProtect.use_mysql == 1){
            Connection connection = Config.connect(1);
            if(connection == null){
                return records;
            }
            PreparedStatement statement = connection.prepareStatement("SELECT time, user, x, y, z, type, data, action, rolled_back, item1, data1, amount1, item2, data2, amount2, item3, data3, amount3 FROM " + CoreProtect.prefix + "containers WHERE wid = ? AND x = ? AND y = ? AND z = ? AND user = ? AND action = 0 AND rolled_back = ? AND time >= ? AND time <= ?");
            statement.setInt(1, wid);
            statement.setInt(2, Integer.parseInt(row[2]));
            statement.setInt(3, Integer.parseInt(row[3]));
            statement.setInt(4, Integer.parseInt(row[4]));
            statement.setString(5, row[1]);
            statement.setInt(6, flag);
            statement.setInt(7, time - 5);
            statement.setInt(8, time + 5);
            ResultSet rs = statement.executeQuery();
            // Equal records are told apart by their count, so each is used once.
            Map<String, Integer> seen = new HashMap<String, Integer>();
            while(rs.next()){
                String[] data = new String[19];
                for(int i = 0; i < 18; i++){
                    data[i] = (i == 1) ? rs.getString(2) : "" + rs.getInt(i + 1);
                }
                data[18] = "" + wid;
                String content = Arrays.toString(data);
                int count = seen.containsKey(content) ? seen.get(content) + 1 : 1;
                seen.put(content, count);
                if(used.add(content + "#" + count)){
                    records.add(data);
                }
            }
            rs.close();
            statement.close();
        }
        else {
            String cords = cords_key(Integer.parseInt(row[2]), Integer.parseInt(row[4]), wid);
            List<String> lines = cached_records(cache, data_path("c", cords), container_width);
            for(int i = 0; i < lines.size(); i++){
                String[] data = read_record(lines.get(i));
                if(data.length != 18 || data[0].length() == 0){
                    continue;
                }
                int t = Integer.parseInt(data[0]);
                if(t >= time - 5 && t <= time + 5 && data[2].equals(row[2]) && data[3].equals(row[3]) && data[4].equals(row[4]) && data[1].equalsIgnoreCase(row[1]) && data[7].equals("0") && Integer.parseInt(data[8]) == flag && used.add(cords + "#" + i)){
                    String[] record = Arrays.copyOf(data, 20);
                    record[18] = cords;
                    record[19] = "" + i;
                    records.add(record);
                }
            }
        }
        return records;
    }

    /**
     * Sets the world to one row: rollback (action 0) puts a removed block back and clears a placed
     * one, restore (action 1) does the opposite. A sign gets its lines back and a container its
     * items. Runs on the main thread. Returns 1 when the block was set.
     */
    private static int apply_row(Plugin plugin, String[] row, int action, String[] lines, List<int[]> items){
        String world_name = CoreProtect.world_names.get(Integer.parseInt(row[9]));
        if(world_name == null){
            return 0;
        }
        World world = plugin.getServer().getWorld(world_name);
        if(world == null){
            return 0;
        }
        Block block = world.getBlockAt(Integer.parseInt(row[2]), Integer.parseInt(row[3]), Integer.parseInt(row[4]));
        int type = 0;
        int data = 0;
        if(Integer.parseInt(row[7]) == action){
            type = Integer.parseInt(row[5]);
            data = Integer.parseInt(row[6]);
        }
        block.setTypeIdAndData(type, (byte) data, false);
        if(lines != null){
            BlockState state = block.getState();
            if(state instanceof Sign){
                Sign sign = (Sign) state;
                for(int i = 0; i < 4; i++){
                    sign.setLine(i, lines[i] == null ? "" : lines[i]);
                }
                sign.update();
            }
        }
        if(items != null && items.size() > 0){
            BlockState state = block.getState();
            if(state instanceof InventoryHolder){
                Inventory inventory = ((InventoryHolder) state).getInventory();
                int slot = 0;
                for(int[] item : items){
                    // Amounts were summed per item type when logged; they go back in stacks of
                    // at most 64, into empty slots.
                    int amount = item[2];
                    while(amount > 0){
                        while(slot < inventory.getSize() && inventory.getItem(slot) != null && inventory.getItem(slot).getTypeId() != 0){
                            slot++;
                        }
                        if(slot >= inventory.getSize()){
                            break;
                        }
                        int stack = Math.min(64, amount);
                        inventory.setItem(slot, new ItemStack(item[0], stack, (short) item[1]));
                        amount = amount - stack;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Lookup (lookup == 1): the selected rows, newest first, as {time, user, x, y, z, type, data,
     * action, rolled_back, worldId}. Rollback (lookup == 0, action 0) / restore (action 1): the
     * selected rows not rolled back (rollback, newest first) or rolled back (restore, oldest first)
     * are set in the world by sync tasks on the main thread while this thread waits; then their
     * rolled_back flags are rewritten and the sender gets the completion message. Returns the rows
     * it selected (lookup) or changed.
     */
    public static List<String[]> dataProcessor(String user, int stime, int radius, int action, CommandSender sender, Plugin plugin, double p_x, double p_z, int noisy, String rtime, int excluded, int restricted, List<Integer> blist, List<Integer> elist, Location location, int lookup){
        List<String[]> result = new ArrayList<String[]>();
        try{
            List<String[]> rows = select_rows(user, stime, radius, p_x, p_z, location, excluded, restricted, blist, elist);
            if(lookup == 1){
                for(String[] row : rows){
                    result.add(Arrays.copyOf(row, 10));
                }
                return result;
            }

            // Rows used (action 2) change nothing.
            final List<String[]> todo = new ArrayList<String[]>();
            for(String[] row : rows){
                if(Integer.parseInt(row[7]) < 2 && Integer.parseInt(row[8]) == (action == 0 ? 0 : 1)){
                    todo.add(row);
                }
            }
            if(action == 1){
                Collections.reverse(todo);
            }

            // Sign text and container items logged with removed signs and containers; they come
            // back when the rollback puts the block back.
            final Map<Integer, String[]> signs = new HashMap<Integer, String[]>();
            final Map<Integer, List<int[]>> items = new HashMap<Integer, List<int[]>>();
            List<String[]> item_records = new ArrayList<String[]>();
            Set<String> used = new HashSet<String>();
            Map<String, List<String>> cache = new HashMap<String, List<String>>();
            for(int i = 0; i < todo.size(); i++){
                String[] row = todo.get(i);
                int type = Integer.parseInt(row[5]);
                if(!row[7].equals("0")){
                    continue;
                }
                if(action == 0 && (type == 63 || type == 68)){
                    String[] lines = sign_lines(row, cache);
                    if(lines != null){
                        signs.put(i, lines);
                    }
                }
                if(CoreProtect.containers.contains(type)){
                    List<String[]> records = container_rows(row, action == 0 ? 0 : 1, used, cache);
                    List<int[]> stacks = new ArrayList<int[]>();
                    for(String[] record : records){
                        for(int j = 9; j < 18; j += 3){
                            int item = Integer.parseInt(record[j]);
                            int amount = Integer.parseInt(record[j + 2]);
                            if(item > 0 && amount > 0){
                                stacks.add(new int[]{ item, Integer.parseInt(record[j + 1]), amount });
                            }
                        }
                    }
                    if(action == 0){
                        items.put(i, stacks);
                    }
                    item_records.addAll(records);
                }
            }

            // The world changes run on the main thread, 1000 rows a task; this thread waits for
            // each task through rollback_hash ({blocks changed, done}).
            final String key = sender.getName();
            int changed = 0;
            for(int start = 0; start < todo.size(); start += 1000){
                final int first = start;
                final int last = Math.min(todo.size(), start + 1000);
                final int changed2 = changed;
                CoreProtect.rollback_hash.put(key, new int[]{ changed, 0 });
                class BasicThread implements Runnable {
                    @Override
                    public void run(){
                        int count = changed2;
                        try{
                            for(int i = first; i < last; i++){
                                count += apply_row(plugin, todo.get(i), action, signs.get(i), items.get(i));
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                        CoreProtect.rollback_hash.put(key, new int[]{ count, 1 });
                    }
                }
                int task = plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new BasicThread(), 0L);
                if(task == -1){
                    break;
                }
                int[] state = CoreProtect.rollback_hash.get(key);
                while(state[1] == 0 && CoreProtect.running == 1){
                    Thread.sleep(5);
                    state = CoreProtect.rollback_hash.get(key);
                }
                changed = state[0];
            }

            set_flags(todo, item_records, action == 0 ? 1 : 0);

            if(action == 0){
                sender.sendMessage("§d[CoreProtect] Rollback completed for \"" + user + "\".");
            }
            else {
                sender.sendMessage("§d[CoreProtect] Restore completed for \"" + user + "\".");
            }
            sender.sendMessage("§d[CoreProtect] " + changed + " block(s) changed.");
            if(noisy == 1){
                sender.sendMessage("§d[CoreProtect] Time range:" + rtime + ".");
                if(radius > -1){
                    sender.sendMessage("§d[CoreProtect] Radius: " + radius + " block(s).");
                }
            }
            for(String[] row : todo){
                result.add(Arrays.copyOf(row, 10));
            }
        }
        catch(Exception e){
            System.err.println("Got an exception in the data processor!");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the rolled_back flag (value) of the changed block rows and container records: in
     * place in their b and c files, holding each file's lock, or by UPDATE in MySQL.
     */
    private static void set_flags(List<String[]> rows, List<String[]> item_records, int value) throws Exception {
        if(CoreProtect.use_mysql == 1){
            Connection connection = Config.connect(1);
            if(connection == null){
                return;
            }
            PreparedStatement statement = connection.prepareStatement("UPDATE " + CoreProtect.prefix + "blocks SET rolled_back = ? WHERE time = ? AND user = ? AND wid = ? AND x = ? AND y = ? AND z = ? AND type = ? AND data = ? AND action = ?");
            for(String[] row : rows){
                statement.setInt(1, value);
                statement.setInt(2, Integer.parseInt(row[0]));
                statement.setString(3, row[1]);
                statement.setInt(4, Integer.parseInt(row[9]));
                for(int i = 2; i <= 7; i++){
                    statement.setInt(3 + i, Integer.parseInt(row[i]));
                }
                statement.addBatch();
            }
            statement.executeBatch();
            statement.close();
            statement = connection.prepareStatement("UPDATE " + CoreProtect.prefix + "containers SET rolled_back = ? WHERE time = ? AND user = ? AND wid = ? AND x = ? AND y = ? AND z = ? AND action = 0 AND item1 = ? AND data1 = ? AND amount1 = ? AND item2 = ? AND data2 = ? AND amount2 = ? AND item3 = ? AND data3 = ? AND amount3 = ?");
            for(String[] record : item_records){
                statement.setInt(1, value);
                statement.setInt(2, Integer.parseInt(record[0]));
                statement.setString(3, record[1]);
                statement.setInt(4, Integer.parseInt(record[18]));
                for(int i = 2; i <= 4; i++){
                    statement.setInt(3 + i, Integer.parseInt(record[i]));
                }
                for(int i = 9; i < 18; i++){
                    statement.setInt(i - 1, Integer.parseInt(record[i]));
                }
                statement.addBatch();
            }
            statement.executeBatch();
            statement.close();
        }
        else {
            Map<String, List<Long>> blocks = new LinkedHashMap<String, List<Long>>();
            for(String[] row : rows){
                add_index(blocks, row[10], row[11]);
            }
            Map<String, List<Long>> containers = new LinkedHashMap<String, List<Long>>();
            for(String[] record : item_records){
                add_index(containers, record[18], record[19]);
            }
            for(Map.Entry<String, List<Long>> entry : blocks.entrySet()){
                lock_file(entry.getKey());
                try{
                    for(long index : entry.getValue()){
                        set_rolled_back(data_path("b", entry.getKey()), block_width, index, value);
                    }
                }
                finally{
                    unlock_file(entry.getKey());
                }
            }
            for(Map.Entry<String, List<Long>> entry : containers.entrySet()){
                lock_file("c/" + entry.getKey());
                try{
                    for(long index : entry.getValue()){
                        set_rolled_back(data_path("c", entry.getKey()), container_width, index, value);
                    }
                }
                finally{
                    unlock_file("c/" + entry.getKey());
                }
            }
        }
    }

    private static void add_index(Map<String, List<Long>> indexes, String cords, String index){
        List<Long> list = indexes.get(cords);
        if(list == null){
            list = new ArrayList<Long>();
            indexes.put(cords, list);
        }
        list.add(Long.parseLong(index));
    }

    /**
     * The block rows at one spot, newest first, in the lookup layout.
     */
    private static List<String[]> spot_rows(int wid, int x, int y, int z) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        if(CoreProtect.use_mysql == 1){
            Connection connection = Config.connect(1);
            if(connection == null){
                return rows;
            }
            PreparedStatement statement = connection.prepareStatement("SELECT time, user, x, y, z, type, data, action, rolled_back, wid FROM " + CoreProtect.prefix + "blocks WHERE wid = ? AND x = ? AND z = ? AND y = ?");
            statement.setInt(1, wid);
            statement.setInt(2, x);
            statement.setInt(3, z);
            statement.setInt(4, y);
            block_rows(statement, rows);
        }
        else {
            for(String[] row : file_rows(cords_key(x, z, wid))){
                if(row[2].equals("" + x) && row[3].equals("" + y) && row[4].equals("" + z)){
                    rows.add(Arrays.copyOf(row, 10));
                }
            }
        }
        newest_first(rows);
        return rows;
    }

    /**
     * The age of a row in hours, cut to two decimals, as the lookup display shows it.
     */
    private static double hours_ago(String time){
        double timeago = (now() - Double.parseDouble(time)) / 60 / 60 * 100;
        return (long) timeago / 100.0;
    }

    private static String action_text(int action){
        if(action == 0){
            return "§c(-1)";
        }
        else if(action == 2){
            return "§7(+-)";
        }
        return "§a(+1)";
    }

    /**
     * One inspector line for a block row, in the style of the lookup lines.
     */
    private static String block_line(String[] row){
        String rbd = row[8].equals("1") ? "§m" : "";
        return action_text(Integer.parseInt(row[7])) + " §d" + rbd + "#" + row[5] + " | " + hours_ago(row[0]) + "/h ago by \"" + row[1] + "\".";
    }

    /**
     * Page page (7 lines a page) of lines under a header, joined by "\n", with the "/co l <page>"
     * hint when older lines follow.
     */
    private static String page_text(String title, int x, int y, int z, List<String> lines, int page){
        int start = (page - 1) * 7;
        int end = page * 7;
        StringBuilder text = new StringBuilder("§f---------- §dPage §f" + page + " §d- " + title + " §f(x" + x + "/y" + y + "/z" + z + ") ----------");
        if(start >= lines.size()){
            text.append("\n§d[CoreProtect] No results found for that page.");
        }
        for(int i = start; i < end && i < lines.size(); i++){
            text.append("\n" + lines.get(i));
        }
        if(lines.size() > end){
            text.append("\n----------");
            text.append("\n§d[CoreProtect] View older data by typing \"§f/co l <page>§d\".");
        }
        return text.toString();
    }

    /**
     * Inspector, left-click (lookup type 7): who placed blocks at this spot, newest first. type is
     * kept for the paging state only.
     */
    public static String who_placed(Block block, int type, int unused1, String viewer, int unused2, int page){
        return spot_page(block, type, viewer, page, true);
    }

    /**
     * Inspector, right-click and place (lookup types 2 and 3), doors and levers: the history of
     * this spot (removed, placed, used), newest first. type is kept for the paging state only.
     */
    public static String block_lookup(Block block, int type, int unused1, String viewer, int unused2, int page){
        return spot_page(block, type, viewer, page, false);
    }

    /**
     * The page of who_placed (placements only) or block_lookup (every row) for the block's spot.
     */
    private static String spot_page(Block block, int type, String viewer, int page, boolean placements){
        try{
            int x = block.getX();
            int y = block.getY();
            int z = block.getZ();
            int wid = get_world_id(block.getWorld().getName());
            CoreProtect.lookup_command.put(viewer, x + "." + y + "." + z + "." + wid + "." + type);
            List<String> lines = new ArrayList<String>();
            for(String[] row : spot_rows(wid, x, y, z)){
                if(!placements || row[7].equals("1")){
                    lines.add(block_line(row));
                }
            }
            if(lines.size() == 0){
                return placements ? "§d[CoreProtect] No placement data found at this location." : "§d[CoreProtect] No block data found at this location.";
            }
            return page_text(placements ? "Placements" : "Block History", x, y, z, lines, page);
        }
        catch(Exception e){
            System.err.println("Got an exception when checking block data!");
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Inspector, right-click on a container (lookup type 1): the items taken out (-1) and put in
     * (+1), one line per stack, newest first. type is kept for the paging state only.
     */
    public static String chest_transactions(Location loc, String viewer, int type, int page){
        try{
            int x = loc.getBlockX();
            int y = loc.getBlockY();
            int z = loc.getBlockZ();
            int wid = get_world_id(loc.getWorld().getName());
            CoreProtect.lookup_command.put(viewer, x + "." + y + "." + z + "." + wid + "." + type);
            List<String[]> records = new ArrayList<String[]>();
            if(CoreProtect.use_mysql == 1){
                Connection connection = Config.connect(1);
                if(connection != null){
                    PreparedStatement statement = connection.prepareStatement("SELECT time, user, x, y, z, type, data, action, rolled_back, item1, data1, amount1, item2, data2, amount2, item3, data3, amount3 FROM " + CoreProtect.prefix + "containers WHERE wid = ? AND x = ? AND z = ? AND y = ?");
                    statement.setInt(1, wid);
                    statement.setInt(2, x);
                    statement.setInt(3, z);
                    statement.setInt(4, y);
                    ResultSet rs = statement.executeQuery();
                    while(rs.next()){
                        String[] data = new String[18];
                        for(int i = 0; i < 18; i++){
                            data[i] = (i == 1) ? rs.getString(2) : "" + rs.getInt(i + 1);
                        }
                        records.add(data);
                    }
                    rs.close();
                    statement.close();
                }
            }
            else {
                for(String record : read_records(data_path("c", cords_key(x, z, wid)), container_width)){
                    String[] data = read_record(record);
                    if(data.length == 18 && data[0].length() > 0 && data[2].equals("" + x) && data[3].equals("" + y) && data[4].equals("" + z)){
                        records.add(data);
                    }
                }
            }
            newest_first(records);
            List<String> lines = new ArrayList<String>();
            for(String[] data : records){
                String rbd = data[8].equals("1") ? "§m" : "";
                for(int j = 9; j < 18; j += 3){
                    int item = Integer.parseInt(data[j]);
                    int amount = Integer.parseInt(data[j + 2]);
                    if(item > 0 && amount > 0){
                        String id = data[j + 1].equals("0") ? "" + item : item + ":" + data[j + 1];
                        lines.add(action_text(Integer.parseInt(data[7])) + " §d" + rbd + "#" + id + " x " + amount + " | " + hours_ago(data[0]) + "/h ago by \"" + data[1] + "\".");
                    }
                }
            }
            if(lines.size() == 0){
                return "§d[CoreProtect] No container transactions found at this location.";
            }
            return page_text("Container Transactions", x, y, z, lines, page);
        }
        catch(Exception e){
            System.err.println("Got an exception when looking up container transactions!");
            e.printStackTrace();
        }
        return "";
    }

}
