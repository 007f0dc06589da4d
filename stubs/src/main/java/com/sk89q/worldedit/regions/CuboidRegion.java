// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.regions;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.Vector;

/**
 * The box between two corners, both included.
 */
public class CuboidRegion implements Region {
    private final Vector min;
    private final Vector max;

    public CuboidRegion(Vector pos1, Vector pos2) {
        min = new Vector(Math.min(pos1.getBlockX(), pos2.getBlockX()), Math.min(pos1.getBlockY(), pos2.getBlockY()), Math.min(pos1.getBlockZ(), pos2.getBlockZ()));
        max = new Vector(Math.max(pos1.getBlockX(), pos2.getBlockX()), Math.max(pos1.getBlockY(), pos2.getBlockY()), Math.max(pos1.getBlockZ(), pos2.getBlockZ()));
    }

    public Vector getMinimumPoint() {
        return min;
    }

    public int getWidth() {
        return max.getBlockX() - min.getBlockX() + 1;
    }

    public int getLength() {
        return max.getBlockZ() - min.getBlockZ() + 1;
    }

    public int getHeight() {
        return max.getBlockY() - min.getBlockY() + 1;
    }

    /**
     * x outermost, then z, then y.
     */
    public Iterator<BlockVector> iterator() {
        return new Iterator<BlockVector>() {
            private int x = min.getBlockX();
            private int z = min.getBlockZ();
            private int y = min.getBlockY();

            public boolean hasNext() {
                return x <= max.getBlockX();
            }

            public BlockVector next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                BlockVector v = new BlockVector(x, y, z);
                y++;
                if (y > max.getBlockY()) {
                    y = min.getBlockY();
                    z++;
                    if (z > max.getBlockZ()) {
                        z = min.getBlockZ();
                        x++;
                    }
                }
                return v;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
