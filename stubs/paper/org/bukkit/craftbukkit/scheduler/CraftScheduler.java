// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stand-in server's scheduler. Sync tasks wait in a queue ordered by their due tick and run on
 * the main thread when the server calls {@link #mainThreadHeartbeat()} once a tick; async tasks run
 * at once on a small thread pool. Tasks may be scheduled and cancelled from any thread. On this
 * server the global region and entity schedulers are the main thread too.
 */
public final class CraftScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
    private final Set<Task> asyncPending = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async thread");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int lastId;

    /**
     * Runs the sync tasks due at the new tick, in due order; repeating ones are queued again one
     * period later. Tasks added meanwhile run on a later tick.
     */
    public void mainThreadHeartbeat() {
        long tick;
        synchronized (queue) {
            tick = ++currentTick;
        }
        while (true) {
            Task task;
            synchronized (queue) {
                if (queue.isEmpty() || queue.peek().due > tick) return;
                task = queue.poll();
            }
            if (task.cancelled) continue;
            task.run();
            if (task.period > 0 && !task.cancelled) {
                synchronized (queue) {
                    task.due = tick + task.period;
                    queue.add(task);
                }
            }
        }
    }

    @Override
    public @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task) {
        return runTaskLater(plugin, task, 1L);
    }

    @Override
    public @NotNull BukkitTask runTaskLater(@NotNull Plugin plugin, @NotNull Runnable task, long delay) {
        return schedule(plugin, ignored -> task.run(), delay, 0L);
    }

    @Override
    public @NotNull BukkitTask runTaskTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period) {
        return schedule(plugin, ignored -> task.run(), delay, Math.max(1L, period));
    }

    @Override
    public @NotNull BukkitTask runTaskAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task) {
        return async(plugin, ignored -> task.run());
    }

    @Override
    public void cancelTasks(@NotNull Plugin plugin) {
        synchronized (queue) {
            queue.forEach(task -> task.cancelled |= task.owner == plugin);
        }
        asyncPending.forEach(task -> task.cancelled |= task.owner == plugin);
    }

    @Override
    public @NotNull ScheduledTask run(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task) {
        return schedule(plugin, task::accept, 1L, 0L);
    }

    @Override
    public @NotNull ScheduledTask runDelayed(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task::accept, delayTicks, 0L);
    }

    @Override
    public @NotNull ScheduledTask runNow(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task) {
        return async(plugin, task::accept);
    }

    /**
     * The scheduler of one entity: its tasks run on the main thread while the entity is valid;
     * once it is not, a due task is dropped and its retired callback runs instead.
     */
    public @NotNull EntityScheduler entity(@NotNull Entity entity) {
        return new EntityScheduler() {
            @Override
            public @Nullable ScheduledTask run(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task, @Nullable Runnable retired) {
                return runDelayed(plugin, task, retired, 1L);
            }

            @Override
            public @Nullable ScheduledTask runDelayed(@NotNull Plugin plugin, @NotNull Consumer<ScheduledTask> task,
                                                      @Nullable Runnable retired, long delayTicks) {
                if (!entity.isValid()) return null;
                return schedule(plugin, scheduled -> {
                    if (entity.isValid()) {
                        task.accept(scheduled);
                    } else if (retired != null) {
                        retired.run();
                    }
                }, delayTicks, 0L);
            }
        };
    }

    private Task async(Plugin plugin, Consumer<Task> body) {
        Task scheduled = new Task(plugin, body, 0L, nextId());
        asyncPending.add(scheduled);
        pool.execute(() -> {
            asyncPending.remove(scheduled);
            if (!scheduled.cancelled) scheduled.run();
        });
        return scheduled;
    }

    private Task schedule(Plugin plugin, Consumer<Task> body, long delay, long period) {
        Task task = new Task(plugin, body, period, nextId());
        synchronized (queue) {
            task.due = currentTick + Math.max(1L, delay);
            queue.add(task);
        }
        return task;
    }

    private synchronized int nextId() {
        return ++lastId;
    }

    /**
     * A queued task; a repeating one has a period above zero.
     */
    static final class Task implements BukkitTask, ScheduledTask {
        private final Plugin owner;
        private final Consumer<Task> body;
        private final long period;
        private final int id;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin owner, Consumer<Task> body, long period, int id) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.id = id;
        }

        /**
         * A task that throws is logged under its plugin; the scheduler goes on.
         */
        void run() {
            try {
                body.accept(this);
            } catch (Throwable throwable) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " generated an exception", throwable);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
