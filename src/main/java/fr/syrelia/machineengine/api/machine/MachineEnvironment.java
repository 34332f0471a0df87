package fr.syrelia.machineengine.api.machine;

/**
 * Conditions around a machine, as one snapshot.
 */
public record MachineEnvironment(
        boolean skyVisible,
        boolean daytime,
        boolean raining,
        int skyLight) {

    /** An environment with every condition false and no light. */
    public static final MachineEnvironment NONE = new MachineEnvironment(false, false, false, 0);
}
