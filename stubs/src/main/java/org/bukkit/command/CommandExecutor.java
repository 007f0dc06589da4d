// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.command;

/**
 * Runs commands.
 */
public interface CommandExecutor {
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
