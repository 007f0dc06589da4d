// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.tools.BlockTool;
import com.sk89q.worldedit.tools.BrushTool;
import com.sk89q.worldedit.tools.Tool;

/**
 * Runs the brush (right-click) and the super pickaxe (left-click on a block). Priority HIGH, so
 * listeners at NORMAL see the world before the edit; a cancelled click does nothing.
 */
public class WorldEditListener implements Listener {
    private final WorldEditPlugin plugin;

    public WorldEditListener(WorldEditPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        BukkitPlayer localPlayer = plugin.wrapPlayer(player);
        LocalSession session = plugin.getSession(player);
        Action action = event.getAction();
        if (action == Action.LEFT_CLICK_BLOCK) {
            // Super pickaxe: breaks the clicked block at once.
            BlockTool pickaxe = session.getSuperPickaxe();
            Block block = event.getClickedBlock();
            if (session.hasSuperPickAxe() && localPlayer.isHoldingPickAxe() && pickaxe.canUse(localPlayer) && block != null && block.getTypeId() != 0) {
                plugin.getWorldEdit().setBlock(block, 0, 0);
                event.setCancelled(true);
            }
        }
        else if (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR) {
            // Brush: a sphere around the block looked at.
            Tool tool = session.getTool(localPlayer.getItemInHand());
            if (tool instanceof BrushTool && tool.canUse(localPlayer)) {
                BrushTool brush = (BrushTool) tool;
                Block target = player.getTargetBlock(null, brush.getRange());
                if (target == null) {
                    player.sendMessage("No block in sight!");
                }
                else {
                    plugin.getWorldEdit().makeSphere(player.getWorld(), target.getX(), target.getY(), target.getZ(), (int) brush.getSize(), brush.getType(), brush.getData());
                }
                event.setCancelled(true);
            }
        }
    }
}
