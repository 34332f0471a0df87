/*
 * Defines a fluid resource as an immutable value built through a mutable Builder: setters gather
 * loose fields, and build() assembles them into FluidLook, FluidPhysics and FluidMixing records,
 * whose constructors validate ranges and copy lists. The world mode decides placement, and when no
 * items were set it also decides the bucket projection. A Builder can be seeded from an existing
 * fluid with copy(), adjusted, and built again, since build() snapshots the rule and effect lists
 * rather than sharing them.
 */
package fr.syrelia.machineengine.api.resource.fluid;

import fr.syrelia.machineengine.api.resource.Fluids;
import fr.syrelia.machineengine.api.resource.ResourceCategory;
import fr.syrelia.machineengine.api.resource.ResourceComponents;
import fr.syrelia.machineengine.api.resource.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A fluid resource: its look, physics, mixing rules, effects and items.
 *
 * <p>Whether the fluid appears as a block in the world is decided by its
 * {@link #world()} mode ({@link #placeable()}).</p>
 */
public final class FluidType extends ResourceType {

    private final WorldMode world;
    private final FluidLook look;
    private final FluidPhysics physics;
    private final FluidMixing mixing;
    private final List<FluidEffect> effects;
    private final FluidItems items;

    private FluidType(Builder builder) {
        // A category left unset falls back to Fluids.category(); copy() sets it from the source
        // fluid.
        super(
            builder.key,
            builder.category != null ? builder.category : Fluids.category(),
            builder.components,
            builder.color
        );
        this.world = builder.world;
        // Out-of-range opacity, glow or frameTime set on the builder surface here as
        // IllegalArgumentException from FluidLook, not when the setter was called.
        this.look = builder.look();
        this.physics = new FluidPhysics(
            builder.viscosity,
            builder.spread,
            builder.infiniteSource,
            builder.mixedSource
        );
        // FluidMixing copies the rules, so later mix() calls on the same builder do not reach this
        // fluid.
        this.mixing = new FluidMixing(builder.rules);
        this.effects = List.copyOf(builder.effects);
        // Explicit items always win; otherwise a PLACEABLE fluid gets AUTO and every other mode,
        // VANILLA included, gets NONE.
        this.items = builder.items != null
            ? builder.items
            : builder.world == WorldMode.PLACEABLE ? FluidItems.AUTO : FluidItems.NONE;
    }

    public static @NotNull Builder builder(@NotNull Key key) {
        return new Builder(key);
    }

    public @NotNull WorldMode world() {
        return this.world;
    }

    public boolean placeable() {
        return this.world == WorldMode.PLACEABLE;
    }

    public @NotNull FluidLook look() {
        return this.look;
    }

    public @NotNull FluidPhysics physics() {
        return this.physics;
    }

    public @NotNull FluidMixing mixing() {
        return this.mixing;
    }

    public @NotNull List<FluidEffect> effects() {
        return this.effects;
    }

    public @NotNull FluidItems items() {
        return this.items;
    }

    @Override
    public String toString() {
        return "FluidType[" + key().asString() + ", " + this.world + "]";
    }

    /**
     * Fields start at water-like defaults: no textures or tint, TINTED_WATER's opacity and frame
     * time, zero glow, water viscosity and spread, infinite sources, no mixed source, no rules, no
     * effects.
     */
    public static final class Builder {

        private final Key key;

        private @Nullable ResourceCategory category;

        private @Nullable Integer color;

        private ResourceComponents components = ResourceComponents.EMPTY;

        private WorldMode world = WorldMode.NONE;

        private @Nullable FluidTexture still;

        private @Nullable FluidTexture flow;

        private @Nullable Integer tint;

        private double opacity = FluidLook.TINTED_WATER.opacity();

        private double glow;

        private @Nullable Integer fog;

        private int frameTime = FluidLook.TINTED_WATER.frameTime();

        private Viscosity viscosity = Viscosity.WATER;

        private Spread spread = Spread.WATER;

        private boolean infiniteSource = true;

        private FluidPhysics.MixedSource mixedSource = FluidPhysics.MixedSource.NONE;

        /**
         * Insertion order is kept because FluidMixing uses the first matching rule.
         */
        private final List<FluidMixing.Rule> rules = new ArrayList<>();

        private final List<FluidEffect> effects = new ArrayList<>();

        /**
         * Null means derive items from the world mode at build time; once set, later world changes
         * no longer affect the bucket.
         */
        private @Nullable FluidItems items;

        private Builder(Key key) {
            this.key = Objects.requireNonNull(key);
        }

        @ApiStatus.Internal
        public @NotNull Builder category(@NotNull ResourceCategory category) {
            this.category = Objects.requireNonNull(category);
            return this;
        }

        /**
         * Overwrites every field except the key with the source fluid's values, replacing rather
         * than appending its rules and effects. Items are copied as already resolved, so switching
         * world afterwards, say from PLACEABLE to NONE, keeps the AUTO bucket unless items() or
         * bucket() is called again.
         */
        public @NotNull Builder copy(@NotNull FluidType fluid) {
            this.category = fluid.category();
            this.color = fluid.color();
            this.components = fluid.defaultComponents();
            this.world = fluid.world();
            look(fluid.look());
            physics(fluid.physics());
            mixing(fluid.mixing());
            this.effects.clear();
            this.effects.addAll(fluid.effects());
            this.items = fluid.items();
            return this;
        }

        public @NotNull Builder clearEffects() {
            this.effects.clear();
            return this;
        }

        /**
         * Only the low 24 bits are kept, so 0xFF336699 becomes 0x336699.
         */
        public @NotNull Builder color(int rgb) {
            this.color = rgb & 0xffffff;
            return this;
        }

        public @NotNull Builder components(@NotNull ResourceComponents components) {
            this.components = Objects.requireNonNull(components);
            return this;
        }

        public @NotNull Builder world(@NotNull WorldMode world) {
            this.world = Objects.requireNonNull(world);
            return this;
        }

        public @NotNull Builder placeable() {
            return world(WorldMode.PLACEABLE);
        }

        /**
         * Unpacks the look into single fields so later still, tint or opacity calls can override
         * parts of it.
         */
        public @NotNull Builder look(@NotNull FluidLook look) {
            this.still = look.still();
            this.flow = look.flow();
            this.tint = look.tint();
            this.opacity = look.opacity();
            this.glow = look.glow();
            this.fog = look.fog();
            this.frameTime = look.frameTime();
            return this;
        }

        public @NotNull Builder still(@Nullable FluidTexture texture) {
            this.still = texture;
            return this;
        }

        public @NotNull Builder flow(@Nullable FluidTexture texture) {
            this.flow = texture;
            return this;
        }

        /**
         * A null clears both, leaving the fluid untextured so FluidLook.tintFor can take its color
         * from a palette.
         */
        public @NotNull Builder texture(@Nullable FluidTexture texture) {
            this.still = texture;
            this.flow = texture;
            return this;
        }

        public @NotNull Builder tint(int rgb) {
            this.tint = rgb & 0xffffff;
            return this;
        }

        /**
         * Not range-checked here; values outside 0 to 1 fail only in build().
         */
        public @NotNull Builder opacity(double opacity) {
            this.opacity = opacity;
            return this;
        }

        public @NotNull Builder glow(double glow) {
            this.glow = glow;
            return this;
        }

        public @NotNull Builder fog(int rgb) {
            this.fog = rgb & 0xffffff;
            return this;
        }

        /**
         * Values below 1 are accepted here and rejected by FluidLook at build().
         */
        public @NotNull Builder frameTime(int ticks) {
            this.frameTime = ticks;
            return this;
        }

        public @NotNull Builder physics(@NotNull FluidPhysics physics) {
            this.viscosity = physics.viscosity();
            this.spread = physics.spread();
            this.infiniteSource = physics.infiniteSource();
            this.mixedSource = physics.mixedSource();
            return this;
        }

        public @NotNull Builder viscosity(@NotNull Viscosity viscosity) {
            this.viscosity = Objects.requireNonNull(viscosity);
            return this;
        }

        public @NotNull Builder spread(@NotNull Spread spread) {
            this.spread = Objects.requireNonNull(spread);
            return this;
        }

        public @NotNull Builder infiniteSource(boolean infinite) {
            this.infiniteSource = infinite;
            return this;
        }

        public @NotNull Builder mixedSource(@NotNull FluidPhysics.MixedSource mixed) {
            this.mixedSource = Objects.requireNonNull(mixed);
            return this;
        }

        /**
         * Appends a rule; rules added earlier take precedence, and a mixing() call afterwards
         * discards them.
         */
        public @NotNull Builder mix(@NotNull FluidMixing.Selector with, @NotNull FluidReaction reaction) {
            this.rules.add(new FluidMixing.Rule(with, reaction));
            return this;
        }

        /**
         * Replaces all rules gathered so far with the given ones, in their order.
         */
        public @NotNull Builder mixing(@NotNull FluidMixing mixing) {
            this.rules.clear();
            this.rules.addAll(mixing.rules());
            return this;
        }

        public @NotNull Builder effect(@NotNull FluidEffect effect) {
            this.effects.add(Objects.requireNonNull(effect));
            return this;
        }

        public @NotNull Builder items(@NotNull FluidItems items) {
            this.items = Objects.requireNonNull(items);
            return this;
        }

        /**
         * Shorthand for items() with a FluidItems wrapping the bucket; a null bucket fails in the
         * FluidItems constructor.
         */
        public @NotNull Builder bucket(@NotNull FluidItems.Bucket bucket) {
            return items(new FluidItems(bucket));
        }

        private FluidLook look() {
            return new FluidLook(this.still, this.flow, this.tint, this.opacity, this.glow, this.fog, this.frameTime);
        }

        /**
         * A VANILLA world mode is rejected unless Fluids.isVanillaKey accepts the key; the builder
         * is left untouched, so it can be fixed and built again.
         */
        public @NotNull FluidType build() {
            if (this.world == WorldMode.VANILLA && !Fluids.isVanillaKey(this.key)) {
                throw new IllegalStateException("only water and lava are vanilla fluids: " + this.key.asString());
            }
            return new FluidType(this);
        }

    }

}
