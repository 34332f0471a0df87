package fr.syrelia.machineengine.api.item;

import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A contribution to an item tag.
 *
 * @param key contribution id
 * @param tag item tag receiving the contribution
 * @param items item ids added directly
 * @param includes item-tag ids included in the tag
 */
public record ItemTagContribution(
        @NotNull Key key,
        @NotNull Key tag,
        @NotNull Set<Key> items,
        @NotNull Set<Key> includes) implements Keyed {

    public ItemTagContribution {
        Objects.requireNonNull(key);
        Objects.requireNonNull(tag);
        // The sets are copied to immutable ones, so later changes to the caller's sets are not
        // seen. Set.copyOf throws on a null set or null element.
        items = Set.copyOf(items);
        includes = Set.copyOf(includes);
    }

    @Override
    public @NotNull Key key() {
        return key;
    }

    public @NotNull Key tag() {
        return tag;
    }

    public @NotNull Set<Key> items() {
        return items;
    }

    public @NotNull Set<Key> includes() {
        return includes;
    }
}
