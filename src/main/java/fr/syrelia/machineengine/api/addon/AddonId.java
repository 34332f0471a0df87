package fr.syrelia.machineengine.api.addon;

import org.jetbrains.annotations.NotNull;

/**
 * The name of an addon, ordered by that name.
 *
 * @param name the addon's name, not blank
 */
public record AddonId(@NotNull String name) implements Comparable<AddonId> {

    /**
     * The engine's own identity.
     */
    public static final AddonId MACHINE_ENGINE = new AddonId("MachineEngine");

    /**
     * Creates an identity for the given name.
     *
     * @param name the addon's name, not blank
     * @throws IllegalArgumentException if the name is blank
     */
    public AddonId {
        // Blank covers empty and whitespace-only names such as " ". A null name fails earlier with
        // NullPointerException from isBlank.
        if (name.isBlank()) {
            throw new IllegalArgumentException("Addon name must not be blank");
        }
    }

    @Override
    public int compareTo(@NotNull AddonId other) {
        // Case-sensitive ordering by UTF-16 code units: "Zeta" sorts before "alpha".
        return this.name.compareTo(other.name);
    }

    @Override
    public @NotNull String toString() {
        // Bare name, as used in the closed-registration error message.
        return this.name;
    }
}
