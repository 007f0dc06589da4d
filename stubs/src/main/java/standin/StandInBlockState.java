// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Chest;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Furnace;
import org.bukkit.block.Sign;
import org.bukkit.inventory.Inventory;
import org.bukkit.material.MaterialData;

/**
 * A snapshot of a block's type and data; update() writes it back.
 */
class StandInBlockState implements BlockState {
    protected final StandInWorld world;
    protected final int x;
    protected final int y;
    protected final int z;
    protected int type;
    protected byte data;

    StandInBlockState(StandInBlock block) {
        this.world = (StandInWorld) block.getWorld();
        this.x = block.getX();
        this.y = block.getY();
        this.z = block.getZ();
        int[] current = world.get(x, y, z);
        this.type = current[0];
        this.data = (byte) current[1];
    }

    public Block getBlock() {
        return world.getBlockAt(x, y, z);
    }

    public MaterialData getData() {
        return new MaterialData(type, data);
    }

    public Material getType() {
        return Material.getMaterial(type);
    }

    public int getTypeId() {
        return type;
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
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public void setData(MaterialData data) {
        this.data = data.getData();
    }

    /**
     * A new type starts with data 0.
     */
    public boolean setTypeId(int type) {
        if (this.type != type) {
            this.type = type;
            this.data = 0;
        }
        return true;
    }

    public boolean update() {
        return update(false);
    }

    public boolean update(boolean force) {
        if (world.get(x, y, z)[0] != type && !force) {
            return false;
        }
        world.set(x, y, z, type, data);
        return true;
    }

    public void setRawData(byte data) {
        this.data = data;
    }

    /**
     * A sign: the four lines are copied with the snapshot and written back by update().
     */
    static class SignState extends StandInBlockState implements Sign {
        private final String[] lines;

        SignState(StandInBlock block) {
            super(block);
            lines = world.signLines(x, y, z).clone();
        }

        public String[] getLines() {
            return lines;
        }

        public String getLine(int index) throws IndexOutOfBoundsException {
            return lines[index];
        }

        public void setLine(int index, String line) throws IndexOutOfBoundsException {
            lines[index] = line;
        }

        @Override
        public boolean update(boolean force) {
            if (!super.update(force)) {
                return false;
            }
            if (StandInWorld.isSign(type)) {
                System.arraycopy(lines, 0, world.signLines(x, y, z), 0, 4);
            }
            return true;
        }
    }

    /**
     * A container: getInventory() is the live inventory at the block's spot.
     */
    static class ContainerState extends StandInBlockState {
        private final Inventory inventory;

        ContainerState(StandInBlock block) {
            super(block);
            inventory = world.inventory(x, y, z);
        }

        public Inventory getInventory() {
            return inventory;
        }
    }

    static class ChestState extends ContainerState implements Chest {
        ChestState(StandInBlock block) {
            super(block);
        }
    }

    static class DispenserState extends ContainerState implements Dispenser {
        DispenserState(StandInBlock block) {
            super(block);
        }
    }

    static class FurnaceState extends ContainerState implements Furnace {
        FurnaceState(StandInBlock block) {
            super(block);
        }
    }

    static class BrewingStandState extends ContainerState implements BrewingStand {
        BrewingStandState(StandInBlock block) {
            super(block);
        }
    }
}
