package fr.syrelia.machineengine.api.capability;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;

/**
 * The {@link CapabilityType}s of machine-engine.
 */
public final class Capabilities {

    /**
     * Allows other extensions to interact with a machine's storages and ports.
     */
    public static final CapabilityType<ResourceHandler> RESOURCE_HANDLER =
            CapabilityType.of(MachineEngineKeys.key("resource_handler"), ResourceHandler.class);

    /**
     * Holds constants only, so it is never instantiated.
     */
    private Capabilities() {
    }
}
