// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.tools;

import com.sk89q.worldedit.LocalPlayer;

/**
 * A brush bound to an item: a right-click with it fills a sphere of the brush's block around the
 * block looked at (within the range).
 */
public class BrushTool implements Tool {
    private final int range;
    private double size = 1;
    private int type = 1;
    private int data = 0;

    public BrushTool(int range) {
        this.range = range;
    }

    public boolean canUse(LocalPlayer player) {
        return player.hasPermission("worldedit.brush.sphere");
    }

    /**
     * Sets the sphere's block and radius.
     */
    public void setSphere(int type, int data, double size) {
        this.type = type;
        this.data = data;
        this.size = size;
    }

    /**
     * The sphere's radius.
     */
    public double getSize() {
        return size;
    }

    /**
     * How far the target block may be, in blocks.
     */
    public int getRange() {
        return range;
    }

    public int getType() {
        return type;
    }

    public int getData() {
        return data;
    }
}
