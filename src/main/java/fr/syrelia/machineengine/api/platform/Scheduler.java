package fr.syrelia.machineengine.api.platform;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Task scheduling for global, location, chunk and entity bound work, on both regular servers and
 * Folia.
 */
@ApiStatus.NonExtendable
public interface Scheduler {

    /**
     * Whether the server is Folia.
     */
    boolean isFolia();

    /**
     * Global task, not bound to a location, chunk or entity.
     */
    void run(@NotNull Runnable task);

    /**
     * The delay is in server ticks.
     */
    @NotNull Task runLater(@NotNull Runnable task, long delayTicks);

    /**
     * The first run comes after delayTicks, and each later run comes periodTicks after the one
     * before.
     */
    @NotNull Task runTimer(@NotNull Runnable task, long delayTicks, long periodTicks);

    /**
     * Runs for the region owning the location.
     */
    void run(@NotNull Location location, @NotNull Runnable task);

    /**
     * chunkX and chunkZ are chunk coordinates, not block coordinates.
     */
    void run(@NotNull World world, int chunkX, int chunkZ, @NotNull Runnable task);

    @NotNull Task runLater(@NotNull Location location, @NotNull Runnable task, long delayTicks);

    @NotNull Task runLater(@NotNull World world, int chunkX, int chunkZ, @NotNull Runnable task, long delayTicks);

    @NotNull Task runTimer(@NotNull Location location, @NotNull Runnable task, long delayTicks, long periodTicks);

    /**
     * Runs the task for the entity; {@code retired} is run instead when the entity is gone.
     *
     * @return whether the task was scheduled.
     */
    boolean run(@NotNull Entity entity, @NotNull Runnable task, @Nullable Runnable retired);

    /**
     * @return the task, or null if it could not be scheduled.
     */
    @Nullable Task runLater(@NotNull Entity entity, @NotNull Runnable task,
                            @Nullable Runnable retired, long delayTicks);

    /**
     * @return the task, or null if it could not be scheduled.
     */
    @Nullable Task runTimer(@NotNull Entity entity, @NotNull Runnable task,
                            @Nullable Runnable retired, long delayTicks, long periodTicks);

    /**
     * Not bound to any region, so it is not run for a location, chunk or entity.
     */
    void runAsync(@NotNull Runnable task);

    /**
     * Tells whether the current thread owns the region of the location.
     */
    boolean isOwnedByCurrentThread(@NotNull Location location);

    boolean isOwnedByCurrentThread(@NotNull World world, int chunkX, int chunkZ);

    boolean isOwnedByCurrentThread(@NotNull Entity entity);
}
