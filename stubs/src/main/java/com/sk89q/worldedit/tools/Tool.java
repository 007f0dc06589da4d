// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.tools;

import com.sk89q.worldedit.LocalPlayer;

/**
 * Something bound to an item or to the pickaxe.
 */
public interface Tool {
    /**
     * True when the player has this tool's permission.
     */
    public boolean canUse(LocalPlayer player);
}
