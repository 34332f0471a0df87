// Stand-in for the FoliaLib scheduler library, written from MachineEngine's callers; not the real library. It is packaged inside the plugin jar as the shaded scheduler library.
package fr.syrelia.machineengine.libs.folialib.wrapper.task;

import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scheduled task, handed to its caller and to the task itself. It exists before the platform task
 * it wraps, so it can be cancelled before that task is bound.
 */
public final class WrappedTask {

    private volatile boolean cancelled;
    private volatile @Nullable BukkitTask task;

    /**
     * Binds the platform task. Setting it before reading the flag pairs with cancel(), which sets
     * the flag before reading the task, so a cancel racing the bind always reaches the platform task.
     */
    public void bind(@NotNull BukkitTask task) {
        this.task = task;
        if (cancelled) task.cancel();
    }

    public void cancel() {
        cancelled = true;
        var current = task;
        if (current != null) current.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
