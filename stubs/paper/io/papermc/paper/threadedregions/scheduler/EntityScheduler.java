// Stand-in for the Paper API (Folia schedulers), written from MachineEngine's callers; not the real library.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs work on the thread that owns one entity. If the entity is removed before a task runs, the
 * task is dropped and its retired callback (when given) runs instead.
 */
public interface EntityScheduler {

    /**
     * Null when the entity is already removed.
     */
    @Nullable ScheduledTask run(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task, @Nullable Runnable retired);

    @Nullable ScheduledTask runDelayed(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task,
                                       @Nullable Runnable retired, long delayTicks);
}
