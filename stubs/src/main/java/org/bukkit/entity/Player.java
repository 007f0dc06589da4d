// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * A player on the server.
 */
public interface Player extends HumanEntity, CommandSender {
}
