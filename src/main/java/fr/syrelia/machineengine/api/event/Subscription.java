package fr.syrelia.machineengine.api.event;

import org.jetbrains.annotations.ApiStatus;

/**
 * Handle to a registered listener, returned by {@link EventBus#subscribe}.
 */
@ApiStatus.NonExtendable
public interface Subscription {

    /** Removes this listener. */
    void unsubscribe();

    /** Whether this listener is still registered. */
    boolean isActive();
}
