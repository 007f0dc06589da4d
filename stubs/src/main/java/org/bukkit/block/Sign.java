// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.block;

/**
 * A sign block (post 63 or wall sign 68) with four lines of text.
 */
public interface Sign extends BlockState {
    public String[] getLines();

    public String getLine(int index) throws IndexOutOfBoundsException;

    public void setLine(int index, String line) throws IndexOutOfBoundsException;
}
