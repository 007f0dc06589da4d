// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/**
 * The console: may do everything; its messages print plainly.
 */
class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    public void sendMessage(String message) {
        server.print(message);
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return "CONSOLE";
    }

    public boolean hasPermission(String name) {
        return true;
    }

    public boolean isOp() {
        return true;
    }
}
