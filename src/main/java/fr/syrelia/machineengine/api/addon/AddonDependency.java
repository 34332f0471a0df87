package fr.syrelia.machineengine.api.addon;

import fr.syrelia.machineengine.api.version.VersionRange;

import org.jetbrains.annotations.NotNull;

/**
 * A constraint on another addon, declared in the registration.
 *
 * @param addon the other addon
 * @param versions the acceptable versions of it
 * @param optional whether only ordering after it is wanted, without requiring it to be present
 */
public record AddonDependency(@NotNull AddonId addon, @NotNull VersionRange versions, boolean optional) {
}
