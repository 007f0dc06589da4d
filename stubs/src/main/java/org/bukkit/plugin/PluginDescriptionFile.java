// Stand-in: the server API (1.4.7 names and signatures), only the members the plug-in and the stand-ins call.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a plug-in's plugin.yml says: name, version, main class and commands.
 */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<String, Map<String, Object>>();

    /**
     * Stand-in constructor (the server reads plugin.yml itself and passes its values).
     */
    public PluginDescriptionFile(String name, String version, String main, List<String> commands) {
        this.name = name;
        this.version = version;
        this.main = main;
        for (String command : commands) {
            this.commands.put(command, new HashMap<String, Object>());
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
