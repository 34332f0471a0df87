package fr.syrelia.machineengine.api.platform;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Version-specific server access.
 */
public interface NmsAccess {

    /**
     * The name of this access implementation.
     */
    @NotNull String name();

    /**
     * The top inventory of the view the human has open.
     */
    @NotNull Inventory topInventory(@NotNull HumanEntity human);

    /**
     * The movement keys the player is pressing, or null if unavailable.
     */
    @Nullable PlayerInput input(@NotNull Player player);

    /**
     * Sets whether the item allows gliding.
     *
     * @return whether it could be set.
     */
    boolean setGlider(@NotNull ItemMeta meta, boolean glider);

    /**
     * The world fluids access of this version, or null if this server cannot run world fluids.
     */
    @Nullable WorldFluidNms worldFluids();
}
