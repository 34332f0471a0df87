package fr.syrelia.machineengine.api.resource;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.config.ConfigKey;
import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * The built-in {@code energy} resource type.
 *
 * Its configuration (display unit and scale) only changes with a server restart, like the other
 * restart-only values of {@code config.yml}.
 *
 * The category and type are built lazily by {@link BuiltInResources#get()}, the first time
 * something asks for them.
 */
public final class Energy {

    /** The resource type key, {@code energy}. */
    public static final Key KEY = MachineEngineKeys.key("energy");

    /** Config: the unit shown after energy amounts. */
    public static final ConfigKey<String> UNIT = ConfigKey.string("resources.energy.unit", "J")
        .comment("Unit shown after energy amounts.")
        .restartOnly();

    /** Config: the decimal scale of energy amounts. */
    public static final ConfigKey<Integer> SCALE = ConfigKey.integer("resources.energy.scale", 0, 0, 18)
        .comment("Decimal digits of energy amounts: with 3, 1500 is shown as 1.500.")
        .restartOnly();

    /**
     * Holds only constants and shortcuts; it is never instantiated.
     */
    private Energy() {
    }

    /**
     * Get the energy category.
     *
     * @return the energy category.
     */
    @NotNull
    public static ResourceCategory category() {
        // Reads BuiltInResources.get on every call, so the first call anywhere builds the snapshot
        // from the live configuration.
        return BuiltInResources.get().energyCategory();
    }

    /**
     * Get the energy resource type.
     *
     * @return the energy resource type.
     */
    @NotNull
    public static ResourceType type() {
        return BuiltInResources.get().energy();
    }

    /**
     * A predicate matching energy.
     *
     * @return the energy predicate.
     */
    @NotNull
    public static ResourcePredicate is() {
        // Built from the snapshot's energy type, so calling it can be what triggers the build.
        return ResourcePredicate.type(type());
    }
}
