// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.event;

/**
 * Something that happened on the server; handlers receive it through PluginManager.callEvent.
 */
public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
