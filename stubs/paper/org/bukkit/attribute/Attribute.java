// Stand-in for Bukkit's Attribute (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

/**
 * A value of a living entity that modifiers change, such as its movement speed.
 */
public final class Attribute {

    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed");
    public static final Attribute GRAVITY = new Attribute("gravity");
    public static final Attribute JUMP_STRENGTH = new Attribute("jump_strength");
    public static final Attribute WATER_MOVEMENT_EFFICIENCY = new Attribute("water_movement_efficiency");
    /** Names before 1.21.2, of the same attributes. */
    public static final Attribute GENERIC_MOVEMENT_SPEED = MOVEMENT_SPEED;
    public static final Attribute GENERIC_GRAVITY = GRAVITY;
    public static final Attribute GENERIC_JUMP_STRENGTH = JUMP_STRENGTH;

    private final NamespacedKey key;

    private Attribute(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public static Attribute @NotNull [] values() {
        return new Attribute[]{MOVEMENT_SPEED, GRAVITY, JUMP_STRENGTH, WATER_MOVEMENT_EFFICIENCY};
    }

    public @NotNull NamespacedKey getKey() {
        return key;
    }
}
