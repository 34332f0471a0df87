package fr.syrelia.machineengine.api.upgrade;

import fr.syrelia.machineengine.api.item.ItemData;
import fr.syrelia.machineengine.api.item.Items;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.resource.ResourceVariant;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The resolution of the items a player holds to upgrade types — and back, for giving an upgrade back.
 * <p>
 * The resolver is installed through {@link #setAccess}; with none installed, only the item id fallback
 * resolves upgrades and no upgrade has an item to give back.
 * </p>
 */
public final class UpgradeItems {

    /**
     * The installed resolver between upgrade items and upgrade keys.
     */
    public interface Access {

        /**
         * Returns the upgrade installed by the given item variant, or <code>null</code> when the item is not an
         * installer.
         */
        @Nullable Key upgradeOf(@NotNull ResourceVariant item);

        /**
         * Returns the item giving an upgrade back, or <code>null</code> when it has none: installed upgrades of
         * the type stay in their machine.
         */
        @Nullable ResourceVariant itemOf(@NotNull Key upgrade);

        /**
         * Called when a variant resolves to an upgrade only through its item id.
         */
        default void usedIdFallback(@NotNull Key item) {
        }

    }

    /**
     * Volatile, so a resolver installed on one thread is seen by lookups on other threads.
     */
    private static volatile @Nullable Access access;

    private UpgradeItems() {
    }

    /**
     * Installs (or removes, with <code>null</code>) the resolver answering every lookup of this class.
     *
     * @param value the resolver, or <code>null</code> to remove it
     */
    @ApiStatus.Internal
    public static void setAccess(@Nullable Access value) {
        access = value;
    }

    /**
     * Returns the upgrade installed by the given item variant, or <code>null</code> when the item installs none.
     * <p>
     * The resolver's answer wins; when it has none, the upgrade registered under the item's id is used and the
     * resolver is told about that fallback.
     * </p>
     *
     * @param item     the variant to resolve
     * @param upgrades the registry upgrades are looked up in
     *
     * @return its upgrade, or <code>null</code>
     */
    public static @Nullable UpgradeType upgradeOf(@NotNull ResourceVariant item,
                                                  @NotNull Registry<UpgradeType> upgrades) {
        // Only the ITEM type resolves. Any other resource type returns null before the resolver is
        // consulted.
        if (item.type() != Items.ITEM) {
            return null; // only items install upgrades.
        }
        // The field is read once, so a single lookup uses one resolver even if setAccess runs at
        // the same time.
        Access current = access;
        Key named = current != null ? current.upgradeOf(item) : null;
        if (named != null) {
            // A key from the resolver that is missing from the registry gives null. The item-id
            // fallback is not tried.
            return upgrades.get(named).orElse(null);
        }
        ItemData data = item.components().get(Items.DATA);
        if (data == null) {
            return null;
        }
        UpgradeType byId = upgrades.get(data.item()).orElse(null);
        // The resolver is only told about a fallback that actually found an upgrade.
        if (byId != null && current != null) {
            current.usedIdFallback(data.item());
        }
        return byId;
    }

    /**
     * Returns the item giving the given upgrade back, or <code>null</code> when no item installs it (the upgrade
     * stays in its machine) or no resolver is present.
     *
     * @param upgrade the upgrade
     *
     * @return the reverse item, or <code>null</code>
     */
    public static @Nullable ResourceVariant itemOf(@NotNull UpgradeType upgrade) {
        Access current = access;
        // There is no id fallback in this direction, so without a resolver nothing can be taken
        // back out.
        return current == null ? null : current.itemOf(upgrade.key());
    }

}
