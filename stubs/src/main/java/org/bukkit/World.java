// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * A world of blocks.
 */
public interface World {
    public String getName();

    public Block getBlockAt(int x, int y, int z);

    public Block getBlockAt(Location location);

    public Chunk getChunkAt(int x, int z);

    public Chunk getChunkAt(Block block);

    public boolean isChunkLoaded(Chunk chunk);

    public void loadChunk(Chunk chunk);

}
