package fr.syrelia.machineengine.api.resource;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.config.ConfigKey;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The built-in {@code fluid} category, with its built-in {@link #water()} and {@link #lava()} types,
 * which map to the Minecraft water and lava fluids and are tinted in the menus. Other fluid types
 * can be created in the same category.
 *
 * Fluid amounts are counted in the unit configured in {@code config.yml}, and one bucket is worth
 * {@link #bucket()} of them. The default is {@code 1000 mB}.
 *
 * The category and the built-in types are built lazily by {@link BuiltInResources#get()}, the first
 * time something asks for them.
 */
public final class Fluids {

    /** The category key, {@code fluid}. */
    public static final Key CATEGORY_KEY = MachineEngineKeys.key("fluid");

    /** The key of the built-in water variant. */
    public static final Key WATER_KEY = MachineEngineKeys.key("fluid/water");

    /** The key of the built-in lava variant. */
    public static final Key LAVA_KEY = MachineEngineKeys.key("fluid/lava");

    /** The Minecraft water fluid. */
    public static final Key WORLD_WATER = Key.key("minecraft", "water");

    /** The Minecraft lava fluid. */
    public static final Key WORLD_LAVA = Key.key("minecraft", "lava");

    /** Config: the unit shown after fluid amounts. */
    public static final ConfigKey<String> UNIT = ConfigKey.string("resources.fluid.unit", "mB")
        .comment("Unit shown after fluid amounts.")
        .restartOnly();

    /** Config: the decimal scale of fluid amounts. */
    public static final ConfigKey<Integer> SCALE = ConfigKey.integer("resources.fluid.scale", 0, 0, 18)
        .comment("Decimal digits of fluid amounts.")
        .restartOnly();

    /** Config: how many units a full bucket is worth. */
    public static final ConfigKey<Long> BUCKET = ConfigKey.whole("resources.fluid.bucket", 1000L, 1L, 1_000_000_000L)
        .comment("Amount of fluid in one bucket (and one source block).")
        .restartOnly();

    /** Config: the color of water in menus, {@code "#RRGGBB"}. */
    public static final ConfigKey<Integer> WATER_COLOR = ConfigKey.color("resources.fluid.water-color", 0x3F76E4)
        .comment("Color of water in menus, \"#RRGGBB\" (quote it).")
        .restartOnly();

    /** Config: the color of lava in menus, {@code "#RRGGBB"}. */
    public static final ConfigKey<Integer> LAVA_COLOR = ConfigKey.color("resources.fluid.lava-color", 0xE0641A)
        .comment("Color of lava in menus, \"#RRGGBB\" (quote it).")
        .restartOnly();

    /**
     * Holds only constants and shortcuts; it is never instantiated.
     */
    private Fluids() {
    }

    /**
     * Get the fluid category.
     *
     * @return the fluid category.
     */
    @NotNull
    public static ResourceCategory category() {
        // Each call reads the snapshot, and the first call anywhere builds it from the live
        // configuration.
        return BuiltInResources.get().fluidCategory();
    }

    /**
     * Get the water variant type.
     *
     * @return the water variant type.
     */
    @NotNull
    public static FluidType water() {
        return BuiltInResources.get().water();
    }

    /**
     * Get the lava variant type.
     *
     * @return the lava variant type.
     */
    @NotNull
    public static FluidType lava() {
        return BuiltInResources.get().lava();
    }

    /**
     * Is this the key of one of the built-in vanilla fluids, {@link #WATER_KEY} or {@link #LAVA_KEY}?
     *
     * @param key the type key.
     * @return {@code true} for water and lava.
     */
    public static boolean isVanillaKey(@NotNull Key key) {
        return key.equals(WATER_KEY) || key.equals(LAVA_KEY);
    }

    /**
     * How many units of fluid are worth one bucket.
     *
     * @return the bucket size, in units.
     */
    public static long bucket() {
        // Bounded by BUCKET to 1..1_000_000_000, with 1000 by default, so it is never zero.
        return BuiltInResources.get().bucket();
    }

    /**
     * A predicate matching any fluid.
     *
     * @return the fluid predicate.
     */
    @NotNull
    public static ResourcePredicate any() {
        return ResourcePredicate.category(category());
    }

    /**
     * Create a fluid type in the fluid category.
     *
     * @param key the type key.
     * @return the fluid variant type.
     */
    @NotNull
    public static ResourceType create(@NotNull Key key) {
        // The new type has no color and empty default components.
        return ResourceType.of(key, category());
    }

    /**
     * Create a fluid type in the fluid category with an explicit color.
     *
     * @param key the type key.
     * @param color the color for menus, {@code 0xRRGGBB}.
     * @return the fluid variant type.
     */
    @NotNull
    public static ResourceType create(@NotNull Key key, int color) {
        // ResourceType.of keeps only the low 24 bits: 0xFF3F76E4 becomes 0x3F76E4.
        return ResourceType.of(key, category(), color);
    }

    /**
     * Does this type belong to the fluid category? The way to ask "is it a fluid" without
     * knowing which precise fluid.
     *
     * @param type the variant type.
     * @return {@code true} if it is a fluid.
     */
    public static boolean isFluid(@NotNull ResourceType type) {
        // Identity comparison: a type whose category comes from a separate builder, or from a
        // separate BuiltInResources.create call, is not a fluid, even when the keys are equal.
        return type.category() == category();
    }

    /**
     * The Minecraft fluid of a type the engine knows how to interact with.
     *
     * @param type the variant type.
     * @return the matching Minecraft fluid, or {@code null} when the engine does not know it.
     */
    @Nullable
    public static Key worldFluid(@NotNull ResourceType type) {
        // Identity comparisons: a type created through create with WATER_KEY is a different
        // instance, so it yields null.
        if (type == water()) {
            return WORLD_WATER;
        } else if (type == lava()) {
            return WORLD_LAVA;
        }
        return null;
    }

    /**
     * The fluid type of a Minecraft fluid, from its {@link #WORLD_WATER} / {@link #WORLD_LAVA}
     * keys.
     *
     * @param worldFluid the Minecraft fluid key.
     * @return the matching variant type, or {@code null} when the engine does not know it.
     */
    @Nullable
    public static ResourceType fromWorld(@NotNull Key worldFluid) {
        // Key equality, so any key with the same namespace and value matches, not only these
        // constants.
        if (worldFluid.equals(WORLD_WATER)) {
            return water();
        } else if (worldFluid.equals(WORLD_LAVA)) {
            return lava();
        }
        // Any other fluid key yields null.
        return null;
    }
}
