// Stand-in for Bukkit's Vector (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.util;

import org.jetbrains.annotations.NotNull;

/**
 * A mutable 3D vector, such as a velocity.
 */
public class Vector {

    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Scales this vector.
     *
     * @return this vector
     */
    public @NotNull Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }
}
