package net.coreprotect;

/**
 * The plug-in's API object (CoreProtect.getAPI); it holds the plug-in.
 */
public class CoreProtectAPI {
    private CoreProtect plugin;

    public CoreProtectAPI(CoreProtect plugin){
        this.plugin = plugin;
    }
}
