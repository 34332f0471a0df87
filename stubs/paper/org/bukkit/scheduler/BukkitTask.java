// Stand-in for the Paper/Bukkit API, written from MachineEngine's callers; not the real library.
package org.bukkit.scheduler;

/**
 * A task handed to the {@link BukkitScheduler}.
 */
public interface BukkitTask {

    /**
     * Stops the task: it won't run again (a running one finishes).
     */
    void cancel();
}
