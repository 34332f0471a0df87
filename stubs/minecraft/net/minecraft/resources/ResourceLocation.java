// Stand-in for Minecraft's ResourceLocation (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.resources;

import org.jetbrains.annotations.Nullable;

/**
 * The name {@link Identifier} had before 26.x; both names serve the same ids here.
 */
public final class ResourceLocation extends Identifier {

    ResourceLocation(String namespace, String path) {
        super(namespace, path);
    }

    /** Reads an id, or null when the text is not one. */
    public static @Nullable ResourceLocation tryParse(String text) {
        String[] parts = split(text);
        return parts == null ? null : new ResourceLocation(parts[0], parts[1]);
    }
}
