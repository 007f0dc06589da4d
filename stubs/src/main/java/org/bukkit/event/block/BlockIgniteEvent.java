// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A block catches fire (fired before the fire is placed).
 */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private final IgniteCause cause;
    private boolean cancel = false;
    private final Player thePlayer;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Player thePlayer) {
        super(theBlock);
        this.cause = cause;
        this.thePlayer = thePlayer;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    public IgniteCause getCause() {
        return cause;
    }

    /**
     * The player with flint and steel, or null.
     */
    public Player getPlayer() {
        return thePlayer;
    }

    public enum IgniteCause {
        LAVA,
        FLINT_AND_STEEL,
        SPREAD,
        LIGHTNING,
        FIREBALL
    }
}
