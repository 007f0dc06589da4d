// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A copied box of blocks: type, data, sign text and container items. The offset goes from the
 * player (at copy time) to the box's lowest corner, so a paste lands at the player + offset.
 */
public class CuboidClipboard {
    private final int width;
    private final int height;
    private final int length;
    private final Vector offset;
    private final int[] types;
    private final int[] datas;
    private final String[][] lines;
    private final ItemStack[][] contents;

    /**
     * size: x = width, y = height, z = length.
     */
    public CuboidClipboard(Vector size, Vector offset) {
        this.width = size.getBlockX();
        this.height = size.getBlockY();
        this.length = size.getBlockZ();
        this.offset = offset;
        int n = width * height * length;
        types = new int[n];
        datas = new int[n];
        lines = new String[n][];
        contents = new ItemStack[n][];
    }

    public Vector getOffset() {
        return offset;
    }

    /**
     * Size along x.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Size along z.
     */
    public int getLength() {
        return length;
    }

    /**
     * Size along y.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Reads the box whose lowest corner is min.
     */
    public void copy(World world, Vector min) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                for (int y = 0; y < height; y++) {
                    int i = index(x, y, z);
                    Block block = world.getBlockAt(min.getBlockX() + x, min.getBlockY() + y, min.getBlockZ() + z);
                    types[i] = block.getTypeId();
                    datas[i] = block.getData();
                    BlockState state = block.getState();
                    if (state instanceof Sign) {
                        lines[i] = ((Sign) state).getLines().clone();
                    }
                    if (state instanceof InventoryHolder) {
                        contents[i] = copy_items(((InventoryHolder) state).getInventory().getContents());
                    }
                }
            }
        }
    }

    /**
     * Writes the box with its lowest corner at pos (air too); returns the number of blocks changed.
     */
    public int paste(WorldEdit worldEdit, World world, Vector pos) {
        int count = 0;
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                for (int y = 0; y < height; y++) {
                    int i = index(x, y, z);
                    int by = pos.getBlockY() + y;
                    if (by < 0 || by > 255) {
                        continue;
                    }
                    Block block = world.getBlockAt(pos.getBlockX() + x, by, pos.getBlockZ() + z);
                    count += worldEdit.setBlock(block, types[i], datas[i]);
                    if (lines[i] != null) {
                        BlockState state = block.getState();
                        if (state instanceof Sign) {
                            Sign sign = (Sign) state;
                            for (int l = 0; l < 4; l++) {
                                sign.setLine(l, lines[i][l]);
                            }
                            sign.update();
                        }
                    }
                    if (contents[i] != null) {
                        BlockState state = block.getState();
                        if (state instanceof InventoryHolder) {
                            ((InventoryHolder) state).getInventory().setContents(copy_items(contents[i]));
                        }
                    }
                }
            }
        }
        return count;
    }

    private int index(int x, int y, int z) {
        return (x * length + z) * height + y;
    }

    private static ItemStack[] copy_items(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                copy[i] = items[i].clone();
            }
        }
        return copy;
    }
}
