package fr.syrelia.machineengine.api;

import org.jetbrains.annotations.NotNull;

/**
 * Facts about the MachineEngine API itself, which addons compare their required API range against.
 */
public final class MachineEngineApi {

    private MachineEngineApi() {
    }

    /**
     * Returns the version of this API, in {@link fr.syrelia.machineengine.api.version.Version} form.
     *
     * @return the API version string
     */
    public static @NotNull String version() {
        return "1.0.0";
    }
}
