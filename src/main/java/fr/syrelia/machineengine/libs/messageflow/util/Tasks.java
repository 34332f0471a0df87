package fr.syrelia.machineengine.libs.messageflow.util;

import com.google.common.base.Preconditions;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Scheduler routing for Spigot, Paper and Folia. On Folia an entity is
 * handled on the region thread that owns it and other work on the global
 * region thread, while on a classic platform everything runs on the primary
 * thread.
 */
public final class Tasks {

    private Tasks() {
    }

    /**
     * Whether the current thread may touch the entity directly.
     */
    public static boolean isOwner(@NotNull Entity entity) {
        // Outside Folia, only the primary thread may touch entities.
        return PlatformType.isFolia() ? FoliaTasks.isOwner(entity) : Bukkit.isPrimaryThread();
    }

    /**
     * Runs now if the caller already owns the target's thread (the entity's
     * region, or the global thread for any other target), otherwise schedules
     * it there.
     */
    public static void run(@NotNull Plugin plugin, @NotNull Object target, @NotNull Runnable runnable) {
        // When the caller already owns the thread, the runnable executes before run returns.
        // Callers must not assume it is deferred.
        if (target instanceof Entity entity ? isOwner(entity) : isGlobalThread()) {
            runnable.run();
        } else if (PlatformType.isFolia()) {
            FoliaTasks.run(plugin, target, runnable);
        } else {
            // The Bukkit scheduler runs it on a later tick of the primary thread.
            plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
    }

    /**
     * Delays on the target entity's region thread, or on the global tick
     * thread when the target is not an entity.
     */
    public static void runLater(@NotNull Plugin plugin, @NotNull Object target, long ticks, @NotNull Runnable runnable) {
        if (PlatformType.isFolia()) {
            FoliaTasks.runLater(plugin, target, ticks, runnable);
        } else {
            // Here ticks are passed as given, while on Folia they are raised to at least 1.
            plugin.getServer().getScheduler().runTaskLater(plugin, runnable, ticks);
        }
    }

    /**
     * Delays on the global tick thread, for work that owns no entity.
     */
    public static void runGlobalLater(@NotNull Plugin plugin, long ticks, @NotNull Runnable runnable) {
        if (PlatformType.isFolia()) {
            FoliaTasks.runGlobalLater(plugin, ticks, runnable);
        } else {
            plugin.getServer().getScheduler().runTaskLater(plugin, runnable, ticks);
        }
    }

    /**
     * Runs off the main threads; the returned future completes when the task
     * finishes or fails.
     */
    @NotNull
    public static CompletableFuture<Void> runAsync(@NotNull Plugin plugin, @NotNull Runnable runnable) {
        // Only the runnable is checked, before any future exists.
        Preconditions.checkNotNull(runnable, "Task cannot be null");
        // The schedulers return no future, so the completion is propagated
        // by hand.
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Catching Throwable makes errors complete the future exceptionally instead of ending only
        // in the scheduler's thread. Nothing is rethrown, so the scheduler never sees the failure.
        Runnable completing = () -> {
            try {
                runnable.run();
                future.complete(null);
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        };
        if (PlatformType.isFolia()) {
            FoliaTasks.runAsync(plugin, completing);
        } else {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, completing);
        }
        // The future is returned before the task runs. If scheduling itself throws, the exception
        // reaches the caller and no future is returned.
        return future;
    }

    private static boolean isGlobalThread() {
        // Outside Folia, the primary thread counts as the global thread.
        return PlatformType.isFolia() ? FoliaTasks.isGlobalThread() : Bukkit.isPrimaryThread();
    }

}
