// Stand-in for the Paper/Bukkit API, written from MachineEngine's callers; not the real library.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * The server's task scheduler. Sync tasks run on the main thread between ticks; delays and periods
 * are in ticks, and a delay below one tick means the next tick.
 */
public interface BukkitScheduler {

    @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task);

    @NotNull BukkitTask runTaskLater(@NotNull Plugin plugin, @NotNull Runnable task, long delay);

    @NotNull BukkitTask runTaskTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period);

    /**
     * Runs the task once, off the main thread.
     */
    @NotNull BukkitTask runTaskAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task);

    /**
     * Cancels every task the plugin owns.
     */
    void cancelTasks(@NotNull Plugin plugin);
}
