// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * The one flat world: bedrock at y 0, dirt at y 1-3, grass at y 4, air above. Only changed blocks are stored
 * (type and data per position), with the text of signs and the inventories of containers.
 */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<String, int[]> blocks = new ConcurrentHashMap<String, int[]>();
    private final Map<String, String[]> signs = new ConcurrentHashMap<String, String[]>();
    private final Map<String, StandInInventory> inventories = new ConcurrentHashMap<String, StandInInventory>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    /**
     * Slots of the container type: chest 27, dispenser 9, furnace 3, brewing stand 4; 0 for other types.
     */
    static int containerSize(int type) {
        if (type == 54) {
            return 27;
        }
        if (type == 23) {
            return 9;
        }
        if (type == 61 || type == 62) {
            return 3;
        }
        if (type == 117) {
            return 4;
        }
        return 0;
    }

    static boolean isSign(int type) {
        return type == 63 || type == 68;
    }

    /**
     * {type, data} of the block at x y z.
     */
    int[] get(int x, int y, int z) {
        if (y < 0 || y > 255) {
            return new int[] { 0, 0 };
        }
        int[] stored = blocks.get(key(x, y, z));
        if (stored != null) {
            return new int[] { stored[0], stored[1] };
        }
        if (y == 0) {
            return new int[] { 7, 0 };
        }
        if (y < 4) {
            return new int[] { 3, 0 };
        }
        if (y == 4) {
            return new int[] { 2, 0 };
        }
        return new int[] { 0, 0 };
    }

    /**
     * Sets the block; a sign loses its text and a container its items when the new type is no longer one.
     */
    synchronized void set(int x, int y, int z, int type, int data) {
        if (y < 0 || y > 255) {
            return;
        }
        String key = key(x, y, z);
        blocks.put(key, new int[] { type, data & 0xF });
        if (!isSign(type)) {
            signs.remove(key);
        }
        StandInInventory inventory = inventories.get(key);
        if (inventory != null && inventory.getSize() != containerSize(type)) {
            inventories.remove(key);
        }
    }

    /**
     * The four lines of the sign at x y z (the stored array, created blank on first use).
     */
    synchronized String[] signLines(int x, int y, int z) {
        String key = key(x, y, z);
        String[] lines = signs.get(key);
        if (lines == null) {
            lines = new String[] { "", "", "", "" };
            signs.put(key, lines);
        }
        return lines;
    }

    /**
     * The inventory of the container at x y z, created empty on first use; null when it is no container.
     */
    synchronized StandInInventory inventory(int x, int y, int z) {
        int size = containerSize(get(x, y, z)[0]);
        if (size == 0) {
            return null;
        }
        String key = key(x, y, z);
        StandInInventory inventory = inventories.get(key);
        if (inventory == null) {
            inventory = new StandInInventory(this, x, y, z, size);
            inventories.put(key, inventory);
        }
        return inventory;
    }

    StandInServer getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Chunk getChunkAt(int x, int z) {
        return new StandInChunk(this, x, z);
    }

    public Chunk getChunkAt(Block block) {
        return getChunkAt(block.getX() >> 4, block.getZ() >> 4);
    }

    /**
     * Every chunk is loaded.
     */
    public boolean isChunkLoaded(Chunk chunk) {
        return true;
    }

    public void loadChunk(Chunk chunk) {
    }

}
