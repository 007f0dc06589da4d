// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.material.MaterialData;

/**
 * A snapshot of a block: changing it does not change the world until update() is called.
 */
public interface BlockState {
    public Block getBlock();

    public MaterialData getData();

    public Material getType();

    public int getTypeId();

    public World getWorld();

    public int getX();

    public int getY();

    public int getZ();

    public Location getLocation();

    public Chunk getChunk();

    public void setData(MaterialData data);

    public boolean setTypeId(int type);

    /**
     * Writes the snapshot back when the block still has the snapshot's type.
     */
    public boolean update();

    /**
     * With force, writes the snapshot back whatever the block's type is now.
     */
    public boolean update(boolean force);

    public void setRawData(byte data);
}
