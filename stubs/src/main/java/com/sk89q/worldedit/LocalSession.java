// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit;

import java.util.HashMap;
import java.util.Map;

import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.tools.BlockTool;
import com.sk89q.worldedit.tools.BrushTool;
import com.sk89q.worldedit.tools.SinglePickaxe;
import com.sk89q.worldedit.tools.Tool;

/**
 * One player's WorldEdit state: selection corners, clipboard, tools bound to items and the super
 * pickaxe.
 */
public class LocalSession {
    /**
     * How far a new brush reaches, in blocks.
     */
    public static final int BRUSH_RANGE = 240;

    private LocalWorld selectionWorld;
    private Vector pos1;
    private Vector pos2;
    private CuboidClipboard clipboard;
    private final Map<Integer, Tool> tools = new HashMap<Integer, Tool>();
    private final BlockTool superPickaxe = new SinglePickaxe();
    private boolean superPickaxeOn = false;

    /**
     * The world of the selection, null before a corner is set.
     */
    public LocalWorld getSelectionWorld() {
        return selectionWorld;
    }

    /**
     * Sets the first corner. A corner in another world drops the other corner.
     */
    public void selectPrimary(LocalWorld world, Vector pos) {
        if (selectionWorld == null || selectionWorld.getWorld() != world.getWorld()) {
            pos2 = null;
        }
        selectionWorld = world;
        pos1 = pos;
    }

    /**
     * Sets the second corner. A corner in another world drops the other corner.
     */
    public void selectSecondary(LocalWorld world, Vector pos) {
        if (selectionWorld == null || selectionWorld.getWorld() != world.getWorld()) {
            pos1 = null;
        }
        selectionWorld = world;
        pos2 = pos;
    }

    /**
     * The box between the two corners; both must be set, in the given world.
     */
    public Region getSelection(LocalWorld world) throws IncompleteRegionException {
        if (world == null || selectionWorld == null || world.getWorld() != selectionWorld.getWorld() || pos1 == null || pos2 == null) {
            throw new IncompleteRegionException();
        }
        return new CuboidRegion(pos1, pos2);
    }

    public CuboidClipboard getClipboard() throws EmptyClipboardException {
        if (clipboard == null) {
            throw new EmptyClipboardException();
        }
        return clipboard;
    }

    public void setClipboard(CuboidClipboard clipboard) {
        this.clipboard = clipboard;
    }

    /**
     * The tool bound to this item id, or null.
     */
    public Tool getTool(int item) {
        return tools.get(item);
    }

    /**
     * The brush bound to this item id; binds a new brush when the item has none.
     */
    public BrushTool getBrushTool(int item) {
        Tool tool = tools.get(item);
        if (tool instanceof BrushTool) {
            return (BrushTool) tool;
        }
        BrushTool brush = new BrushTool(BRUSH_RANGE);
        tools.put(item, brush);
        return brush;
    }

    public BlockTool getSuperPickaxe() {
        return superPickaxe;
    }

    public boolean hasSuperPickAxe() {
        return superPickaxeOn;
    }

    public void enableSuperPickAxe() {
        superPickaxeOn = true;
    }
}
