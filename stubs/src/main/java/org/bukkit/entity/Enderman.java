// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.entity;

/**
 * An enderman (takes and places blocks).
 */
public interface Enderman extends LivingEntity {
}
