// Stand-in for Bukkit's PotionEffect (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.potion;

import org.jetbrains.annotations.NotNull;

/**
 * An effect to apply to a living entity.
 *
 * @param type the kind of effect
 * @param duration how long it lasts, in ticks
 * @param amplifier the level minus one
 * @param ambient whether it comes from a beacon-like source
 * @param particles whether it shows particles
 */
public record PotionEffect(@NotNull PotionEffectType type, int duration, int amplifier, boolean ambient,
        boolean particles) {
}
