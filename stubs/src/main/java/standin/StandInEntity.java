// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import java.util.HashSet;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;

/**
 * A non-player entity at a spot (lit TNT, a creeper or an enderman), made for one event.
 */
abstract class StandInEntity implements Entity {
    private final Location location;
    private final EntityType type;

    StandInEntity(Location location, EntityType type) {
        this.location = location;
        this.type = type;
    }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Server getServer() {
        return ((StandInWorld) location.getWorld()).getServer();
    }

    public EntityType getType() {
        return type;
    }

    public Block getTargetBlock(HashSet<Byte> transparent, int maxDistance) {
        return location.getBlock();
    }

    static class Tnt extends StandInEntity implements TNTPrimed {
        Tnt(Location location) {
            super(location, EntityType.PRIMED_TNT);
        }
    }

    static class CreeperEntity extends StandInEntity implements Creeper {
        CreeperEntity(Location location) {
            super(location, EntityType.CREEPER);
        }
    }

    static class EndermanEntity extends StandInEntity implements Enderman {
        EndermanEntity(Location location) {
            super(location, EntityType.ENDERMAN);
        }
    }
}
