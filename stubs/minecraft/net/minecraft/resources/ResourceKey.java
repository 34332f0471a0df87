// Stand-in for Minecraft's ResourceKey (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/**
 * The id of a registry or of a registry entry. The stand-in makes each key once, so keys are compared as objects.
 *
 * @param <T> the type of the entry
 */
public final class ResourceKey<T> {

    private final ResourceLocation location;

    private ResourceKey(Identifier id) {
        this.location = id instanceof ResourceLocation location ? location
                : new ResourceLocation(id.getNamespace(), id.getPath());
    }

    /** The key of a registry, such as {@code minecraft:worldgen/biome}. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier location) {
        return new ResourceKey<>(location);
    }

    /** The key of an entry of the registry. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new ResourceKey<>(location);
    }

    /** The entry's id (26.x name). */
    public Identifier identifier() {
        return location;
    }

    /** The entry's id (name before 26.x). */
    public ResourceLocation location() {
        return location;
    }
}
