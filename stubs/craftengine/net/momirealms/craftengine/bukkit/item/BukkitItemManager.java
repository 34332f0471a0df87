// Stand-in for CraftEngine's BukkitItemManager (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.item;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.util.UniqueKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The item manager of the running CraftEngine: the loaded custom items. The stand-in CraftEngine plugin makes
 * the one instance.
 */
public final class BukkitItemManager {

    private static BukkitItemManager instance;

    private final Map<Key, BukkitItemDefinition> items = new ConcurrentHashMap<>();

    public BukkitItemManager() {
        instance = this;
    }

    public static @NotNull BukkitItemManager instance() {
        return instance;
    }

    /**
     * Replaces the loaded items.
     */
    public void load(@NotNull Collection<BukkitItemDefinition> definitions) {
        items.clear();
        definitions.forEach(definition -> items.put(definition.id(), definition));
    }

    public @NotNull Map<Key, BukkitItemDefinition> loadedItems() {
        return items;
    }

    public @Nullable BukkitItemDefinition byId(@NotNull Key id) {
        return items.get(id);
    }

    public @NotNull List<UniqueKey> itemIdsByTag(@NotNull Key tag) {
        return items.values().stream().filter(item -> item.tags().contains(tag)).map(item -> new UniqueKey(item.id())).toList();
    }
}
