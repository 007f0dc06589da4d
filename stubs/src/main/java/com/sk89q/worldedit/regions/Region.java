// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.Vector;

/**
 * A selection: iterating it gives every block position inside it.
 */
public interface Region extends Iterable<BlockVector> {
    /**
     * The lowest x, y and z corner.
     */
    public Vector getMinimumPoint();

    /**
     * Size along x.
     */
    public int getWidth();

    /**
     * Size along z.
     */
    public int getLength();

    /**
     * Size along y.
     */
    public int getHeight();
}
