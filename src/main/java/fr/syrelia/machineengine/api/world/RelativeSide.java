package fr.syrelia.machineengine.api.world;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A side expressed relative to the facing direction of a block.
 *
 * <p>{@link #FRONT} is the facing direction; for a horizontal facing, {@link #TOP}/{@link #BOTTOM}
 * keep their absolute meaning, while for a vertical facing they map to horizontal directions.</p>
 */
public enum RelativeSide {

    /**
     * The side the block is facing.
     */
    FRONT,
    /**
     * The side opposite to the facing.
     */
    BACK,
    /**
     * The left side.
     */
    LEFT,
    /**
     * The right side.
     */
    RIGHT,
    /**
     * The top side.
     */
    TOP,
    /**
     * The bottom side.
     */
    BOTTOM;

    /**
     * Returns the absolute direction of this side for the given block facing.
     *
     * @param facing facing of the block
     * @return absolute direction
     */
    public @NotNull Direction toAbsolute(final @NotNull Direction facing) {
        // Facing UP or DOWN cannot be rotated to find the other sides, so LEFT and RIGHT are fixed
        // to WEST and EAST.
        if (!facing.isHorizontal()) {
            // Vertical facing: the other sides map to fixed horizontal directions.
            final boolean up = facing == Direction.UP;
            return switch (this) {
                case FRONT -> facing;
                case BACK -> facing.opposite();
                case LEFT -> Direction.WEST;
                case RIGHT -> Direction.EAST;
                // TOP is SOUTH when facing UP and NORTH when facing DOWN. BOTTOM is always the
                // other one of that pair.
                case TOP -> up ? Direction.SOUTH : Direction.NORTH;
                case BOTTOM -> up ? Direction.NORTH : Direction.SOUTH;
            };
        }
        return switch (this) {
            case FRONT -> facing;
            case BACK -> facing.opposite();
            // LEFT and RIGHT follow the facing, so they turn with the block, while TOP and BOTTOM
            // stay absolute.
            case LEFT -> facing.counterClockwise();
            case RIGHT -> facing.clockwise();
            case TOP -> Direction.UP;
            case BOTTOM -> Direction.DOWN;
        };
    }

    /**
     * Returns the relative side corresponding to an absolute direction, or {@code null} when no
     * side maps to this direction.
     *
     * @param facing    facing of the block
     * @param absolute  absolute direction
     * @return relative side, or null
     */
    public static @Nullable RelativeSide fromAbsolute(final @NotNull Direction facing, final @NotNull Direction absolute) {
        // Returns the first side in declaration order whose toAbsolute equals the direction. Null
        // is returned only if none matches.
        for (final RelativeSide side : values()) {
            if (side.toAbsolute(facing) == absolute) {
                return side;
            }
        }
        return null;
    }
}
