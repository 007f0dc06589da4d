// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: one flat world "world", players, a main thread for console lines, sync tasks and events, and
 * the plug-ins of plugins/*.jar (plus the WorldEdit stand-in). Console verbs: see run(String).
 *
 * Run it in the server folder: java -cp coreprotect-stubs-1.0.jar:mysql.jar standin.StandInServer [--no-worldedit]
 * (verbs from stdin, one a line; it exits on `stop` or at the end of the input). Plug-ins resolve their
 * relative paths (plugins/...) against the working directory, so the server folder must be the working
 * directory, for start(...) as well. The version it reports is 1.4.7-R1.0, or the system property
 * standin.version when set.
 */
public class StandInServer implements Server {
    private final String version = System.getProperty("standin.version", "1.4.7-R1.0");
    private final StandInWorld world = new StandInWorld(this, "world");
    private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInConsole console = new StandInConsole(this);
    private final List<String> output = new ArrayList<String>();
    private int mark = 0;
    private boolean stopped = false;
    private PrintStream oldOut;
    private PrintStream oldErr;

    private StandInServer() {
    }

    /**
     * Prints to stdout, and keeps each whole line in output().
     */
    private class Tee extends OutputStream {
        private final PrintStream target;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Tee(PrintStream target) {
            this.target = target;
        }

        @Override
        public synchronized void write(int b) {
            target.write(b);
            if (b == '\n') {
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                synchronized (output) {
                    output.add(text);
                }
                line.reset();
                target.flush();
            }
            else {
                line.write(b);
            }
        }

        @Override
        public void flush() {
            target.flush();
        }
    }

    // ---- the Java API for tests ----

    /**
     * Starts a server in folder, which must be the working directory: registers the WorldEdit stand-in as
     * plug-in "WorldEdit" when worldedit is true, then loads and enables plugins/*.jar. Returns when they are
     * enabled and the sync tasks their onEnable scheduled have run.
     */
    public static StandInServer start(File folder, final boolean worldedit) throws IOException {
        final File dir = folder.getCanonicalFile();
        if (!dir.equals(new File("").getCanonicalFile())) {
            throw new IllegalArgumentException("The server folder must be the working directory: " + dir);
        }
        final StandInServer server = new StandInServer();
        server.oldOut = System.out;
        server.oldErr = System.err;
        System.setOut(new PrintStream(server.new Tee(server.oldOut), true, "UTF-8"));
        System.setErr(new PrintStream(server.new Tee(server.oldErr), true, "UTF-8"));
        server.scheduler.start();
        server.scheduler.runJob(new Runnable() {
            public void run() {
                if (worldedit) {
                    server.addWorldEdit();
                }
                server.pluginManager.loadPlugins(dir);
            }
        });
        return server;
    }

    /**
     * Runs one console line on the main thread; returns when it and the sync tasks it caused have run.
     */
    public void run(final String line) {
        synchronized (output) {
            mark = output.size();
        }
        scheduler.runJob(new Runnable() {
            public void run() {
                verb(line.trim());
            }
        });
        if (line.trim().equals("stop")) {
            finish();
        }
    }

    /**
     * Every line printed (stdout and stderr) since start.
     */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<String>(output);
        }
    }

    /**
     * Waits until a line printed since the start of the last run(...) contains text; returns that line, or
     * throws AssertionError after millis.
     */
    public String waitFor(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            synchronized (output) {
                for (int i = mark; i < output.size(); i++) {
                    if (output.get(i).contains(text)) {
                        return output.get(i);
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                List<String> all = output();
                throw new AssertionError("No line with \"" + text + "\" within " + millis + " ms; printed since the last run: "
                        + all.subList(Math.min(mark, all.size()), all.size()));
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new AssertionError("interrupted");
            }
        }
    }

    /**
     * Disables the plug-ins and ends the main thread (same as the verb stop).
     */
    public void stop() {
        if (!stopped) {
            run("stop");
        }
    }

    private synchronized void finish() {
        if (stopped) {
            return;
        }
        stopped = true;
        scheduler.join();
        System.out.flush();
        System.err.flush();
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    public static void main(String[] args) throws IOException {
        boolean worldedit = !Arrays.asList(args).contains("--no-worldedit");
        StandInServer server = start(new File(""), worldedit);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            if (line.trim().length() > 0) {
                server.run(line);
            }
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Creates the WorldEdit stand-in (by name, so this compiles without it) and enables it as plug-in
     * "WorldEdit" with the commands in WorldEditPlugin.COMMANDS.
     */
    private void addWorldEdit() {
        String main = "com.sk89q.worldedit.bukkit.WorldEditPlugin";
        try {
            Class<?> c = Class.forName(main);
            String[] commands = (String[]) c.getField("COMMANDS").get(null);
            JavaPlugin plugin = (JavaPlugin) c.getDeclaredConstructor().newInstance();
            pluginManager.add(plugin, new PluginDescriptionFile("WorldEdit", "5.4", main, Arrays.asList(commands)));
        }
        catch (Exception e) {
            System.err.println("Could not load the WorldEdit stand-in");
            e.printStackTrace();
        }
    }

    void print(String message) {
        System.out.println(message);
    }

    Collection<StandInPlayer> players() {
        synchronized (players) {
            return new ArrayList<StandInPlayer>(players.values());
        }
    }

    // ---- Server ----

    public String getBukkitVersion() {
        return version;
    }

    /**
     * Always 25565 in this stub, whereas the real server reports the port set in its
     * configuration.
     */
    public int getPort() {
        return 25565;
    }

    /**
     * The player with this name, else the one whose name starts with it (shortest), ignoring case.
     */
    public Player getPlayer(String name) {
        Player found = null;
        for (Player player : players()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase().startsWith(name.toLowerCase()) && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    /**
     * The player with exactly this name (ignoring case) alone, else every player whose name contains it.
     */
    public List<Player> matchPlayer(String name) {
        List<Player> matched = new ArrayList<Player>();
        for (Player player : players()) {
            if (player.getName().equalsIgnoreCase(name)) {
                matched.clear();
                matched.add(player);
                break;
            }
            if (player.getName().toLowerCase().contains(name.toLowerCase())) {
                matched.add(player);
            }
        }
        return matched;
    }

    /**
     * This stub has exactly one world, so the list always holds just it, and getWorld gives null
     * for any other name.
     */
    public List<World> getWorlds() {
        List<World> worlds = new ArrayList<World>();
        worlds.add(world);
        return worlds;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // ---- commands ----

    /**
     * Runs a command line (without its slash) for the sender: the first word names a plug-in's command.
     */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] split = commandLine.split(" ");
        String label = split[0];
        StandInCommand command = pluginManager.findCommand(label);
        if (command == null || !command.owner.isEnabled()) {
            sender.sendMessage("Unknown command.");
            return;
        }
        String[] args = Arrays.copyOfRange(split, 1, split.length);
        try {
            if (!command.owner.onCommand(sender, command, label, args)) {
                // When onCommand returns false, this stub replies only with a slash and the
                // command's name; the real server sends the usage text from the plug-in
                // description, with its placeholder replaced by the label.
                sender.sendMessage("/" + command.getName());
            }
        }
        catch (Throwable e) {
            System.err.println("Unhandled exception executing command '" + label + "' in plugin " + command.owner.getName());
            e.printStackTrace();
        }
    }

    // ---- console verbs ----

    private StandInPlayer player(String name) {
        synchronized (players) {
            StandInPlayer player = players.get(name.toLowerCase());
            if (player == null) {
                throw new IllegalArgumentException("No player " + name + " (join first).");
            }
            return player;
        }
    }

    private static int[] id(String text) {
        String[] parts = text.split(":");
        return new int[] { Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0 };
    }

    private Block block(String[] w, int i) {
        return world.getBlockAt(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    private static void set(Block block, int type, int data) {
        block.setTypeIdAndData(type, (byte) data, true);
    }

    /**
     * Runs a console verb (README); a line that is no verb runs as a console command.
     */
    private void verb(String line) {
        if (line.length() == 0) {
            return;
        }
        String[] w = line.split("\\s+");
        try {
            String verb = w[0];
            if (verb.equals("join")) {
                join(w[1], w.length > 2 && w[2].equals("op"));
            }
            else if (verb.equals("perm")) {
                player(w[1]).permissions.add(w[2]);
            }
            else if (verb.equals("tp")) {
                player(w[1]).location = block(w, 2).getLocation();
            }
            else if (verb.equals("look")) {
                player(w[1]).target = block(w, 2);
            }
            else if (verb.equals("hold")) {
                int[] item = id(w[2]);
                player(w[1]).hand = item[0] == 0 ? null : new ItemStack(item[0], 1, (short) item[1]);
            }
            else if (verb.equals("as")) {
                as(player(w[1]), line.replaceFirst("^as\\s+\\S+\\s+", ""));
            }
            else if (verb.equals("break")) {
                breakBlock(player(w[1]), block(w, 2));
            }
            else if (verb.equals("place")) {
                place(player(w[1]), block(w, 2), id(w[5]));
            }
            else if (verb.equals("click")) {
                click(player(w[1]), w[2].equals("right"), block(w, 3), w.length > 6 ? BlockFace.valueOf(w[6].toUpperCase()) : BlockFace.UP);
            }
            else if (verb.equals("sign")) {
                String text = line.replaceFirst("^\\s*sign\\s+\\S+\\s+\\S+\\s+\\S+\\s+\\S+\\s?", "");
                sign(player(w[1]), block(w, 2), text);
            }
            else if (verb.equals("open")) {
                open(player(w[1]), block(w, 2));
            }
            else if (verb.equals("put")) {
                int[] item = id(w[3]);
                openInventory(player(w[1])).setItem(Integer.parseInt(w[2]), new ItemStack(item[0], Integer.parseInt(w[4]), (short) item[1]));
            }
            else if (verb.equals("take")) {
                openInventory(player(w[1])).setItem(Integer.parseInt(w[2]), null);
            }
            else if (verb.equals("close")) {
                close(player(w[1]));
            }
            else if (verb.equals("bucket")) {
                bucket(player(w[1]), w[2].equals("empty"), block(w, 3), w[6].equals("lava"));
            }
            else if (verb.equals("set")) {
                int[] item = id(w[4]);
                set(block(w, 1), item[0], item[1]);
            }
            else if (verb.equals("block")) {
                Block block = block(w, 1);
                print(block.getTypeId() + ":" + block.getData());
            }
            else if (verb.equals("explode")) {
                explode(w[1], block(w, 2), Integer.parseInt(w[5]));
            }
            else if (verb.equals("burn")) {
                Block block = block(w, 1);
                BlockBurnEvent event = new BlockBurnEvent(block);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    set(block, 0, 0);
                }
            }
            else if (verb.equals("ignite")) {
                ignite(w[1], block(w, 2));
            }
            else if (verb.equals("decay")) {
                Block block = block(w, 1);
                LeavesDecayEvent event = new LeavesDecayEvent(block);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    set(block, 0, 0);
                }
            }
            else if (verb.equals("flow")) {
                flow(block(w, 1), block(w, 4));
            }
            else if (verb.equals("piston")) {
                piston(block(w, 1), w[4].equals("extend"), BlockFace.valueOf(w[5].toUpperCase()));
            }
            else if (verb.equals("grow")) {
                grow(w[1].equals("mushroom"), block(w, 2));
            }
            else if (verb.equals("spread")) {
                Block source = block(w, 1);
                Block target = block(w, 4);
                BlockState state = target.getState();
                state.setTypeId(source.getTypeId());
                state.setRawData(source.getData());
                BlockSpreadEvent event = new BlockSpreadEvent(target, source, state);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    state.update(true);
                }
            }
            else if (verb.equals("portal")) {
                portal(block(w, 1));
            }
            else if (verb.equals("enderman")) {
                Block block = block(w, 2);
                int[] to = w[1].equals("take") ? new int[] { 0, 0 } : id(w[5]);
                EntityChangeBlockEvent event = new EntityChangeBlockEvent(new StandInEntity.EndermanEntity(block.getLocation()), block, Material.getMaterial(to[0]));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    set(block, to[0], to[1]);
                }
            }
            else if (verb.equals("stop")) {
                pluginManager.disablePlugins();
                scheduler.shutdown();
            }
            else {
                dispatch(console, line);
            }
        }
        catch (NumberFormatException e) {
            print("Bad line: " + line);
        }
        catch (IllegalArgumentException e) {
            print(e.getMessage() == null ? "Bad line: " + line : e.getMessage());
        }
        catch (ArrayIndexOutOfBoundsException e) {
            print("Bad line: " + line);
        }
    }

    private void join(String name, boolean op) {
        synchronized (players) {
            StandInPlayer player = players.get(name.toLowerCase());
            if (player == null) {
                player = new StandInPlayer(this, name, new Location(world, 0, 5, 0));
                players.put(name.toLowerCase(), player);
            }
            player.op = op;
        }
        print(name + " joined the game.");
    }

    /**
     * PlayerCommandPreprocessEvent, then (not cancelled) the command without its first slash.
     */
    private void as(StandInPlayer player, String message) {
        if (!message.startsWith("/")) {
            print("Use: as <player> /<command line>");
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatch(player, event.getMessage().substring(1));
        }
    }

    /**
     * BlockBreakEvent, then (not cancelled) the block becomes air.
     */
    private void breakBlock(StandInPlayer player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            set(block, 0, 0);
        }
    }

    /**
     * Sets the block, then BlockPlaceEvent; when cancelled the replaced state is put back, else sand, gravel
     * and anvils over air fall.
     */
    private void place(StandInPlayer player, Block block, int[] id) {
        BlockState replaced = block.getState();
        set(block, id[0], id[1]);
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), new ItemStack(id[0], 1, (short) id[1]), player, true);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            replaced.update(true);
        }
        else if ((id[0] == 12 || id[0] == 13 || id[0] == 145) && block.getRelative(BlockFace.DOWN).getTypeId() == 0) {
            // Sand, gravel and anvils over air fall and land on the first block below.
            Block landing = block;
            // The block moves to its landing spot at once, inside this call. On the real server,
            // sand, gravel and anvils fall later as a falling-block entity.
            while (landing.getY() > 0 && landing.getRelative(BlockFace.DOWN).getTypeId() == 0) {
                landing = landing.getRelative(BlockFace.DOWN);
            }
            set(block, 0, 0);
            set(landing, id[0], id[1]);
        }
    }

    /**
     * Makes the block the player's target, PlayerInteractEvent, then (right-click, not cancelled) opens or
     * closes a wooden door, trapdoor or fence gate, or flips a lever.
     */
    private void click(StandInPlayer player, boolean right, Block block, BlockFace face) {
        player.target = block;
        ItemStack item = player.hand;
        PlayerInteractEvent event = new PlayerInteractEvent(player, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, item, block, face);
        pluginManager.callEvent(event);
        if (!right || event.isCancelled()) {
            return;
        }
        int type = block.getTypeId();
        if (type == 64 && (block.getData() & 8) != 0) {
            block = block.getRelative(BlockFace.DOWN);
        }
        if (type == 64 || type == 96 || type == 107) {
            block.setData((byte) (block.getData() ^ 4));
        }
        else if (type == 69) {
            block.setData((byte) (block.getData() ^ 8));
        }
    }

    /**
     * SignChangeEvent with the lines l1|l2|l3|l4 (each cut to 15 characters), then the sign gets the event's lines.
     */
    private void sign(StandInPlayer player, Block block, String text) {
        if (!StandInWorld.isSign(block.getTypeId())) {
            print("No sign at " + block.getX() + " " + block.getY() + " " + block.getZ() + ".");
            return;
        }
        String[] given = text.split("\\|", -1);
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            lines[i] = i < given.length ? given[i] : "";
            if (lines[i].length() > 15) {
                lines[i] = lines[i].substring(0, 15);
            }
        }
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            Sign sign = (Sign) block.getState();
            for (int i = 0; i < 4; i++) {
                sign.setLine(i, event.getLine(i));
            }
            sign.update();
        }
    }

    private void open(StandInPlayer player, Block block) {
        StandInInventory inventory = world.inventory(block.getX(), block.getY(), block.getZ());
        if (inventory == null) {
            print("No container at " + block.getX() + " " + block.getY() + " " + block.getZ() + ".");
            return;
        }
        InventoryOpenEvent event = new InventoryOpenEvent(player, inventory);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.openInventory = inventory;
        }
    }

    private StandInInventory openInventory(StandInPlayer player) {
        if (player.openInventory == null) {
            throw new IllegalArgumentException(player.getName() + " has no open inventory.");
        }
        return player.openInventory;
    }

    private void close(StandInPlayer player) {
        InventoryCloseEvent event = new InventoryCloseEvent(player, openInventory(player));
        pluginManager.callEvent(event);
        player.openInventory = null;
    }

    /**
     * empty: PlayerBucketEmptyEvent clicking the block below x y z on its UP face, then the liquid (8 or 10)
     * is at x y z. fill: PlayerBucketFillEvent clicking the liquid at x y z, then it becomes air.
     */
    private void bucket(StandInPlayer player, boolean empty, Block block, boolean lava) {
        Material filled = lava ? Material.LAVA_BUCKET : Material.WATER_BUCKET;
        if (empty) {
            PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(player, block.getRelative(BlockFace.DOWN), BlockFace.UP, filled, new ItemStack(Material.BUCKET));
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                set(block, lava ? 10 : 8, 0);
                player.hand = event.getItemStack();
            }
        }
        else {
            PlayerBucketFillEvent event = new PlayerBucketFillEvent(player, block, BlockFace.UP, Material.BUCKET, new ItemStack(filled));
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                set(block, 0, 0);
                player.hand = event.getItemStack();
            }
        }
    }

    /**
     * EntityExplodeEvent with the blocks within radius (not air, not bedrock); those left in blockList() go.
     */
    private void explode(String what, Block center, int radius) {
        Location location = center.getLocation();
        Entity entity = what.equals("creeper") ? new StandInEntity.CreeperEntity(location) : new StandInEntity.Tnt(location);
        List<Block> blocks = new ArrayList<Block>();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = center.getRelative(x, y, z);
                    if (x * x + y * y + z * z <= radius * radius && block.getTypeId() != 0 && block.getTypeId() != 7) {
                        blocks.add(block);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(entity, location, blocks, 1.0F / Math.max(radius, 1));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            for (Block block : event.blockList()) {
                set(block, 0, 0);
            }
        }
    }

    /**
     * BlockIgniteEvent: FLINT_AND_STEEL with the player when who names a joined player, else the named cause;
     * then fire (51) at the block.
     */
    private void ignite(String who, Block block) {
        StandInPlayer player;
        synchronized (players) {
            player = players.get(who.toLowerCase());
        }
        IgniteCause cause = player != null ? IgniteCause.FLINT_AND_STEEL : IgniteCause.valueOf(who.toUpperCase());
        BlockIgniteEvent event = new BlockIgniteEvent(block, cause, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            set(block, 51, 0);
        }
    }

    /**
     * BlockFromToEvent, then the liquid flows: flowing water (8) one level further (data + 1), lava (10) two;
     * data 8 (falling) when it flows down.
     */
    private void flow(Block from, Block to) {
        int type = from.getTypeId();
        if (type < 8 || type > 11) {
            print("No liquid at " + from.getX() + " " + from.getY() + " " + from.getZ() + ".");
            return;
        }
        int flowing = type <= 9 ? 8 : 10;
        int level = (from.getData() & 8) != 0 ? 0 : from.getData() & 7;
        int data = to.getY() < from.getY() ? 8 : Math.min(level + (flowing == 8 ? 1 : 2), 7);
        BlockFromToEvent event = new BlockFromToEvent(from, to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            set(to, flowing, data);
        }
    }

    private static int faceData(BlockFace face) {
        switch (face) {
        case DOWN: return 0;
        case UP: return 1;
        case NORTH: return 2;
        case SOUTH: return 3;
        case WEST: return 4;
        case EAST: return 5;
        default: throw new IllegalArgumentException("A piston faces up, down, north, south, west or east.");
        }
    }

    /**
     * extend: BlockPistonExtendEvent with the row of blocks in front (at most 12), then they move one step and
     * the piston head (34) takes the first spot. retract: BlockPistonRetractEvent, then the head goes and a
     * sticky piston (29) pulls the block two steps away into its place.
     */
    private void piston(Block piston, boolean extend, BlockFace face) {
        boolean sticky = piston.getTypeId() == 29;
        if (!sticky && piston.getTypeId() != 33) {
            print("No piston at " + piston.getX() + " " + piston.getY() + " " + piston.getZ() + ".");
            return;
        }
        int facing = faceData(face);
        if (extend) {
            int length = 0;
            while (piston.getRelative(face, length + 1).getTypeId() != 0) {
                length++;
                if (length > 12) {
                    print("The piston cannot push that far.");
                    return;
                }
            }
            BlockPistonExtendEvent event = new BlockPistonExtendEvent(piston, length, face);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            for (int i = length; i >= 1; i--) {
                Block from = piston.getRelative(face, i);
                set(piston.getRelative(face, i + 1), from.getTypeId(), from.getData());
            }
            set(piston.getRelative(face, 1), 34, facing | (sticky ? 8 : 0));
            set(piston, piston.getTypeId(), facing | 8);
        }
        else {
            BlockPistonRetractEvent event = new BlockPistonRetractEvent(piston, face);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            Block head = piston.getRelative(face, 1);
            Block pulled = piston.getRelative(face, 2);
            set(head, 0, 0);
            if (sticky && pulled.getTypeId() != 0 && pulled.getTypeId() != 7 && pulled.getTypeId() != 49) {
                set(head, pulled.getTypeId(), pulled.getData());
                set(pulled, 0, 0);
            }
            set(piston, piston.getTypeId(), facing);
        }
    }

    private static BlockState grown(Block block, int type, int data) {
        BlockState state = block.getState();
        state.setTypeId(type);
        state.setRawData((byte) data);
        return state;
    }

    /**
     * StructureGrowEvent with the new states of a small tree (log trunk 4 high, leaves around its top) or a
     * huge red mushroom (stem 3 high, 3x3 cap) on x y z, only where there is air (and the sapling spot); then
     * they are placed.
     */
    private void grow(boolean mushroom, Block base) {
        List<BlockState> states = new ArrayList<BlockState>();
        if (mushroom) {
            for (int y = 0; y < 3; y++) {
                states.add(grown(base.getRelative(0, y, 0), 100, 10));
            }
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (base.getRelative(x, 3, z).getTypeId() == 0) {
                        states.add(grown(base.getRelative(x, 3, z), 100, 14));
                    }
                }
            }
        }
        else {
            for (int y = 0; y < 4; y++) {
                states.add(grown(base.getRelative(0, y, 0), 17, 0));
            }
            for (int y = 2; y <= 4; y++) {
                int r = y == 4 ? 1 : 2;
                for (int x = -r; x <= r; x++) {
                    for (int z = -r; z <= r; z++) {
                        Block block = base.getRelative(x, y, z);
                        if ((x != 0 || z != 0 || y == 4) && block.getTypeId() == 0) {
                            states.add(grown(block, 18, 0));
                        }
                    }
                }
            }
        }
        StructureGrowEvent event = new StructureGrowEvent(base.getLocation(), mushroom ? TreeType.RED_MUSHROOM : TreeType.TREE, false, null, states);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            for (BlockState state : event.getBlocks()) {
                state.update(true);
            }
        }
    }

    /**
     * PortalCreateEvent with the six inner blocks of an obsidian frame (2 wide, 3 high) whose lower inner
     * corner is x y z (along x, else along z); then they become portal (90).
     */
    private void portal(Block corner) {
        BlockFace[] axes = { BlockFace.EAST, BlockFace.SOUTH };
        for (BlockFace axis : axes) {
            List<Block> inner = new ArrayList<Block>();
            boolean framed = true;
            for (int i = -1; i <= 2; i++) {
                for (int y = -1; y <= 3; y++) {
                    Block block = corner.getRelative(axis.getModX() * i, y, axis.getModZ() * i);
                    boolean side = i == -1 || i == 2;
                    boolean end = y == -1 || y == 3;
                    if (side && end) {
                        continue;
                    }
                    if (side || end) {
                        framed = framed && block.getTypeId() == 49;
                    }
                    else {
                        framed = framed && block.getTypeId() == 0;
                        inner.add(block);
                    }
                }
            }
            if (framed) {
                PortalCreateEvent event = new PortalCreateEvent(inner, world);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    for (Block block : inner) {
                        set(block, 90, 0);
                    }
                }
                return;
            }
        }
        print("No portal frame at " + corner.getX() + " " + corner.getY() + " " + corner.getZ() + ".");
    }
}
