package fr.syrelia.machineengine.api.resource.fluid;

/**
 * How a fluid feels to move through. Water is {@link #WATER}.
 *
 * @param speed      horizontal speed multiplier {@code [0.001, 100]} (water = 1.0)
 * @param gravity    gravity multiplier {@code [0, 100]} (water = 1.0)
 * @param jump       jump multiplier {@code [0, 100]} (water = 1.0)
 * @param swim       swim factor {@code [0, 1]} (water = 0.0)
 * @param damping    damping {@code [0, 0.9]} (water = 0.0)
 * @param entityDrag entity drag {@code [0, 0.9]} (water = 0.0)
 */
public record Viscosity(
    double speed,
    double gravity,
    double jump,
    double swim,
    double damping,
    double entityDrag
) {

    public static final Viscosity WATER = new Viscosity(1.0d, 1.0d, 1.0d, 0.0d, 0.0d, 0.0d);

    public Viscosity {
        // Speed is the only factor with a nonzero floor; gravity and jump may be 0.
        check("speed", speed, 0.001d, 100.0d);
        check("gravity", gravity, 0.0d, 100.0d);
        check("jump", jump, 0.0d, 100.0d);
        check("swim", swim, 0.0d, 1.0d);
        check("damping", damping, 0.0d, 0.9d);
        check("entityDrag", entityDrag, 0.0d, 0.9d);
    }

    /** Whether this equals water's viscosity. */
    public boolean isWater() {
        // Record equality compares all six doubles exactly, so a speed of 1.0000001 does not count
        // as water.
        return this.equals(WATER);
    }

    private static void check(String name, double value, double min, double max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max + ", got " + value);
        }
    }

}
