// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit;

/**
 * A player as WorldEdit sees it.
 */
public abstract class LocalPlayer {
    /**
     * Type id of the item in hand (0 when the hand is empty).
     */
    public abstract int getItemInHand();

    /**
     * True for an op, or with the node or worldedit.*.
     */
    public abstract boolean hasPermission(String node);

    /**
     * True when the item in hand is a pickaxe (wood, stone, iron, gold or diamond).
     */
    public boolean isHoldingPickAxe() {
        int id = getItemInHand();
        return id == 270 || id == 274 || id == 257 || id == 285 || id == 278;
    }
}
