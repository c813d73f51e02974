// Stand-in for the Bukkit server API (org.bukkit.scheduler.BukkitScheduler): not the real server, see README.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread (by tick) or asynchronously. */
public interface BukkitScheduler {

    /** Runs the task on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task) throws IllegalArgumentException;

    /** Runs the task after the delay in ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) throws IllegalArgumentException;

    /** Runs the task after the delay, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period)
            throws IllegalArgumentException;

    /** Runs the task off the main thread after the delay, then every period ticks. */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period)
            throws IllegalArgumentException;

    /** Cancels the task with that id. */
    void cancelTask(int taskId);

    /** Cancels all tasks of the plug-in. */
    void cancelTasks(Plugin plugin);
}
