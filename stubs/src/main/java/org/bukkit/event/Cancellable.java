// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.event;

/**
 * An event whose change does not happen when it is cancelled.
 */
public interface Cancellable {
    public boolean isCancelled();

    public void setCancelled(boolean cancel);
}
