// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import com.sk89q.worldedit.LocalPlayer;

/**
 * A server player as WorldEdit sees it.
 */
public class BukkitPlayer extends LocalPlayer {
    private final Player player;

    public BukkitPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public int getItemInHand() {
        ItemStack item = player.getItemInHand();
        if (item == null) {
            return 0;
        }
        return item.getTypeId();
    }

    public boolean hasPermission(String node) {
        return player.isOp() || player.hasPermission("worldedit.*") || player.hasPermission(node);
    }
}
