package fr.syrelia.machineengine.paper.fluid;

import fr.syrelia.machineengine.paper.fluid.client.Cells;
import fr.syrelia.machineengine.paper.fluid.client.FluidCells;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a fluid may be placed, decided before the block is placed.
 */
public final class FluidRules {

    /** The reach of the "never touching another fluid" rule, in blocks. */
    public static final int OTHER_FLUID_REACH = 2;

    /**
     * What the world looks like where a fluid wants to be placed. The paper layer answers from
     * the live chunks; it decides nothing.
     */
    public interface Blocks {

        /** Whether the block at these coordinates is water. */
        boolean isWater(int x, int y, int z);

        /** Whether the column at these coordinates can be read. */
        boolean readable(int x, int z);
    }

    /** Why a placement is refused. */
    public enum Reason {
        /** The requested number has no registered key. */
        NO_KEY,
        /** Too close to another fluid. */
        OTHER_FLUID_NEAR,
        /** The cell already belongs to a fluid. */
        AREA_OF_FLUID,
        /** The cell is read by another fluid. */
        AREA_READ_BY_OTHER_FLUID,
        /** Plain water still reads from the cell. */
        AREA_READ_BY_WATER
    }

    /** The refusal, with the other fluid involved when there is one (0 otherwise). */
    public record Refusal(@NotNull Reason reason, int other) {}

    /** The rules of the layer, as far as placement is concerned. */
    public record Settings(boolean conflictStop, int fluidGap, int padding, int dispersion) {}

    /**
     * Only static rules; not instantiable.
     */
    private FluidRules() {
    }

    /// Whether `fluid` may be placed at (x, y, z) of a world; `fluid` is 0 when plain water asks.
    /// Returns `null` when the placement is allowed, otherwise why it is refused.
    public static @Nullable Refusal check(@NotNull FluidCells cells, @NotNull UUID world, @NotNull Blocks blocks,
                                           int x, int y, int z, int fluid, @NotNull Settings settings) {
        // Plain water (0) needs no key.
        if (fluid != 0 && !cells.keys().hasKey(fluid)) {
            return new Refusal(Reason.NO_KEY, 0);
        }
        long cell = cells.readCell(world, x, y, z);
        // The gap rule applies even when conflict stop is off.
        if (fluid != 0 && settings.fluidGap() > 0) {
            int other = cells.otherOwnerNear(world, cell, settings.fluidGap(), fluid);
            if (other != 0) {
                return new Refusal(Reason.OTHER_FLUID_NEAR, other);
            }
        }
        if (!settings.conflictStop()) {
            return null;
        }
        // Plain water is refused only where a fluid already owns the cell.
        if (fluid == 0) {
            int owner = cells.owner(world, cell);
            return owner == 0 ? null : new Refusal(Reason.AREA_OF_FLUID, owner);
        }
        if (cells.readByOtherFluid(world, cell, fluid)) {
            return new Refusal(Reason.AREA_READ_BY_OTHER_FLUID, 0);
        }
        // The block being placed is excluded, so it does not count as reading the cell itself.
        if (readersAreWater(cells, world, blocks, cell, x, y, z, true)) {
            return new Refusal(Reason.AREA_READ_BY_WATER, 0);
        }
        return null;
    }

    /// Whether a water block around the cell still reads from it. (exceptX, exceptY, exceptZ) is
    /// left out of the count; `Integer.MIN_VALUE` as exceptX leaves nothing out. With `onlyPlain`,
    /// water blocks that already carry a fluid don't count. An unreadable column counts as true.
    public static boolean readersAreWater(@NotNull FluidCells cells, @NotNull UUID world, @NotNull Blocks blocks,
                                           long cell, int exceptX, int exceptY, int exceptZ, boolean onlyPlain) {
        int cx = Cells.x(cell);
        int cy = Cells.y(cell);
        int cz = Cells.z(cell);
        // A cell spans 4 blocks per axis. The scan reaches 2 blocks past each side: cell 1 covers
        // x 2..9.
        for (int x = 4 * cx - 2; x <= 4 * cx + 5; x++) {
            for (int z = 4 * cz - 2; z <= 4 * cz + 5; z++) {
                // One unreadable column ends the search as "read by water", which refuses a
                // placement.
                if (!blocks.readable(x, z)) {
                    return true;
                }
                for (int y = 4 * cy - 2; y <= 4 * cy + 5; y++) {
                    if (x == exceptX && y == exceptY && z == exceptZ || !blocks.isWater(x, y, z)) {
                        continue;
                    }
                    if (onlyPlain && cells.get(world, x, y, z) != 0) {
                        continue;
                    }
                    // A water block counts only when it reads this exact cell.
                    if (cells.readCell(world, x, y, z) == cell) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /// The entry a cell without owner should take from its surroundings: the nearest fluid within
    /// the padding when no water reads from the cell, otherwise, without conflict stop, the nearest
    /// fluid within the dispersion. Returns 0 for none.
    public static int surroundingEntry(@NotNull FluidCells cells, @NotNull UUID world, @NotNull Blocks blocks,
                                       long cell, @NotNull Settings settings) {
        if (cells.owner(world, cell) != 0) {
            return 0;
        }
        // Any water reader counts here, including water that already carries a fluid.
        if (!readersAreWater(cells, world, blocks, cell, Integer.MIN_VALUE, 0, 0, false)) {
            // The padding is capped at OTHER_FLUID_REACH: a padding of 5 searches 2.
            int[] near = cells.nearestOwner(world, cell, Math.min(settings.padding(), OTHER_FLUID_REACH), false);
            // A cell within reach of a second fluid takes neither.
            if (near[0] == 0 || cells.otherOwnerNear(world, cell, OTHER_FLUID_REACH, near[0]) != 0) {
                return 0;
            }
            return cells.keys().entry(near[0], 0);
        }
        if (settings.conflictStop() || settings.dispersion() <= 0) {
            return 0;
        }
        int[] near = cells.nearestOwner(world, cell, Math.min(settings.dispersion(), OTHER_FLUID_REACH), true);
        return near[0] == 0 ? 0 : cells.keys().entry(near[0], near[1]);
    }
}
