// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;

/**
 * A plug-in.
 */
public interface Plugin extends CommandExecutor {

    public PluginDescriptionFile getDescription();

    public Server getServer();

    public boolean isEnabled();

    public void onDisable();

    public void onEnable();

    public String getName();
}
