// Stand-in for Bukkit's PotionEffectType (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of potion effect.
 */
public final class PotionEffectType {

    private final NamespacedKey key;

    private PotionEffectType(@NotNull NamespacedKey key) {
        this.key = key;
    }

    /**
     * @return the kind with this key, or null when the server knows none: the stand-in server knows the
     *         {@code minecraft} kinds and no plugin's
     */
    public static @Nullable PotionEffectType getByKey(@NotNull NamespacedKey key) {
        return key.namespace().equals("minecraft") ? new PotionEffectType(key) : null;
    }

    public @NotNull NamespacedKey getKey() {
        return key;
    }
}
