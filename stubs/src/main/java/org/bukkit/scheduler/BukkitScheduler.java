// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server's main thread.
 */
public interface BukkitScheduler {
    /**
     * Runs task on the main thread after delay ticks (20 ticks a second); returns the task id.
     */
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task);
}
