package fr.syrelia.machineengine.core.resource;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Membership source for item tags, pluggable so {@link TagSnapshot} stays platform-agnostic.
 */
@FunctionalInterface
public interface ItemTagSource {

    /** The source that knows no item tags. */
    ItemTagSource NONE = (tag, item) -> false;

    /** Whether the item — identified by its key, e.g. {@code minecraft:iron_ingot} — is in the tag. */
    boolean contains(@NotNull Key tag, @NotNull Key item);
}
