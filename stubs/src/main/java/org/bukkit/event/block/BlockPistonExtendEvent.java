// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * A piston pushes length blocks one step in its direction.
 */
public class BlockPistonExtendEvent extends BlockPistonEvent {
    private final int length;

    public BlockPistonExtendEvent(Block block, int length, BlockFace direction) {
        super(block, direction);
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    /**
     * The pushed blocks, nearest first.
     */
    public List<Block> getBlocks() {
        List<Block> blocks = new ArrayList<Block>();
        Block target = getBlock();
        for (int i = 0; i < length; i++) {
            target = target.getRelative(getDirection());
            blocks.add(target);
        }
        return blocks;
    }
}
