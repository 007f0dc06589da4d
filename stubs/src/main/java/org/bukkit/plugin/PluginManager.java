// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/**
 * Knows the plug-ins and their event handlers.
 */
public interface PluginManager {
    public Plugin getPlugin(String name);

    public void callEvent(Event event) throws IllegalStateException;

    public void registerEvents(Listener listener, Plugin plugin);

    public void disablePlugin(Plugin plugin);
}
