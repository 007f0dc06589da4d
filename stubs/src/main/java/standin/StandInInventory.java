// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import org.bukkit.block.BlockState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The slots of a container block; an empty slot holds null.
 */
class StandInInventory implements Inventory {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;
    private final ItemStack[] items;

    StandInInventory(StandInWorld world, int x, int y, int z, int size) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.items = new ItemStack[size];
    }

    public int getSize() {
        return items.length;
    }

    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    public synchronized ItemStack[] getContents() {
        return items.clone();
    }

    public synchronized void setContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) {
            items[i] = i < contents.length ? contents[i] : null;
        }
    }

    public synchronized void clear() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
    }

    /**
     * A fresh state of the container block (a Chest, Furnace...), or null when the block is gone.
     */
    public InventoryHolder getHolder() {
        BlockState state = world.getBlockAt(x, y, z).getState();
        if (state instanceof InventoryHolder) {
            return (InventoryHolder) state;
        }
        return null;
    }
}
