// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.material;

/**
 * A block or item type with its data value.
 */
public class MaterialData {
    private final int type;
    private byte data = 0;

    public MaterialData(int type) {
        this(type, (byte) 0);
    }

    public MaterialData(int type, byte data) {
        this.type = type;
        this.data = data;
    }

    public byte getData() {
        return data;
    }

    public void setData(byte data) {
        this.data = data;
    }

}
