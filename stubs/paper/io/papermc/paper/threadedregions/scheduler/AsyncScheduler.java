// Stand-in for the Paper API (Folia schedulers), written from MachineEngine's callers; not the real library.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Runs work off the tick threads.
 */
public interface AsyncScheduler {

    @NotNull ScheduledTask runNow(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task);
}
