package fr.syrelia.machineengine.api.event;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A typed, key-identified event family: a {@link Key} plus a payload class.
 *
 * <pre>{@code
 * // Declare once:
 * static final EventType<MyEvent> FILLED = EventType.of(id("mymod:filled"), MyEvent.class);
 *
 * // Subscribe / post:
 * bus.subscribe(OWNER, FILLED, EventPhase.POST, listener);
 * bus.post(FILLED, EventPhase.POST, new MyEvent(...));
 * }</pre>
 *
 * @param <E> the event payload type, used for type-safe subscription
 */
public final class EventType<E> implements Keyed {

    private final Key key;
    private final Class<E> eventClass;

    private EventType(Key key, Class<E> eventClass) {
        this.key = key;
        this.eventClass = eventClass;
    }

    /**
     * Creates an event type for the given key and payload class.
     *
     * @param <E> the event payload type
     * @param key event type id
     * @param eventClass payload class used for typed listener registration
     * @return a new event type with the supplied key and payload class
     * @throws NullPointerException if {@code key} or {@code eventClass} is {@code null}
     */
    public static <E> @NotNull EventType<E> of(@NotNull Key key, @NotNull Class<E> eventClass) {
        // A null key or class fails here with NullPointerException, not later when subscribing or
        // posting.
        return new EventType<>(
                Objects.requireNonNull(key),
                Objects.requireNonNull(eventClass));
    }

    @Override
    public @NotNull Key key() {
        return key;
    }

    /**
     * Returns the Java payload class of this event type.
     *
     * @return the payload class used for typed listener registration
     */
    public @NotNull Class<E> eventClass() {
        return eventClass;
    }

    /**
     * Whether events of this type implement {@link Cancellable}.
     */
    public boolean isCancellable() {
        // This tests the declared payload class, including its supertypes. A runtime subclass of a
        // non-cancellable payload that adds Cancellable is not seen here.
        return Cancellable.class.isAssignableFrom(eventClass);
    }

    /**
     * equals and hashCode are not overridden, so two of() calls with the same key give unequal
     * types. Declare each type once and share that constant.
     */
    @Override
    public String toString() {
        // This shows only the key, e.g. key mymod:filled prints as EventType[mymod:filled].
        return "EventType[" + key.asString() + "]";
    }
}
