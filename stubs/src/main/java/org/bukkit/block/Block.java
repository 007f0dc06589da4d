// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * The block at one position of a world (a live view: it reads the world when asked).
 */
public interface Block {
    public byte getData();

    public Block getRelative(int modX, int modY, int modZ);

    public Block getRelative(BlockFace face);

    public Block getRelative(BlockFace face, int distance);

    public Material getType();

    public int getTypeId();

    public World getWorld();

    public int getX();

    public int getY();

    public int getZ();

    public Location getLocation();

    public Chunk getChunk();

    public void setData(byte data);

    public void setData(byte data, boolean applyPhysics);

    public boolean setTypeId(int type);

    public boolean setTypeId(int type, boolean applyPhysics);

    public boolean setTypeIdAndData(int type, byte data, boolean applyPhysics);

    /**
     * The face of this block that touches the given block, or null when they do not touch.
     */
    public BlockFace getFace(Block block);

    /**
     * A snapshot of the block (a Sign, Chest, Furnace, Dispenser or BrewingStand for those types).
     */
    public BlockState getState();
}
