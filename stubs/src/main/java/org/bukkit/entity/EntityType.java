// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.entity;

/**
 * The kinds of entities.
 */
public enum EntityType {
    PRIMED_TNT,
    CREEPER,
    ENDERMAN,
    PLAYER
}
