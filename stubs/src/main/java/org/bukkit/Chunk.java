// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit;

/**
 * A 16x16 column of blocks.
 */
public interface Chunk {
    public int getX();

    public int getZ();

    public World getWorld();

    public boolean isLoaded();
}
