// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;

/**
 * A command a plug-in declares (in plugin.yml, or WorldEditPlugin.COMMANDS).
 */
class StandInCommand extends Command {
    final Plugin owner;

    StandInCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }
}
