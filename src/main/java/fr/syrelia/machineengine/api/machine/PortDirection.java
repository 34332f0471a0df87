package fr.syrelia.machineengine.api.machine;

/**
 * Transfer direction allowed by a port.
 */
public enum PortDirection {

    /** External insertion only. */
    INPUT,
    /** External extraction only. */
    OUTPUT,
    /** Both directions. */
    INPUT_OUTPUT,
    /** No external transfer. */
    DISABLED;

    /**
     * Returns whether external insertion is permitted.
     *
     * @return direction match
     */
    public boolean allowsInsertion() {
        // OUTPUT and DISABLED both refuse insertion, and INPUT and DISABLED both refuse
        // extraction.
        return this == INPUT || this == INPUT_OUTPUT;
    }

    /**
     * Returns whether external extraction is permitted.
     *
     * @return direction match
     */
    public boolean allowsExtraction() {
        return this == OUTPUT || this == INPUT_OUTPUT;
    }

}
