// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit.tools;

/**
 * A tool that acts on the clicked block.
 */
public interface BlockTool extends Tool {
}
