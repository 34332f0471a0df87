/*
 * Base for machine Bukkit events. It holds the machine instance and derives the machine type key,
 * the Bukkit world and a block location from the machine's stored position.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.world.BlockPosition;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Base event keyed by machine instance and position. */
public abstract class MachineEvent extends Event {

    private final MachineInstance machine;

    protected MachineEvent(@NotNull MachineInstance machine) {
        super(!Bukkit.isPrimaryThread());
        this.machine = machine;
    }

    public @NotNull MachineInstance getMachine() {
        return machine;
    }

    public @NotNull Key getMachineType() {
        return machine.type().key();
    }

    /**
     * Converts the Adventure world key into a NamespacedKey and looks the world up by key; returns
     * null when no loaded world has that key.
     */
    public @Nullable World getWorld() {
        Key world = machine.position().world();
        return Bukkit.getWorld(new NamespacedKey(world.namespace(), world.value()));
    }

    public @Nullable Location getLocation() {
        World world=getWorld();
        BlockPosition pos=machine.position().position();
        // Integer block coordinates give the block's corner, for example 10.0, 64.0, -3.0, not its
        // centre; a null world gives a null location.
        return world==null?null:new Location(world,pos.x(),pos.y(),pos.z());
    }
}
