// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server a plug-in runs in.
 */
public interface Server {
    public String getBukkitVersion();

    public int getPort();

    public Player getPlayer(String name);

    public List<Player> matchPlayer(String name);

    public List<World> getWorlds();

    public World getWorld(String name);

    public PluginManager getPluginManager();

    public BukkitScheduler getScheduler();
}
