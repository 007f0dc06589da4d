/*
 * Compares block snapshots taken before a WorldEdit edit with the world's current blocks on a
 * background thread, logging each difference under the player's name. It schedules a main-thread
 * task that sets the player's CoreProtect.thread_monitor flag to true, then polls that flag every
 * 10 ms before comparing.
 */
package net.coreprotect;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class WorldEditComparisonThread implements Runnable {
    private final Player player;
    private final Plugin plugin;
    /**
     * Raw list whose elements are cast to BlockState; any other element type throws and ends the
     * run in the catch block.
     */
    private final List blocks;
    
    WorldEditComparisonThread(Player player, Plugin plugin, List blocks) {
        this.player = player;
        this.plugin = plugin;
        this.blocks = blocks;
    }
    
    @SuppressWarnings("deprecation")
    public void run() {
        try {
            Thread.sleep(10);
            // The sync task runs after the pending WorldEdit edit on the main thread, so wait for it
            player.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                public void run() {
                    try {
                        CoreProtect.thread_monitor.put(player.getName(), true);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0L);
            // Spins until the main-thread task has stored true for this player.
            boolean cont = CoreProtect.thread_monitor.get(player.getName());
            while (cont == false) {
                Thread.sleep(10);
                cont = CoreProtect.thread_monitor.get(player.getName());
            }
            int c = 0;
            for (Object bso : blocks) {
                final BlockState block = (BlockState)bso;
                int oldId = block.getTypeId();
                int oldData = block.getData().getData();
                // Snapshots in unloaded chunks are skipped and never logged.
                if (block.getChunk().isLoaded()) {
                    final Block newblock = block.getBlock();
                    int newId = newblock.getTypeId();
                    byte newData = newblock.getData();
                    // Old 0 to new 1 logs a placement with no replaced block; 1 to 3 logs a
                    // placement replacing the snapshot; 3 to 0 logs a break with the old id and
                    // data.
                    if (oldId != newId || oldData != newData) {
                        if (oldId == 0 && newId > 0) {
                            Functions.log_place(player.getName(), newblock, null, null, 0);
                        }
                        else if (oldId > 0 && newId > 0) {
                            Functions.log_place(player.getName(), newblock, block, null, 0);
                        }
                        else if (oldId > 0 && newId == 0) {
                            Functions.log_break(player.getName(), block, oldId, oldData);
                        }
                    }
                }
                c++;
                // Because the test is greater than 1000, the thread sleeps 1 ms after every 1001
                // blocks.
                if (c > 1000) {
                    Thread.sleep(1);
                    c = 0;
                }
            }
            // Reached only if every snapshot was processed without an exception.
            blocks.clear();
        }
        catch (Exception e) {
            System.err.println("Got an exception when logging WorldEdit comparison data logging!");
            e.printStackTrace();
        }
    }
}
