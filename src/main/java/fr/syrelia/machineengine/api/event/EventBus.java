package fr.syrelia.machineengine.api.event;

import fr.syrelia.machineengine.api.addon.AddonId;

import java.util.function.Consumer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * The event-bus contract: listener registration, phase, cancellation, and
 * priority ordering.
 */
@ApiStatus.NonExtendable
public interface EventBus {

    /**
     * Subscribes a listener owned by an addon.
     *
     * @param owner addon that registers the listener
     * @param type event family observed by this listener
     * @param phase pre or post event processing phase observed by this listener
     * @param priority execution priority relative to other listeners
     * @param listener callback invoked for matching events
     * @param <E> event payload type
     */
    @NotNull <E> Subscription subscribe(@NotNull AddonId owner, @NotNull EventType<E> type,
                                        @NotNull EventPhase phase, @NotNull EventPriority priority,
                                        @NotNull Consumer<? super E> listener);

    /**
     * Convenience {@link #subscribe(AddonId, EventType, EventPhase, EventPriority, Consumer)}
     * with {@link EventPriority#NORMAL}.
     *
     * @param owner addon that owns the subscription
     * @param type event family observed by this listener
     * @param phase pre/post phase filter for the listener
     * @param listener callback invoked for matching events
     */
    default @NotNull <E> Subscription subscribe(@NotNull AddonId owner, @NotNull EventType<E> type,
                                                @NotNull EventPhase phase, @NotNull Consumer<? super E> listener) {
        // Listeners registered this way get NORMAL, the middle of the five priorities. They run
        // after FIRST and EARLY listeners and before LATE and LAST ones of the same type and
        // phase. Keep the returned Subscription to remove just this listener; unsubscribeAll drops
        // every listener of the owner at once, including ones added here.
        return subscribe(owner, type, phase, EventPriority.NORMAL, listener);
    }

    /**
     * Posts an event to the matching listeners.
     *
     * @param type event family being posted
     * @param phase pre/post phase being posted
     * @param event event payload delivered to listeners
     */
    <E> @NotNull E post(@NotNull EventType<E> type, @NotNull EventPhase phase, @NotNull E event);

    /**
     * Whether anyone is listening, so a caller can skip constructing an event
     * when nothing observes it.
     *
     * @param type event family to check
     * @param phase pre/post phase to check
     */
    boolean hasListeners(@NotNull EventType<?> type, @NotNull EventPhase phase);

    /**
     * Removes every listener registered by the addon.
     *
     * @param owner addon whose listeners should be removed
     */
    void unsubscribeAll(@NotNull AddonId owner);
}
