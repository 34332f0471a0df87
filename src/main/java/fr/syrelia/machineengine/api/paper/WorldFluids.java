package fr.syrelia.machineengine.api.paper;

import fr.syrelia.machineengine.api.paper.event.WorldFluidPlaceEvent;
import fr.syrelia.machineengine.api.paper.event.WorldFluidRemoveEvent;
import fr.syrelia.machineengine.api.resource.Fluids;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffect;
import fr.syrelia.machineengine.api.resource.fluid.FluidLook;
import fr.syrelia.machineengine.api.resource.fluid.FluidMixing;
import fr.syrelia.machineengine.api.resource.fluid.FluidPhysics;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read and change world fluids.
 *
 * <p>All calls are delegated to an installable backend; without one, only
 * vanilla water and lava are read and nothing is changed.
 */
public final class WorldFluids {

    /**
     * Runtime backend installed by the actual fluid runtime.
     */
    @ApiStatus.Internal
    public interface Access {
        /**
         * Returns null when the block holds no fluid this backend can read. The default backend
         * also reports waterlogged blocks as water.
         */
        @Nullable ResourceType at(@NotNull Block block);
        @NotNull Placement canPlace(@NotNull Block block, @NotNull FluidType fluid);
        boolean place(@NotNull Block block, @NotNull FluidType fluid, WorldFluidPlaceEvent.@NotNull Cause cause);
        @Nullable ResourceType take(@NotNull Block block, WorldFluidRemoveEvent.@NotNull Cause cause);
        @NotNull FluidPhysics physics(@NotNull FluidType fluid);
        @NotNull FluidLook look(@NotNull FluidType fluid);
        @NotNull FluidMixing mixing(@NotNull FluidType fluid);
        @NotNull List<FluidEffect> effects(@NotNull FluidType fluid);
    }

    /** Result of a non-mutating placement test. */
    public record Placement(boolean allowed, @Nullable Component reason) {
        /**
         * Shared instance for every accepted test. Its reason is always null.
         */
        public static final Placement ALLOWED = new Placement(true, null);

        /** Refuses placement with a diagnostic reason. */
        public static @NotNull Placement refused(@NotNull Component reason) {
            // A refusal must carry a reason. Passing null throws NullPointerException here rather
            // than in whoever shows the reason.
            return new Placement(false, Objects.requireNonNull(reason));
        }

        /**
         * Returns the same value as the implicit accessor; the override puts the nullable
         * annotation on the method itself.
         */
        @Override
        public @Nullable Component reason() {
            return reason;
        }
    }

    /**
     * Default backend: it reads vanilla water and lava and maps their own type data, but never
     * changes the world.
     */
    private static final Access VANILLA_ONLY = new Access() {
        @Override
        public @Nullable ResourceType at(@NotNull Block block) {
            Material type = block.getType();
            if (type == Material.WATER) return Fluids.water();
            if (type == Material.LAVA) return Fluids.lava();
            // A waterlogged block counts as water even though its material is not WATER.
            return block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()
                    ? Fluids.water() : null;
        }

        @Override
        public @NotNull Placement canPlace(@NotNull Block block, @NotNull FluidType fluid) {
            // Compared by identity, so only the exact instances from Fluids.water() and
            // Fluids.lava() map. Any other fluid type is refused.
            Material material = fluid == Fluids.water() ? Material.WATER
                    : fluid == Fluids.lava() ? Material.LAVA : null;
            if (material == null) return Placement.refused(Component.text("world fluids are not running"));
            // A block counts as flowing only if it holds the same fluid and has a non-zero level.
            // Flowing water at level 3 is accepted; a water source (level 0) or flowing lava under
            // a water request is refused.
            boolean flowing = block.getType() == material && block.getBlockData() instanceof Levelled levelled && levelled.getLevel() != 0;
            // Any air material is accepted. The refusal text names the fluid's key, for example
            // "not air or flowing water".
            return block.getType().isAir() || flowing ? Placement.ALLOWED
                    : Placement.refused(Component.text("not air or flowing " + material.getKey().getKey()));
        }

        @Override
        public boolean place(@NotNull Block block, @NotNull FluidType fluid, WorldFluidPlaceEvent.@NotNull Cause cause) {
            // Always false, so callers see that nothing was placed.
            return false;
        }

        @Override
        public @Nullable ResourceType take(@NotNull Block block, WorldFluidRemoveEvent.@NotNull Cause cause) {
            // Always null, meaning nothing was removed.
            return null;
        }

        @Override
        public @NotNull FluidPhysics physics(@NotNull FluidType fluid) {
            // Without a runtime, behaviour comes straight from the fluid type's own definition.
            return fluid.physics();
        }

        @Override
        public @NotNull FluidLook look(@NotNull FluidType fluid) {
            return fluid.look();
        }

        @Override
        public @NotNull FluidMixing mixing(@NotNull FluidType fluid) {
            return fluid.mixing();
        }

        @Override
        public @NotNull List<FluidEffect> effects(@NotNull FluidType fluid) {
            return fluid.effects();
        }
    };

    /**
     * Volatile so that a backend installed by setAccess is seen by calls on any thread. It is
     * never null.
     */
    private static volatile Access access = VANILLA_ONLY;

    private WorldFluids() {
    }

    /** Returns the default backend, which only reads vanilla water and lava. */
    @ApiStatus.Internal
    public static @NotNull Access vanillaOnly() {
        return VANILLA_ONLY;
    }

    /** Installs the runtime backend, or restores vanilla-only behaviour when {@code null}. */
    @ApiStatus.Internal
    public static void setAccess(@Nullable Access value) {
        // Null falls back to the default, so every delegating call below can use the field without
        // a check.
        access = value == null ? VANILLA_ONLY : value;
    }

    /** Reads the fluid at the block position. */
    public static @Nullable ResourceType at(@NotNull Block block) {
        return access.at(block);
    }

    /** Checks whether a cause-free world placement would be accepted. */
    public static @NotNull Placement canPlace(@NotNull Block block, @NotNull FluidType fluid) {
        return access.canPlace(block, fluid);
    }

    /** Places the requested fluid as an API action and returns whether it was placed. */
    public static boolean place(@NotNull Block block, @NotNull FluidType fluid) {
        // The short form always reports API as the cause.
        return access.place(block, fluid, WorldFluidPlaceEvent.Cause.API);
    }

    /** Places the requested fluid with the given cause and returns whether it was placed. */
    public static boolean place(@NotNull Block block, @NotNull FluidType fluid, WorldFluidPlaceEvent.@NotNull Cause cause) {
        return access.place(block, fluid, cause);
    }

    /** Removes fluid as an API action and returns the removed fluid, if any. */
    public static @Nullable ResourceType take(@NotNull Block block) {
        return access.take(block, WorldFluidRemoveEvent.Cause.API);
    }

    /** Removes fluid with the given cause and returns the removed fluid, if any. */
    public static @Nullable ResourceType take(@NotNull Block block, WorldFluidRemoveEvent.@NotNull Cause cause) {
        return access.take(block, cause);
    }

    /** Reads physical behaviour for a fluid type. */
    public static @NotNull FluidPhysics physics(@NotNull FluidType fluid) {
        return access.physics(fluid);
    }

    /** Reads visual behaviour for a fluid type. */
    public static @NotNull FluidLook look(@NotNull FluidType fluid) {
        return access.look(fluid);
    }

    /** Reads mixing behaviour for a fluid type. */
    public static @NotNull FluidMixing mixing(@NotNull FluidType fluid) {
        return access.mixing(fluid);
    }

    /** Reads effects for a fluid type. */
    public static @NotNull List<FluidEffect> effects(@NotNull FluidType fluid) {
        return access.effects(fluid);
    }
}
