// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit;

import org.bukkit.World;

/**
 * The world a selection was made in (wraps the server's World).
 */
public class LocalWorld {
    private final World world;

    public LocalWorld(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
