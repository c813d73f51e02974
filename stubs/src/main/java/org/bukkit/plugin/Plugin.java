// Stand-in for the Bukkit server API (org.bukkit.plugin.Plugin): not the real server, see README.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plug-in. */
public interface Plugin {

    /** @return the plug-in's name */
    String getName();

    /** @return whether the plug-in is enabled */
    boolean isEnabled();

    /** @return the server */
    Server getServer();

    /** @return the plug-in's logger */
    Logger getLogger();

    /** @return the plug-in's data folder */
    File getDataFolder();
}
