package fr.syrelia.machineengine.craftengine.item;

import fr.syrelia.machineengine.api.item.UpgradeItem;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.upgrade.UpgradeItems;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.momirealms.craftengine.bukkit.api.BukkitAdaptor;
import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.core.item.ItemDefinition;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves upgrades through CraftEngine's item behaviours.
 *
 * <p>An item's upgrade is declared by its {@link UpgradeItem} behaviour. The item for an upgrade is the one
 * declaring it, or else the item whose id is the upgrade's key. The looked-up items are cached until
 * CraftEngine reloads.
 */
public final class CraftEngineUpgradeItems implements UpgradeItems.Access, Listener {
    private final Logger logger;
    /** The item per upgrade; an empty {@link Optional} caches an absent one. */
    private final Map<Key, Optional<ResourceVariant>> items = new ConcurrentHashMap<>();
    /** The ids already warned about for the id fallback, so each is reported once. */
    private final Set<Key> reported = ConcurrentHashMap.newKeySet();

    public CraftEngineUpgradeItems(@NotNull Logger logger) {
        this.logger = logger;
    }

    @Override
    @Nullable
    public Key upgradeOf(@NotNull ResourceVariant item) {
        ItemStack stack = PaperItems.toItemStack(item, 1);
        if (stack == null) return null;
        // The first UpgradeItem behaviour found decides. The result is null when no stack can be
        // built or the stack declares no upgrade.
        Key[] found = new Key[1];
        BukkitAdaptor.adapt(stack).getBehavior().ifPresent(behavior -> behavior.let(
                UpgradeItem.class, upgrade -> {
                    if (found[0] == null) found[0] = upgrade.upgrade();
                }));
        return found[0];
    }

    @Override
    @Nullable
    public ResourceVariant itemOf(@NotNull Key upgrade) {
        // Misses are cached too, as an empty Optional, so an unknown upgrade is scanned only once
        // until the next reload.
        return items.computeIfAbsent(upgrade, CraftEngineUpgradeItems::lookup).orElse(null);
    }

    private static Optional<ResourceVariant> lookup(Key upgrade) {
        Key id = null;
        for (ItemDefinition item : CraftEngineItems.loadedItems().values()) {
            Key[] named = new Key[1];
            item.behavior().let(UpgradeItem.class,
                    behavior -> named[0] = behavior.upgrade());
            // An item declaring the upgrade wins. Without one, the upgrade key itself is tried as
            // an item id.
            if (upgrade.equals(named[0])) {
                // Rebuilt from its string form as an Adventure key.
                id = Key.key(item.id().asString());
                break;
            }
        }
        var stack = PaperItems.itemOf(id != null ? id : upgrade);
        return stack == null ? Optional.empty() : Optional.of(PaperItems.toResource(stack).variant());
    }

    @Override
    public void usedIdFallback(@NotNull Key item) {
        // Set.add returns false on repeats, so each item warns once. The reload handler clears
        // items but not reported.
        if (reported.add(item)) logger.warning("Item " + item.asString()
                + " is used as an upgrade because its id is the upgrade's key; give it the machineengine:upgrade item behavior (the id rule will be removed)");
    }

    /** Drops the cached items so they are looked up again after a reload. */
    @EventHandler
    public void onCraftEngineReload(CraftEngineReloadEvent event) {
        items.clear();
    }

}
