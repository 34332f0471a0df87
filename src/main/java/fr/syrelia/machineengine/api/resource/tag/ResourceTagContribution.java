package fr.syrelia.machineengine.api.resource.tag;

import fr.syrelia.machineengine.api.resource.ResourceType;

import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * Additive group-tag contribution collected during resource registration.
 *
 * @param key implementer-owned contribution key
 * @param tag shared group tag
 * @param members contributed resource-owned types
 */
public record ResourceTagContribution(@NotNull Key key, @NotNull Key tag,
                                      @NotNull Set<ResourceType> members) implements Keyed {

    /**
     * Creates a group-tag contribution with an immutable copy of {@code members}.
     *
     * @param key implementer-owned contribution key
     * @param tag shared group tag
     * @param members contributed resource-owned types
     * @throws NullPointerException if {@code members} or one of its elements is null
     */
    public ResourceTagContribution {
        // Set.copyOf detaches the record from the caller's set and silently collapses duplicate
        // members.
        members = Set.copyOf(members);
    }

    /**
     * @param key implementer-owned contribution key
     * @param tag shared group tag
     * @param members contributed resource-owned types
     * @return a group-tag contribution
     * @throws NullPointerException if {@code members} or one of its elements is null
     */
    public static @NotNull ResourceTagContribution of(final @NotNull Key key,
                                                      final @NotNull Key tag,
                                                      final @NotNull ResourceType... members) {
        // Set.of throws IllegalArgumentException on duplicate members, which the canonical
        // constructor alone would accept. The constructor then copies the set again.
        return new ResourceTagContribution(key, tag, Set.of(members));
    }

    /**
     * @return implementer-owned contribution key
     */
    @Override
    public @NotNull Key key() {
        return this.key;
    }
}
