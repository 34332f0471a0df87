package fr.syrelia.machineengine.api.event;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.diagnostic.ValidationReport;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.registry.RegistryType;

import org.jetbrains.annotations.NotNull;

/**
 * The engine's built-in event types for the registry freeze and reload lifecycle.
 */
public final class EngineEvents {

    /**
     * This class only holds constants, so it is never instantiated. Neither payload record
     * implements Cancellable, so isCancellable() is false for both types. Listeners therefore
     * cannot abort a registry freeze or reload through setCancelled.
     */
    private EngineEvents() {}

    /**
     * Raised once the resource registries have been frozen.
     */
    public static final EventType<Frozen> REGISTRIES_FROZEN =
            EventType.of(MachineEngineKeys.key("registries_frozen"), Frozen.class);

    /**
     * Raised around a per-registry reload.
     */
    public static final EventType<Reloaded> REGISTRY_RELOADED =
            EventType.of(MachineEngineKeys.key("registry_reloaded"), Reloaded.class);

    /**
     * Payload of {@link #REGISTRIES_FROZEN}.
     *
     * @param registries the frozen registries
     */
    public record Frozen(@NotNull RegistryAccess registries) {}

    /**
     * Payload of {@link #REGISTRY_RELOADED}.
     *
     * @param registry the registry being reloaded
     * @param accepted whether the reload was accepted
     * @param report the validation report of the reload
     */
    public record Reloaded(@NotNull RegistryType<?> registry, boolean accepted,
                           @NotNull ValidationReport report) {}
}
