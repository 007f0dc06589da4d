/*
 * Compares a list of block state snapshots with what those blocks now hold, for one player, and
 * logs each difference through Functions. It runs off the main thread: it first schedules a task
 * on the server scheduler that sets the player's flag in CoreProtect.thread_monitor, waits for
 * that flag, then walks the list and clears it at the end.
 */
package net.coreprotect;

import java.util.Iterator;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class WorldEditBasicThread implements Runnable {
    WorldEditBasicThread(final Player player, final Plugin plugin, final List blocks) {
        this.player = player;
        this.plugin = plugin;
        this.blocks = blocks;

    }

	private final Player player;
	private final Plugin plugin;
	private final List blocks;

	public void run() {
		 try {
			Thread.sleep(10);
			// The wait loop below goes on only once the player's stored value is true, and this
			// task is what sets it.
			this.player.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {
			    public void run() {
					CoreProtect.thread_monitor.put(player.getName(), true);
			    }
			}, 0L);

			boolean cont = CoreProtect.thread_monitor.get(player.getName());
			while (cont == false) {
				Thread.sleep(10); cont = CoreProtect.thread_monitor.get(player.getName());
			}

			int c = 0;
			Iterator blocksiter = this.blocks.iterator();
			while (blocksiter.hasNext()) {
				BlockState bs = (BlockState) blocksiter.next();
				int oldid = bs.getTypeId();
				int olddata = bs.getData().getData();
				Block block = bs.getBlock();
				int newid = block.getTypeId();
				int newdata = block.getData();

				// Id 0 to nonzero logs a placement with no replaced state. Nonzero to nonzero
				// passes the snapshot as the replaced state, so a data-only change on the same id
				// also lands there. Nonzero to 0 logs a break with the old id and data. 0 to 0
				// logs nothing.
				if ((oldid != newid) || (olddata != newdata)) {
					if ((oldid == 0) && (newid > 0)) {
						Functions.log_place(this.player.getName(), block, null, null, 0);
					}
					else if ((oldid > 0) && (newid > 0)) {
						Functions.log_place(this.player.getName(), block, bs, null, 0);
					}
					else if ((oldid > 0) && (newid == 0)) {
						Functions.log_break(this.player.getName(), bs, oldid, olddata);
					}	
				}

				// The counter resets after 1001 blocks, and the thread sleeps 1 ms each time, so
				// long lists pause at intervals.
				if (++c > 1000) {
					Thread.sleep(1); c = 0;
				}
			}
			this.blocks.clear();
		 }
		 catch (Exception e) {
			 System.err.println("Got an exception when logging WorldEdit comparison data logging!");
			 e.printStackTrace();
		 }
    }
}
