// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.tools;

import com.sk89q.worldedit.LocalPlayer;

/**
 * The super pickaxe's "single" mode: a left-click with a pickaxe breaks the clicked block at once
 * (the plug-in's listener does the break).
 */
public class SinglePickaxe implements BlockTool {
    public boolean canUse(LocalPlayer player) {
        return player.hasPermission("worldedit.superpickaxe");
    }
}
