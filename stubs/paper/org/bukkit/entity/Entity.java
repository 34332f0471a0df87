// Stand-in for Bukkit's Entity (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * An entity in a world.
 */
public interface Entity {

    /**
     * @return a copy of the entity's location
     */
    @NotNull Location getLocation();

    @NotNull World getWorld();

    @NotNull UUID getUniqueId();

    /**
     * @return a copy of the entity's velocity, in blocks per tick
     */
    @NotNull Vector getVelocity();

    void setVelocity(@NotNull Vector velocity);

    /**
     * Takes the entity out of its world.
     */
    void remove();

    int getFireTicks();

    void setFireTicks(int ticks);

    int getFreezeTicks();

    void setFreezeTicks(int ticks);

    /**
     * @return whether the entity is alive and still in its world
     */
    boolean isValid();

    /**
     * @return the scheduler running tasks on the thread that owns this entity
     */
    @NotNull EntityScheduler getScheduler();

    /**
     * @return whether the entity died or was removed
     */
    boolean isDead();
}
