// Stand-in for Bukkit's NamespacedKey (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@code namespace:key} pair, also an Adventure {@link Key}.
 */
public final class NamespacedKey implements Key {

    private final String namespace;
    private final String key;

    /**
     * @throws IllegalArgumentException if either part holds characters a key cannot hold
     */
    public NamespacedKey(@NotNull String namespace, @NotNull String key) {
        if (!valid(namespace, false) || !valid(key, true)) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /**
     * A key in the {@code minecraft} namespace.
     */
    public static @NotNull NamespacedKey minecraft(@NotNull String key) {
        return new NamespacedKey("minecraft", key);
    }

    /**
     * Reads {@code namespace:key}, or a bare {@code key} in the {@code minecraft} namespace; upper case is lowered.
     *
     * @return the key, or null when the text is not a valid key
     */
    public static @Nullable NamespacedKey fromString(@NotNull String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        int colon = lower.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : lower.substring(0, colon);
        String key = lower.substring(colon + 1);
        if (namespace.isEmpty()) {
            namespace = "minecraft";
        }
        return !key.isEmpty() && valid(namespace, false) && valid(key, true) ? new NamespacedKey(namespace, key) : null;
    }

    private static boolean valid(String part, boolean path) {
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) {
                return false;
            }
        }
        return true;
    }

    public @NotNull String getKey() {
        return key;
    }

    @Override
    public @NotNull String namespace() {
        return namespace;
    }

    @Override
    public @NotNull String value() {
        return key;
    }

    @Override
    public @NotNull String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key that && namespace.equals(that.namespace()) && key.equals(that.value());
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
