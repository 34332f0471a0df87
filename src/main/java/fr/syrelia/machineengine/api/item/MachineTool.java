package fr.syrelia.machineengine.api.item;

/**
 * The opt-in behavior marker that marks an item as a <i>machine tool</i>,
 * anything that acts on machines.
 */
public interface MachineTool {

    /**
     * @return whether this tool can interact with machines at all
     */
    default boolean actsOnMachines() {
        // Implementations override this to return false to opt out.
        return true;
    }
}
