package fr.syrelia.machineengine.libs.messageflow.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Folia scheduler routing, kept in its own class so the Folia API types are
 * only touched by callers that checked {@link PlatformType#isFolia()} first.
 */
final class FoliaTasks {

    /**
     * {@code Bukkit.isGlobalTickThread()}, looked up reflectively since it may
     * be absent; {@code null} when it is.
     */
    private static final @Nullable MethodHandle IS_GLOBAL_TICK_THREAD = findIsGlobalTickThread();

    private FoliaTasks() {
    }

    /**
     * publicLookup finds only a public static boolean isGlobalTickThread(). When it is missing the
     * handle is null, so class initialization never fails on it.
     */
    private static @Nullable MethodHandle findIsGlobalTickThread() {
        try {
            return MethodHandles.publicLookup().findStatic(
                    Bukkit.class, "isGlobalTickThread", MethodType.methodType(boolean.class));
        } catch (NoSuchMethodException | IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * Whether the current thread owns the region of the given entity.
     */
    static boolean isOwner(@NotNull Entity entity) {
        return Bukkit.isOwnedByCurrentRegion(entity);
    }

    /**
     * Whether the current thread is Folia's global-region tick thread.
     */
    static boolean isGlobalThread() {
        if (IS_GLOBAL_TICK_THREAD == null) {
            return false;
        }
        try {
            // invokeExact needs the call site to be exactly ()boolean, which the primitive cast
            // provides. A mismatched type throws, is caught, and reads as false.
            return (boolean) IS_GLOBAL_TICK_THREAD.invokeExact();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs on the entity's scheduler when the target is an entity, otherwise
     * on the global region scheduler.
     */
    static void run(@NotNull Plugin plugin, @NotNull Object target, @NotNull Runnable task) {
        if (target instanceof Entity entity) {
            // The null retired callback means nothing runs if the entity is removed before the
            // task is scheduled.
            entity.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            plugin.getServer().getGlobalRegionScheduler().run(plugin, scheduled -> task.run());
        }
    }

    /**
     * Delayed variant of {@link #run}; the delay is at least one tick.
     */
    static void runLater(@NotNull Plugin plugin, @NotNull Object target, long ticks, @NotNull Runnable task) {
        // Folia rejects delays below one tick, so 0 or a negative delay becomes 1.
        long delay = Math.max(1L, ticks);
        if (target instanceof Entity entity) {
            entity.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, delay);
        } else {
            runGlobalLater(plugin, delay, task);
        }
    }

    /**
     * Uses the same one-tick floor as runLater, because it is also called directly from Tasks.
     */
    static void runGlobalLater(@NotNull Plugin plugin, long ticks, @NotNull Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1L, ticks));
    }

    static void runAsync(@NotNull Plugin plugin, @NotNull Runnable task) {
        plugin.getServer().getAsyncScheduler().runNow(plugin, scheduled -> task.run());
    }

}
