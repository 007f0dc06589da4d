// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/**
 * A nether portal forms (fired before its portal blocks are placed).
 */
public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private boolean cancel = false;
    private final ArrayList<Block> blocks = new ArrayList<Block>();

    public PortalCreateEvent(Collection<Block> blocks, World world) {
        super(world);
        this.blocks.addAll(blocks);
    }

    public ArrayList<Block> getBlocks() {
        return blocks;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
