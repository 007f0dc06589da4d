// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit;

/**
 * Thrown when a radius is over the fixed maximum.
 */
public class MaxRadiusException extends Exception {
    private static final long serialVersionUID = 1L;

    public MaxRadiusException() {
        super();
    }
}
