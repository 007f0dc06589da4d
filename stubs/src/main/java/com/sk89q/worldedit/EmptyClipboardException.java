// Stand-in: a small WorldEdit stand-in, written from what the plug-in calls; not the real library.
package com.sk89q.worldedit;

/**
 * Thrown when the clipboard is used before anything was copied.
 */
public class EmptyClipboardException extends Exception {
    private static final long serialVersionUID = 1L;

    public EmptyClipboardException() {
        super();
    }
}
