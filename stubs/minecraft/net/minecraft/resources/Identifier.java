// Stand-in for Minecraft's Identifier (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.resources;

import org.jetbrains.annotations.Nullable;

/**
 * A {@code namespace:path} id. Older versions name it {@link ResourceLocation}; an id equals
 * the other name's id with the same text.
 */
public class Identifier {

    private final String namespace;
    private final String path;

    Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Reads {@code namespace:path}, or a bare path in {@code minecraft}.
     *
     * @throws IllegalArgumentException when the text is not an id
     */
    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) {
            throw new IllegalArgumentException("Not an id: " + text);
        }
        return id;
    }

    /** Reads an id, or null when the text is not one. */
    public static @Nullable Identifier tryParse(String text) {
        String[] parts = split(text);
        return parts == null ? null : new Identifier(parts[0], parts[1]);
    }

    /** The namespace and the path of a valid id, or null. */
    static String @Nullable [] split(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+")
                ? new String[]{namespace, path} : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
