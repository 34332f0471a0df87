/*
 * Maps the engine's Scheduler interface onto FoliaLib's PlatformScheduler, so the same calls run
 * on Folia region threads or on a single main thread. Every scheduling method first checks whether
 * the server is stopping. If it is, nothing is scheduled and the method returns nothing,
 * NOT_SCHEDULED, false or null, depending on its signature. Every delay and period passes through
 * ticks, which raises anything below one to one. Global and location tasks return a Wrapped handle
 * around FoliaLib's WrappedTask. Delayed and repeating entity tasks return an EntityTask, whose
 * cancel flag is shared between the caller and the callbacks FoliaLib runs later.
 */
package fr.syrelia.machineengine.paper;

import fr.syrelia.machineengine.api.platform.Scheduler;
import fr.syrelia.machineengine.api.platform.Task;
import fr.syrelia.machineengine.libs.folialib.FoliaLib;
import fr.syrelia.machineengine.libs.folialib.impl.PlatformScheduler;
import fr.syrelia.machineengine.libs.folialib.wrapper.task.WrappedTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FoliaLibScheduler implements Scheduler {

    /**
     * Passed as the entity fallback when the caller gives no retired callback, so FoliaLib never
     * receives null there.
     */
    private static final Runnable NOTHING = () -> {};
    /**
     * Handed back when nothing was scheduled; it reports itself cancelled from the start and
     * cancel does nothing, so callers that poll isCancelled treat it as already over.
     */
    private static final Task NOT_SCHEDULED = new Task() {
        @Override
        public void cancel() {}

        @Override
        public boolean isCancelled() {
            return true;
        }
    };

    private final FoliaLib foliaLib;
    private final PlatformScheduler scheduler;

    /**
     * Each instance owns its own FoliaLib bound to the given plugin and fetches the platform
     * scheduler once for all later calls.
     */
    public FoliaLibScheduler(@NotNull Plugin plugin) {
        this.foliaLib = new FoliaLib(plugin);
        this.scheduler = foliaLib.getScheduler();
    }

    /**
     * Every call builds a separate cache; ConcurrentHashMap.computeIfAbsent creates at most one
     * scheduler per plugin key, so repeated or concurrent lookups for the same plugin share one
     * instance.
     */
    public static @NotNull Function<Plugin, Scheduler> perPlugin() {
        Map<Plugin, Scheduler> schedulers = new ConcurrentHashMap<>();
        return plugin -> schedulers.computeIfAbsent(plugin, FoliaLibScheduler::new);
    }

    @Override
    public boolean isFolia() {
        return foliaLib.isFolia();
    }

    @Override
    public void run(@NotNull Runnable task) {
        if (stopping()) return;
        // FoliaLib hands its task handle to the consumer; the lambda drops it and runs the plain
        // Runnable.
        scheduler.runNextTick(ignored -> task.run());
    }

    @Override
    public @NotNull Task runLater(@NotNull Runnable task, long delayTicks) {
        if (stopping()) return NOT_SCHEDULED;
        // A zero or negative delay is raised to one tick, so runLater(task, 0) behaves like
        // runLater(task, 1).
        return new Wrapped(scheduler.runLater(task, ticks(delayTicks)));
    }

    @Override
    public @NotNull Task runTimer(@NotNull Runnable task, long delayTicks, long periodTicks) {
        if (stopping()) return NOT_SCHEDULED;
        return new Wrapped(scheduler.runTimer(task, ticks(delayTicks), ticks(periodTicks)));
    }

    @Override
    public void run(@NotNull Location location, @NotNull Runnable task) {
        if (stopping()) return;
        scheduler.runAtLocation(location, ignored -> task.run());
    }

    @Override
    public void run(@NotNull World world, int chunkX, int chunkZ, @NotNull Runnable task) {
        // Converts chunk coordinates to the chunk's corner block, so the task goes to whichever
        // region owns that chunk.
        run(chunk(world, chunkX, chunkZ), task);
    }

    @Override
    public @NotNull Task runLater(@NotNull Location location, @NotNull Runnable task, long delayTicks) {
        if (stopping()) return NOT_SCHEDULED;
        return new Wrapped(scheduler.runAtLocationLater(location, task, ticks(delayTicks)));
    }

    @Override
    public @NotNull Task runLater(@NotNull World world, int chunkX, int chunkZ, @NotNull Runnable task, long delayTicks) {
        return runLater(chunk(world, chunkX, chunkZ), task, delayTicks);
    }

    @Override
    public @NotNull Task runTimer(@NotNull Location location, @NotNull Runnable task, long delayTicks, long periodTicks) {
        if (stopping()) return NOT_SCHEDULED;
        return new Wrapped(scheduler.runAtLocationTimer(location, task, ticks(delayTicks), ticks(periodTicks)));
    }

    @Override
    public boolean run(@NotNull Entity entity, @NotNull Runnable task, @Nullable Runnable retired) {
        // An invalid entity is refused up front with false, and neither the task nor the retired
        // callback runs.
        if (stopping() || !entity.isValid()) return false;
        scheduler.runAtEntityWithFallback(entity, ignored -> task.run(), retired != null ? retired : NOTHING);
        return true;
    }

    @Override
    public @Nullable Task runLater(@NotNull Entity entity, @NotNull Runnable task, @Nullable Runnable retired, long delayTicks) {
        if (stopping() || !entity.isValid()) return null;
        // The caller gets this handle rather than FoliaLib's, because FoliaLib's WrappedTask only
        // becomes known when handle::run is first called with it.
        var handle = new EntityTask(task, retired);
        scheduler.runAtEntityLater(entity, handle::run, handle::retire, ticks(delayTicks));
        return handle;
    }

    @Override
    public @Nullable Task runTimer(@NotNull Entity entity, @NotNull Runnable task, @Nullable Runnable retired, long delayTicks, long periodTicks) {
        if (stopping() || !entity.isValid()) return null;
        var handle = new EntityTask(task, retired);
        // For a timer, each run stores the latest WrappedTask, so cancel always reaches the live
        // task.
        scheduler.runAtEntityTimer(entity, handle::run, handle::retire, ticks(delayTicks), ticks(periodTicks));
        return handle;
    }

    @Override
    public void runAsync(@NotNull Runnable task) {
        if (stopping()) return;
        scheduler.runAsync(ignored -> task.run());
    }

    @Override
    public boolean isOwnedByCurrentThread(@NotNull Location location) {
        return scheduler.isOwnedByCurrentRegion(location);
    }

    @Override
    public boolean isOwnedByCurrentThread(@NotNull World world, int chunkX, int chunkZ) {
        return scheduler.isOwnedByCurrentRegion(world, chunkX, chunkZ);
    }

    @Override
    public boolean isOwnedByCurrentThread(@NotNull Entity entity) {
        return scheduler.isOwnedByCurrentRegion(entity);
    }

    private static boolean stopping() {
        return Bukkit.isStopping();
    }

    /**
     * Clamps delays and periods to at least one tick: 0 and -5 become 1, while 20 stays 20.
     */
    static long ticks(long requested) {
        return Math.max(1L, requested);
    }

    private static Location chunk(World world, int x, int z) {
        // Shifting left by 4 multiplies by 16: chunk (3, -2) becomes block (48, 0, -32).
        return new Location(world, x << 4, 0.0, z << 4);
    }

    private record Wrapped(WrappedTask task) implements Task {
        @Override
        public void cancel() {
            task.cancel();
        }

        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }
    }

    /**
     * Fields are volatile because cancel can be called from another thread while the entity's
     * owning thread runs run or retire.
     */
    static final class EntityTask implements Task {
        private final Runnable task;
        private final @Nullable Runnable retired;
        private volatile boolean cancelled;
        private volatile @Nullable WrappedTask scheduled;

        EntityTask(@NotNull Runnable task, @Nullable Runnable retired) {
            this.task = task;
            this.retired = retired;
        }

        /**
         * The handle is stored before the flag is checked. If cancel came first, the scheduled
         * task is cancelled here and the body is skipped, which also stops a timer from repeating.
         */
        void run(@NotNull WrappedTask scheduled) {
            this.scheduled = scheduled;
            if (cancelled) {
                scheduled.cancel();
            } else {
                task.run();
            }
        }

        void retire() {
            // The retired callback is suppressed once the caller has cancelled.
            if (!cancelled && retired != null) retired.run();
        }

        @Override
        public void cancel() {
            // Setting the flag before reading scheduled, while run writes scheduled before reading
            // the flag, means at least one side sees the other through the volatile fields.
            cancelled = true;
            var current = scheduled;
            if (current != null) current.cancel();
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
