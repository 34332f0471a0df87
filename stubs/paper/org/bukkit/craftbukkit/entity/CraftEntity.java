// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * An entity of the stand-in server: an id, a position in a world, a velocity, fire and freeze ticks; valid until
 * removed.
 */
public abstract class CraftEntity implements Entity {

    private final UUID id;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private int fireTicks;
    private int freezeTicks;
    private boolean valid = true;

    protected CraftEntity(@NotNull UUID id, @NotNull Location location) {
        this.id = id;
        this.location = location.clone();
    }

    @Override
    public @NotNull UUID getUniqueId() {
        return id;
    }

    @Override
    public @NotNull Location getLocation() {
        return location.clone();
    }

    /**
     * Moves the entity.
     */
    public void setLocation(@NotNull Location location) {
        this.location = location.clone();
    }

    @Override
    public @NotNull Vector getVelocity() {
        return new Vector(velocity.getX(), velocity.getY(), velocity.getZ());
    }

    @Override
    public void setVelocity(@NotNull Vector velocity) {
        this.velocity = new Vector(velocity.getX(), velocity.getY(), velocity.getZ());
    }

    @Override
    public @NotNull World getWorld() {
        return location.getWorld();
    }

    /**
     * Only marks the entity invalid and dead, which differs from Bukkit, where remove also takes
     * the entity out of its world.
     */
    @Override
    public void remove() {
        valid = false;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public int getFreezeTicks() {
        return freezeTicks;
    }

    /**
     * Negative ticks are stored as given in this stub, whereas Bukkit rejects a value below zero
     * with an IllegalArgumentException.
     */
    @Override
    public void setFreezeTicks(int ticks) {
        freezeTicks = ticks;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public @NotNull EntityScheduler getScheduler() {
        return ((CraftScheduler) Bukkit.getScheduler()).entity(this);
    }

    @Override
    public boolean isDead() {
        return !valid;
    }
}
