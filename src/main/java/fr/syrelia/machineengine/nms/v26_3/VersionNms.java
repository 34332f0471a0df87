package fr.syrelia.machineengine.nms.v26_3;

import fr.syrelia.machineengine.api.platform.WorldFluidNms;
import fr.syrelia.machineengine.nms.ReflectiveNms;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

/**
 * The 26.3 module: the open inventory through the API and world fluids through
 * {@link WorldFluidAccess}; player input and the glider component go through the reflective
 * lookups, which find them on this version.
 */
public final class VersionNms extends ReflectiveNms {

    @Override
    public @NotNull String name() {
        return "26.3";
    }

    @Override
    public @NotNull Inventory topInventory(@NotNull HumanEntity human) {
        return human.getOpenInventory().getTopInventory();
    }

    @Override
    public @NotNull WorldFluidNms worldFluids() {
        return new WorldFluidAccess();
    }
}
