// Stand-in for Bukkit's Material (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The vanilla block and item types the plugin names.
 */
public enum Material {
    AIR(true, true, 64),
    WATER(true, false, 64),
    LAVA(true, false, 64),
    STONE(true, true, 64),
    CHEST(true, true, 64),
    HOPPER(true, true, 64),
    COMPARATOR(true, true, 64),
    REDSTONE_WIRE(true, false, 64),
    DISPENSER(true, true, 64),
    CAULDRON(true, true, 64),
    WATER_CAULDRON(true, false, 64),
    BUCKET(false, true, 16),
    WATER_BUCKET(false, true, 1),
    IRON_INGOT(false, true, 64),
    // The items of the bundled example definitions.
    COBBLESTONE(true, true, 64),
    GRAVEL(true, true, 64),
    // Menu items: the generated settings menu and the menu buttons' defaults.
    GRAY_STAINED_GLASS_PANE(true, true, 64),
    LIGHT_GRAY_STAINED_GLASS_PANE(true, true, 64),
    BARRIER(true, true, 64),
    LEVER(true, true, 64),
    REPEATER(true, true, 64),
    // The vanilla block and item the stand-in CraftEngine puts custom blocks and items on by default.
    NOTE_BLOCK(true, true, 64),
    PAPER(false, true, 64);

    private final boolean block;
    private final boolean item;
    private final int maxStackSize;
    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    Material(boolean block, boolean item, int maxStackSize) {
        this.block = block;
        this.item = item;
        this.maxStackSize = maxStackSize;
    }

    /**
     * Finds a material by its name or its {@code minecraft:} key, in any case.
     *
     * @return the material, or null when none has that name
     */
    public static @Nullable Material matchMaterial(@NotNull String name) {
        String upper = name.trim().toUpperCase(Locale.ROOT);
        if (upper.startsWith("MINECRAFT:")) {
            upper = upper.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(upper.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public @NotNull NamespacedKey getKey() {
        return key;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    /**
     * @return the default state of this block type
     * @throws IllegalArgumentException when this is not a block
     */
    public @NotNull BlockData createBlockData() {
        return Bukkit.getServer().createBlockData(key.asString());
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * @return how long the block takes to break; negative for blocks that cannot be broken
     */
    public float getHardness() {
        return switch (this) {
            case AIR, REDSTONE_WIRE, REPEATER, COMPARATOR -> 0f;
            case WATER, LAVA -> 100f;
            case BARRIER -> -1f;
            case STONE -> 1.5f;
            case CHEST -> 2.5f;
            case HOPPER, DISPENSER -> 3f;
            case LEVER, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE -> 0.5f;
            case CAULDRON, WATER_CAULDRON -> 2f;
            case NOTE_BLOCK -> 0.8f;
            default -> 0f;
        };
    }
}
