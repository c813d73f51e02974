// Stand-in for the Bukkit server API (org.bukkit.scheduler.BukkitTask): not the real server, see README.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task. */
public interface BukkitTask {

    /** @return the task id */
    int getTaskId();

    /** @return the owning plug-in */
    Plugin getOwner();

    /** @return whether the task runs on the main thread */
    boolean isSync();

    /** @return whether the task was cancelled */
    boolean isCancelled();

    /** Cancels the task. */
    void cancel();
}
