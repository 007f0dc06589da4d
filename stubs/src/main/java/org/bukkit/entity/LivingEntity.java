// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.entity;

import java.util.HashSet;

import org.bukkit.block.Block;

/**
 * An entity that lives and looks around.
 */
public interface LivingEntity extends Entity {
    /**
     * The block in the line of sight, at most maxDistance away; transparent (null: air only) is ignored.
     */
    public Block getTargetBlock(HashSet<Byte> transparent, int maxDistance);
}
