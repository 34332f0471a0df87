// Stand-in for Bukkit's LivingEntity (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.entity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entity with health and effects.
 */
public interface LivingEntity extends Entity, Attributable {

    /**
     * @return whether the effect was added
     */
    boolean addPotionEffect(@NotNull PotionEffect effect);

    void damage(double amount);

    /**
     * @return the first non-air block on the line of sight within the distance, or null
     */
    @Nullable Block getTargetBlockExact(int maxDistance);

    /**
     * @return the first block on the line of sight within the distance that is not air, fluids
     *         counting as the mode says, or null
     */
    @Nullable Block getTargetBlockExact(int maxDistance, @NotNull FluidCollisionMode fluids);

    /**
     * @return the location of the entity's eyes
     */
    @NotNull Location getEyeLocation();
}
