package fr.syrelia.machineengine.api;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * The {@code machineengine} namespace for the keys the engine contributes itself.
 */
public final class MachineEngineKeys {

    /**
     * The namespace the engine's own keys live under.
     */
    public static final String NAMESPACE = "machineengine";

    private MachineEngineKeys() {
    }

    /**
     * Creates one of the engine's own keys.
     *
     * @param value the value of the key within the {@code machineengine} namespace
     * @return the key
     * @throws net.kyori.adventure.key.InvalidKeyException if the value is not a valid key value
     */
    public static @NotNull Key key(@NotNull String value) {
        // Every key made here shares one namespace, so the value alone must be unique among the
        // engine's keys. Key.key rejects malformed values.
        return Key.key(NAMESPACE, value);
    }
}
