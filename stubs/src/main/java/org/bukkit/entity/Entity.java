// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

/**
 * Something that lives in a world.
 */
public interface Entity {
    public Location getLocation();

    public World getWorld();

    public Server getServer();

    public EntityType getType();
}
