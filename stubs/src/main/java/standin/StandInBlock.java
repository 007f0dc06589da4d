// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;

/**
 * A view of one position of the world: every call reads or writes the world.
 */
class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public byte getData() {
        return (byte) world.get(x, y, z)[1];
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    public Material getType() {
        return Material.getMaterial(getTypeId());
    }

    public int getTypeId() {
        return world.get(x, y, z)[0];
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Chunk getChunk() {
        return world.getChunkAt(this);
    }

    public void setData(byte data) {
        setData(data, true);
    }

    public void setData(byte data, boolean applyPhysics) {
        // The applyPhysics flag is ignored in this stub: only the data is written and no neighbour
        // is updated, unlike the real server, which runs block physics when the flag is true.
        world.set(x, y, z, getTypeId(), data);
    }

    public boolean setTypeId(int type) {
        return setTypeId(type, true);
    }

    public boolean setTypeId(int type, boolean applyPhysics) {
        return setTypeIdAndData(type, (byte) 0, applyPhysics);
    }

    public boolean setTypeIdAndData(int type, byte data, boolean applyPhysics) {
        world.set(x, y, z, type, data);
        // Always true in this stub, even when type and data are unchanged, while the real server
        // returns whether the block changed.
        return true;
    }

    public BlockFace getFace(Block block) {
        for (BlockFace face : BlockFace.values()) {
            if (x + face.getModX() == block.getX() && y + face.getModY() == block.getY() && z + face.getModZ() == block.getZ()) {
                return face;
            }
        }
        return null;
    }

    public BlockState getState() {
        int type = getTypeId();
        if (StandInWorld.isSign(type)) {
            return new StandInBlockState.SignState(this);
        }
        if (type == 54) {
            return new StandInBlockState.ChestState(this);
        }
        if (type == 23) {
            return new StandInBlockState.DispenserState(this);
        }
        if (type == 61 || type == 62) {
            return new StandInBlockState.FurnaceState(this);
        }
        if (type == 117) {
            return new StandInBlockState.BrewingStandState(this);
        }
        return new StandInBlockState(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInBlock)) {
            return false;
        }
        StandInBlock other = (StandInBlock) o;
        return other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return (y << 24) ^ (x << 12) ^ z;
    }

    @Override
    public String toString() {
        return "StandInBlock{" + x + "," + y + "," + z + "=" + getTypeId() + ":" + getData() + "}";
    }
}
