package fr.syrelia.machineengine.api.world;

import org.jetbrains.annotations.NotNull;

/**
 * One of the six absolute block faces. North is negative Z, east positive X and up positive Y.
 */
public enum Direction {

    /**
     * Toward negative Z.
     */
    NORTH(0, 0, -1),
    /**
     * Toward positive Z.
     */
    SOUTH(0, 0, 1),
    /**
     * Toward positive X.
     */
    EAST(1, 0, 0),
    /**
     * Toward negative X.
     */
    WEST(-1, 0, 0),
    /**
     * Toward positive Y.
     */
    UP(0, 1, 0),
    /**
     * Toward negative Y.
     */
    DOWN(0, -1, 0);

    private final int dx;
    private final int dy;
    private final int dz;

    Direction(final int dx, final int dy, final int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /**
     * X step of this direction.
     *
     * @return -1, 0 or 1
     */
    public int dx() {
        return this.dx;
    }

    /**
     * Y step of this direction.
     *
     * @return -1, 0 or 1
     */
    public int dy() {
        return this.dy;
    }

    /**
     * Z step of this direction.
     *
     * @return -1, 0 or 1
     */
    public int dz() {
        return this.dz;
    }

    /**
     * Returns the direction pointing the other way.
     *
     * @return opposite direction
     */
    public @NotNull Direction opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case EAST -> WEST;
            case WEST -> EAST;
            case UP -> DOWN;
            case DOWN -> UP;
        };
    }

    /**
     * Returns the next horizontal direction clockwise seen from above (NORTH gives EAST); UP and
     * DOWN are returned unchanged.
     *
     * @return rotated direction
     */
    public @NotNull Direction clockwise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            case UP, DOWN -> this;
        };
    }

    /**
     * Returns the next horizontal direction counter-clockwise seen from above (NORTH gives WEST),
     * for a horizontal direction.
     *
     * @return rotated direction
     */
    public @NotNull Direction counterClockwise() {
        return this.clockwise().opposite();
    }

    /**
     * Indicates whether this direction lies in the horizontal plane.
     *
     * @return {@code true} for NORTH, SOUTH, EAST and WEST
     */
    public boolean isHorizontal() {
        return this.dy == 0;
    }
}
