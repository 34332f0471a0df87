package fr.syrelia.machineengine.craftengine;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Converts MachineEngine's keys to CraftEngine's key type.
 */
final class CraftEngineKeys {

    private CraftEngineKeys() {
    }

    /** The CraftEngine key with the same namespace and value. */
    static @NotNull net.momirealms.craftengine.core.util.Key toCraftEngine(@NotNull Key key) {
        return net.momirealms.craftengine.core.util.Key.of(key.namespace(), key.value());
    }
}
