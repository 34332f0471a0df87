package fr.syrelia.machineengine.nms.v1_20_6;

import fr.syrelia.machineengine.api.platform.WorldFluidNms;
import fr.syrelia.machineengine.nms.ReflectiveNms;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;

/**
 * The 1.20.6 module: the open inventory through the API and world fluids through
 * {@link WorldFluidAccess}. This version has neither player input nor the glider component,
 * which the reflective answers report.
 */
public final class VersionNms extends ReflectiveNms {

    @Override
    public @NotNull String name() {
        return "1.20.6";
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
