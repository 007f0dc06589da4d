// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit;

/**
 * A point in a world, in block coordinates.
 */
public class Vector {
    protected final int x;
    protected final int y;
    protected final int z;

    public Vector(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockY() {
        return y;
    }

    public int getBlockZ() {
        return z;
    }
}
