// Stand-in for CraftEngine's Key (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.util;

import org.jetbrains.annotations.NotNull;

/**
 * A namespaced id such as {@code machineengine:crusher}.
 */
public record Key(@NotNull String namespace, @NotNull String value) {

    public static @NotNull Key of(@NotNull String namespace, @NotNull String value) {
        return new Key(namespace, value);
    }

    /**
     * Parses {@code namespace:value}; an id without a namespace is in {@code minecraft}.
     */
    public static @NotNull Key of(@NotNull String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Key("minecraft", id) : new Key(id.substring(0, colon), id.substring(colon + 1));
    }

    public @NotNull String asString() {
        return namespace + ":" + value;
    }

    @Override
    public String toString() {
        return asString();
    }
}
