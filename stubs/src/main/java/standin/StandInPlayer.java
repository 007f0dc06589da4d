// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A joined player: name, op, permission nodes, location, look target, item in hand, open inventory.
 */
class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    boolean op;
    final Set<String> permissions = new HashSet<String>();
    Location location;
    Block target = null;
    ItemStack hand = null;
    StandInInventory openInventory = null;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public Server getServer() {
        return server;
    }

    /**
     * Ops have every node (the server default for nodes no plug-in declares); others the nodes given by `perm`.
     */
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    public boolean isOp() {
        return op;
    }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public World getWorld() {
        return location.getWorld();
    }

    public EntityType getType() {
        return EntityType.PLAYER;
    }

    /**
     * The block set by `look` or `click`; without one, the block at the player's feet.
     */
    public Block getTargetBlock(HashSet<Byte> transparent, int maxDistance) {
        if (target != null) {
            return target;
        }
        return location.getBlock();
    }

    /**
     * An empty hand is a stack of type 0, amount 0.
     */
    public ItemStack getItemInHand() {
        if (hand == null) {
            return new ItemStack(0, 0);
        }
        return hand;
    }
}
