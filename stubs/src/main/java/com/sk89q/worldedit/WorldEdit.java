// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit;

import java.util.Iterator;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.InventoryHolder;

import com.sk89q.worldedit.regions.Region;

/**
 * WorldEdit's core: the radius limit and the block edits the commands and tools make.
 */
public class WorldEdit {
    /**
     * The largest radius a command or brush may use.
     */
    public static final int MAX_RADIUS = 10;

    public void checkMaxRadius(int radius) throws MaxRadiusException {
        if (radius > MAX_RADIUS) {
            throw new MaxRadiusException();
        }
    }

    /**
     * Sets one block without physics; a container is emptied first, so nothing drops. Returns 1
     * when the block changed, else 0.
     */
    public int setBlock(Block block, int type, int data) {
        if (block.getTypeId() == type && block.getData() == (byte) data) {
            return 0;
        }
        BlockState state = block.getState();
        if (state instanceof InventoryHolder) {
            ((InventoryHolder) state).getInventory().clear();
        }
        block.setTypeIdAndData(type, (byte) data, false);
        return 1;
    }

    /**
     * Sets every block of the region; returns the number changed.
     */
    public int setBlocks(World world, Region region, int type, int data) {
        int count = 0;
        Iterator<BlockVector> it = region.iterator();
        while (it.hasNext()) {
            BlockVector v = it.next();
            if (v.getBlockY() < 0 || v.getBlockY() > 255) {
                continue;
            }
            count += setBlock(world.getBlockAt(v.getBlockX(), v.getBlockY(), v.getBlockZ()), type, data);
        }
        return count;
    }

    /**
     * Fills the blocks whose distance from the centre block is at most radius + 0.5; returns the
     * number changed.
     */
    public int makeSphere(World world, int cx, int cy, int cz, int radius, int type, int data) {
        int count = 0;
        double max = (radius + 0.5) * (radius + 0.5);
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -radius; y <= radius; y++) {
                    if (x * x + y * y + z * z > max || cy + y < 0 || cy + y > 255) {
                        continue;
                    }
                    count += setBlock(world.getBlockAt(cx + x, cy + y, cz + z), type, data);
                }
            }
        }
        return count;
    }
}
