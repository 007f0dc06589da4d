// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit;

/**
 * Thrown when a selection is used before both corners are set in the same world.
 */
public class IncompleteRegionException extends Exception {
    private static final long serialVersionUID = 1L;

    public IncompleteRegionException() {
        super();
    }
}
