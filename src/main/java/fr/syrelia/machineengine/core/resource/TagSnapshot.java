package fr.syrelia.machineengine.core.resource;

import fr.syrelia.machineengine.api.item.ItemTagContribution;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable {@link ResourceTags}: resource membership from the given map, item membership from
 * the contributed item tags plus a platform source.
 *
 * <p>Item contributions are keyed by tag: several contributions to the same item tag merge their
 * members and includes.
 *
 * <p>Include cycles are tolerated: a tag already visited during a lookup contributes nothing.
 */
public final class TagSnapshot implements ResourceTags {

    private final Map<Key, Set<ResourceType>> resources;
    private final Map<Key, Set<Key>> itemMembers;
    private final Map<Key, Set<Key>> itemIncludes;
    private final ItemTagSource platform;

    public TagSnapshot(
            @NotNull Map<Key, Set<ResourceType>> resources,
            @NotNull Iterable<ItemTagContribution> items,
            @NotNull ItemTagSource platform
    ) {
        // Map.copyOf rejects null keys and values, and later changes to the caller's map do not
        // show here.
        this.resources = Map.copyOf(resources);
        Map<Key, Set<Key>> members = new LinkedHashMap<>();
        Map<Key, Set<Key>> includes = new LinkedHashMap<>();
        for (ItemTagContribution contribution : items) {
            // Contributions to the same tag merge, and duplicate members collapse in the set.
            members.computeIfAbsent(contribution.tag(), k -> new LinkedHashSet<>()).addAll(contribution.items());
            includes.computeIfAbsent(contribution.tag(), k -> new LinkedHashSet<>()).addAll(contribution.includes());
        }
        // The merged sets are frozen so the snapshot cannot change after construction.
        members.replaceAll((k, v) -> Set.copyOf(v));
        includes.replaceAll((k, v) -> Set.copyOf(v));
        this.itemMembers = Map.copyOf(members);
        this.itemIncludes = Map.copyOf(includes);
        this.platform = platform;
    }

    @Override
    public @NotNull Set<ResourceType> members(@NotNull Key tag) {
        return resources.getOrDefault(tag, Set.of());
    }

    @Override
    public @NotNull Set<Key> tags() {
        // This lists resource tags only; item tags are listed by itemTags().
        return resources.keySet();
    }

    @Override
    public boolean containsItem(@NotNull Key tag, @NotNull Key item) {
        // Each lookup starts a fresh visited set, so one query's cycles do not affect the next.
        return containsItem(tag, item, new HashSet<>());
    }

    private boolean containsItem(Key tag, Key item, Set<Key> visited) {
        // The visited set is shared across the whole lookup. A tag reached by two include paths is
        // checked once.
        if (!visited.add(tag)) {
            return false; // include cycle: contributes nothing new
        }
        if (itemMembers.getOrDefault(tag, Set.of()).contains(item)) {
            return true;
        }
        for (Key included : itemIncludes.getOrDefault(tag, Set.of())) {
            if (containsItem(included, item, visited)) {
                return true;
            }
        }
        // The platform is asked only after this tag's contributed members and includes fail. It is
        // asked for every tag visited, including tags that were only reached through an include.
        return platform.contains(tag, item);
    }

    /** Every contributed item tag this snapshot knows about. */
    public @NotNull Set<Key> itemTags() {
        return itemMembers.keySet();
    }
}
