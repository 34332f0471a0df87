package fr.syrelia.machineengine.api.resource.tag;

import fr.syrelia.machineengine.api.resource.ResourceType;

import java.util.Map;
import java.util.Set;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Frozen group-tag database.
 *
 * <p>Group tags relate resource-owned {@link ResourceType resource types}. Item tags are domain
 * vocabulary only: <strong>there is no registry-backed item-tag identity model at this stage of
 * the library</strong>. {@link #containsItem(Key, Key)} therefore has a single explicit
 * false-returning default.</p>
 */
public interface ResourceTags {

    /** Group-tag database with no tags. */
    public static final ResourceTags EMPTY = of(Map.of());

    /**
     * Creates a tag database from a copy of the supplied relations.
     *
     * @param tags relations to copy
     * @return a group-tag database
     * @throws NullPointerException if {@code tags}, a tag key, or a member set is null
     */
    public static @NotNull ResourceTags of(final @NotNull Map<Key, Set<ResourceType>> tags) {
        // Map.copyOf rejects null keys and values and detaches the map from the caller. Only the
        // map is copied; each member set is held as given.
        final Map<Key, Set<ResourceType>> copy = Map.copyOf(tags);
        return new ResourceTags() {
            @Override
            public @NotNull Set<ResourceType> members(final @NotNull Key tag) {
                // Unknown tags yield an empty set, so members never returns null and contains
                // needs no null check.
                return copy.getOrDefault(tag, Set.of());
            }

            @Override
            public @NotNull Set<Key> tags() {
                // The key set of an immutable map, so callers cannot modify it.
                return copy.keySet();
            }
        };
    }

    /**
     * @param tag group tag key
     * @return contributed resource types, never null
     * @throws NullPointerException if {@code tag} is null
     */
    public @NotNull Set<ResourceType> members(@NotNull Key tag);

    /**
     * @return group tag keys present in this database
     */
    public @NotNull Set<Key> tags();

    /**
     * @param tag group tag key
     * @param type resource type
     * @return {@code true} when the type belongs to the group
     * @throws NullPointerException if {@code tag} or {@code type} is null
     */
    public default boolean contains(final @NotNull Key tag, final @NotNull ResourceType type) {
        // Built on members, so an implementation only needs to override members to keep contains
        // consistent with it.
        return this.members(tag).contains(type);
    }

    /**
     * Item-tag identity has not been introduced yet. This explicit default never matches.
     *
     * @param tag item tag key
     * @param item item key
     * @return always {@code false}
     */
    public default boolean containsItem(final @NotNull Key tag, final @NotNull Key item) {
        // Both arguments are ignored and never null-checked.
        return false;
    }
}
