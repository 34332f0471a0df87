// Stand-in for the FoliaLib scheduler library, written from MachineEngine's callers; not the real library. It is packaged inside the plugin jar as the shaded scheduler library.
package fr.syrelia.machineengine.libs.folialib.impl;

import fr.syrelia.machineengine.libs.folialib.wrapper.task.WrappedTask;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One plugin's scheduler. Everything goes to the Bukkit scheduler: global, location and entity
 * tasks all run on the main thread, async ones on its async threads. Delays and periods are in
 * ticks. An entity task runs only while its entity is valid; once the entity is gone, the task is
 * cancelled and its fallback runs instead.
 */
public final class PlatformScheduler {

    private final Plugin plugin;

    public PlatformScheduler(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    public void runNextTick(@NotNull Consumer<WrappedTask> task) {
        schedule(null, task, null, body -> Bukkit.getScheduler().runTask(plugin, body));
    }

    public @NotNull WrappedTask runLater(@NotNull Runnable task, long delay) {
        return schedule(null, ignored -> task.run(), null, body -> Bukkit.getScheduler().runTaskLater(plugin, body, delay));
    }

    public @NotNull WrappedTask runTimer(@NotNull Runnable task, long delay, long period) {
        return schedule(null, ignored -> task.run(), null,
                body -> Bukkit.getScheduler().runTaskTimer(plugin, body, delay, period));
    }

    public void runAtLocation(@NotNull Location location, @NotNull Consumer<WrappedTask> task) {
        runNextTick(task);
    }

    public @NotNull WrappedTask runAtLocationLater(@NotNull Location location, @NotNull Runnable task, long delay) {
        return runLater(task, delay);
    }

    public @NotNull WrappedTask runAtLocationTimer(@NotNull Location location, @NotNull Runnable task, long delay, long period) {
        return runTimer(task, delay, period);
    }

    public void runAtEntityWithFallback(@NotNull Entity entity, @NotNull Consumer<WrappedTask> task, @NotNull Runnable fallback) {
        schedule(entity, task, fallback, body -> Bukkit.getScheduler().runTask(plugin, body));
    }

    public @NotNull WrappedTask runAtEntityLater(@NotNull Entity entity, @NotNull Consumer<WrappedTask> task,
                                                 @NotNull Runnable fallback, long delay) {
        return schedule(entity, task, fallback, body -> Bukkit.getScheduler().runTaskLater(plugin, body, delay));
    }

    public @NotNull WrappedTask runAtEntityTimer(@NotNull Entity entity, @NotNull Consumer<WrappedTask> task,
                                                 @NotNull Runnable fallback, long delay, long period) {
        return schedule(entity, task, fallback, body -> Bukkit.getScheduler().runTaskTimer(plugin, body, delay, period));
    }

    public void runAsync(@NotNull Consumer<WrappedTask> task) {
        schedule(null, task, null, body -> Bukkit.getScheduler().runTaskAsynchronously(plugin, body));
    }

    /**
     * Location, chunk and entity owners are all the main thread here.
     */
    public boolean isOwnedByCurrentRegion(@NotNull Location location) {
        return Bukkit.isPrimaryThread();
    }

    public boolean isOwnedByCurrentRegion(@NotNull World world, int chunkX, int chunkZ) {
        return Bukkit.isPrimaryThread();
    }

    public boolean isOwnedByCurrentRegion(@NotNull Entity entity) {
        return Bukkit.isPrimaryThread();
    }

    private WrappedTask schedule(@Nullable Entity entity, Consumer<WrappedTask> task, @Nullable Runnable fallback,
                                 Function<Runnable, BukkitTask> submit) {
        WrappedTask wrapped = new WrappedTask();
        wrapped.bind(submit.apply(() -> {
            if (wrapped.isCancelled()) return;
            if (entity == null || entity.isValid()) {
                task.accept(wrapped);
            } else {
                wrapped.cancel();
                fallback.run();
            }
        }));
        return wrapped;
    }
}
