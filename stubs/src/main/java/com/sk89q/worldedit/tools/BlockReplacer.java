// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.tools;

import com.sk89q.worldedit.LocalPlayer;

/**
 * Replaces the clicked block (no command of this stand-in binds it).
 */
public class BlockReplacer implements BlockTool {
    public boolean canUse(LocalPlayer player) {
        return player.hasPermission("worldedit.tool.replacer");
    }
}
