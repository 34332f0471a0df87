package fr.syrelia.machineengine.api.event;

/**
 * An event whose processing can be aborted.
 */
public interface Cancellable {

    /**
     * EventType.isCancellable reports true only for payload classes implementing this interface.
     */
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
