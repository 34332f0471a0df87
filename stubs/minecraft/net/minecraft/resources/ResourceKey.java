// Stand-in for Minecraft's ResourceKey (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/**
 * The id of an entry together with the id of the registry it belongs to.
 *
 * @param <T> the type of the entry
 */
public final class ResourceKey<T> {

    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** The key of a registry, such as {@code minecraft:worldgen/biome}. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier location) {
        return new ResourceKey<>(new ResourceLocation("minecraft", "root"), at(location));
    }

    /** The key of an entry of a registry. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new ResourceKey<>(registry.location, at(location));
    }

    private static ResourceLocation at(Identifier id) {
        return id instanceof ResourceLocation location ? location
                : new ResourceLocation(id.getNamespace(), id.getPath());
    }

    /** The entry's id (26.x name). */
    public Identifier identifier() {
        return location;
    }

    /** The entry's id (name before 26.x). */
    public ResourceLocation location() {
        return location;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceKey<?> key && registry.equals(key.registry) && location.equals(key.location);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
