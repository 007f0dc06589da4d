// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit;

/**
 * The kinds of trees and huge mushrooms that can grow.
 */
public enum TreeType {
    TREE,
    BIG_TREE,
    REDWOOD,
    TALL_REDWOOD,
    BIRCH,
    JUNGLE,
    SMALL_JUNGLE,
    JUNGLE_BUSH,
    RED_MUSHROOM,
    BROWN_MUSHROOM,
    SWAMP
}
