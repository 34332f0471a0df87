// Stand-in for Bukkit's PotionEffectType (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.potion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of potion effect. The server makes the known kinds; each registers itself under its key.
 */
public class PotionEffectType {

    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new ConcurrentHashMap<>();

    private final NamespacedKey key;

    protected PotionEffectType(@NotNull NamespacedKey key) {
        this.key = key;
        BY_KEY.put(key, this);
    }

    /**
     * @return the kind with this key, or null when the server knows none
     */
    public static @Nullable PotionEffectType getByKey(@NotNull NamespacedKey key) {
        return BY_KEY.get(key);
    }

    public @NotNull NamespacedKey getKey() {
        return key;
    }
}
