package fr.syrelia.machineengine.api.item;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * The opt-in behavior marker that identifies an item as an upgrade.
 */
public interface UpgradeItem {

    /** The upgrade key this item grants. */
    @NotNull Key upgrade();
}
