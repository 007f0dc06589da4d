// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.command;

import org.bukkit.Server;

/**
 * Who sent a command: a player or the console.
 */
public interface CommandSender {
    public void sendMessage(String message);

    public Server getServer();

    public String getName();

    public boolean hasPermission(String name);

    public boolean isOp();
}
