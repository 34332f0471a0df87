package fr.syrelia.machineengine.api.resource.fluid;

/**
 * How a fluid spreads.
 *
 * @param ticks steps between level increments, {@code >= 5} (water's speed)
 * @param range horizontal reach, {@code 1..7}
 */
public record Spread(int ticks, int range) {

    public static final Spread WATER = new Spread(5, 7);

    /**
     * The floor of 5 ticks keeps every fluid at or below WATER's spread speed, and range 7 caps
     * reach at WATER's.
     */
    public Spread {
        if (ticks < 5) {
            throw new IllegalArgumentException("ticks must be 5 or more (water's speed), got " + ticks);
        }
        if (range < 1 || range > 7) {
            throw new IllegalArgumentException("range must be between 1 and 7, got " + range);
        }
    }

}
