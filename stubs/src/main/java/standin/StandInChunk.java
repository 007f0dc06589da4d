// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * A 16x16 column of the world; always loaded.
 */
class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInChunk)) {
            return false;
        }
        StandInChunk other = (StandInChunk) o;
        return other.world == world && other.x == x && other.z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }
}
