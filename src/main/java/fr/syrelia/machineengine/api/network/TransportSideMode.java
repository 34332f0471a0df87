package fr.syrelia.machineengine.api.network;

/**
 * The per-face opening of a transport. {@link #DEFAULT} follows the declared sides, the other modes lock the side.
 */
public enum TransportSideMode
{
    /**
     * Follow the declared sides like any other machine.
     */
    DEFAULT,

    /**
     * Pull only: like an input side.
     */
    PULL,

    /**
     * Push only: like an output side.
     */
    PUSH,

    /**
     * Nothing moves through this side.
     */
    NONE;

    /**
     * @return the next mode of the toggle cycle
     */
    public TransportSideMode next()
    {
        TransportSideMode[] modes = values();
        // The cycle follows declaration order: DEFAULT, PULL, PUSH, NONE, then back to DEFAULT.
        // Reordering the constants changes the toggle.
        return modes[(ordinal() + 1) % modes.length];
    }

}
