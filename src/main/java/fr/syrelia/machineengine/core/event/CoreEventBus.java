/*
 * Dispatches typed events to listeners grouped by event type and phase, using copy-on-write
 * snapshots. Every mutation (subscribe, unsubscribeAll, a subscription's unsubscribe) runs under
 * the bus monitor. Each one builds a fresh phase map and fresh arrays, then replaces the map
 * entry, so post and hasListeners read without locking and each dispatch walks the array it
 * fetched. Each Listener is also the Subscription returned to the caller and keeps a reference to
 * the bus so it can remove itself.
 */
package fr.syrelia.machineengine.core.event;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.event.EventBus;
import fr.syrelia.machineengine.api.event.EventPhase;
import fr.syrelia.machineengine.api.event.EventPriority;
import fr.syrelia.machineengine.api.event.EventType;
import fr.syrelia.machineengine.api.event.Subscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Thread-safe implementation of {@link EventBus}.
 *
 * <p>Listeners are stored by {@code (type, phase)} and called in priority order, then in
 * subscription order. A failing listener is logged and does not stop the dispatch.</p>
 */
public final class CoreEventBus implements EventBus {

    /**
     * Sorts by the natural declaration order of EventPriority, then by subscription sequence, so
     * listeners of equal priority run in the order they subscribed; for example sequence 3 runs
     * before sequence 7.
     */
    private static final Comparator<Listener<?>> ORDER = Comparator
            .comparing((Listener<?> listener) -> listener.priority)
            .thenComparingLong(listener -> listener.sequence);

    /**
     * Arrays and phase maps stored here are never modified once put; writers replace them instead,
     * which is what lets post iterate without holding the lock.
     */
    private final Map<EventType<?>, EnumMap<EventPhase, Listener<?>[]>> listeners = new ConcurrentHashMap<>();
    /**
     * Gives each subscription a distinct, increasing number, used as the tie-breaker in ORDER.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final Logger logger;

    /**
     * Creates an empty bus logging listener failures into the given logger.
     *
     * @param logger logger receiving the failures of callbacks
     */
    public CoreEventBus(final @NotNull Logger logger) {
        this.logger = logger;
    }

    @Override
    public synchronized <E> @NotNull Subscription subscribe(
            final @NotNull AddonId owner,
            final @NotNull EventType<E> type,
            final @NotNull EventPhase phase,
            final @NotNull EventPriority priority,
            final @NotNull Consumer<? super E> listener) {
        final Listener<E> entry = new Listener<>(this, owner, type, phase, priority, this.sequence.getAndIncrement(), listener);
        // Copying the existing phase map instead of editing it leaves any concurrent post working
        // on the previous, unchanged snapshot.
        final EnumMap<EventPhase, Listener<?>[]> byPhase = new EnumMap<>(EventPhase.class);
        final EnumMap<EventPhase, Listener<?>[]> existing = this.listeners.get(type);
        if (existing != null) {
            byPhase.putAll(existing);
        }
        // A phase with no entry yet starts from an empty array; the whole list is re-sorted, and
        // the new entry lands after earlier listeners of the same priority because its sequence is
        // larger.
        final List<Listener<?>> list = new ArrayList<>(List.of(byPhase.getOrDefault(phase, new Listener<?>[0])));
        list.add(entry);
        list.sort(ORDER);
        byPhase.put(phase, list.toArray(Listener<?>[]::new));
        this.listeners.put(type, byPhase);
        return entry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> @NotNull E post(final @NotNull EventType<E> type, final @NotNull EventPhase phase, final @NotNull E event) {
        // Rejects an event whose class differs from the type's declared class, which keeps the
        // unchecked cast to Consumer<E> below consistent.
        if (!type.eventClass().isInstance(event)) {
            throw new IllegalArgumentException(event.getClass().getName() + " is not a "
                    + type.eventClass().getName() + " (event type " + type.key().asString() + ")");
        }
        final EnumMap<EventPhase, Listener<?>[]> byPhase = this.listeners.get(type);
        if (byPhase == null) {
            return event;
        }
        final Listener<?>[] array = byPhase.get(phase);
        if (array == null) {
            return event;
        }
        // A listener unsubscribed while this loop runs is still called for this event, because the
        // loop walks the array fetched above.
        for (final Listener<?> listener : array) {
            try {
                ((Consumer<E>) listener.consumer).accept(event);
            } catch (final RuntimeException exception) {
                // Only RuntimeException is caught: the failure is logged with its owner, type and
                // phase, and the next listener still runs, while an Error escapes post.
                this.logger.log(Level.SEVERE,
                        "Listener of " + listener.owner + " failed on " + type.key().asString() + " (" + phase + ")",
                        exception);
            }
        }
        return event;
    }

    @Override
    public boolean hasListeners(final @NotNull EventType<?> type, final @NotNull EventPhase phase) {
        final EnumMap<EventPhase, Listener<?>[]> byPhase = this.listeners.get(type);
        if (byPhase == null) {
            return false;
        }
        final Listener<?>[] array = byPhase.get(phase);
        // Arrays emptied by removals stay in the map, so an empty array must also count as having
        // no listeners.
        return array != null && array.length > 0;
    }

    @Override
    public synchronized void unsubscribeAll(final @NotNull AddonId owner) {
        // Iterates a copy of the keys because each type's entry is replaced inside the loop.
        for (final EventType<?> type : List.copyOf(this.listeners.keySet())) {
            final EnumMap<EventPhase, Listener<?>[]> byPhase = new EnumMap<>(this.listeners.get(type));
            byPhase.replaceAll((phase, array) -> Arrays.stream(array)
                    .filter(listener -> {
                        if (!listener.owner.equals(owner)) {
                            return true;
                        }
                        // Marking the handle inactive turns a later unsubscribe() on it into a
                        // no-op rather than a second removal pass.
                        listener.active = false;
                        return false;
                    })
                    .toArray(Listener<?>[]::new));
            this.listeners.put(type, byPhase);
        }
    }

    /**
     * Drops this exact instance, compared by identity, from its own type and phase. Returns early
     * when either entry is absent; a repeated call leaves the array unchanged.
     */
    private synchronized void remove(final Listener<?> listener) {
        final EnumMap<EventPhase, Listener<?>[]> existing = this.listeners.get(listener.type);
        if (existing == null) {
            return;
        }
        final EnumMap<EventPhase, Listener<?>[]> byPhase = new EnumMap<>(existing);
        final Listener<?>[] array = byPhase.get(listener.phase);
        if (array == null) {
            return;
        }
        byPhase.put(listener.phase, Arrays.stream(array)
                .filter(other -> other != listener)
                .toArray(Listener<?>[]::new));
        this.listeners.put(listener.type, byPhase);
    }

    private static final class Listener<E> implements Subscription {

        private final CoreEventBus bus;
        private final AddonId owner;
        private final EventType<E> type;
        private final EventPhase phase;
        private final EventPriority priority;
        private final long sequence;
        private final Consumer<? super E> consumer;
        /**
         * Volatile so that isActive, which takes no lock, sees the flag cleared by unsubscribe or
         * unsubscribeAll on another thread.
         */
        private volatile boolean active = true;

        private Listener(
                final CoreEventBus bus,
                final AddonId owner,
                final EventType<E> type,
                final EventPhase phase,
                final EventPriority priority,
                final long sequence,
                final Consumer<? super E> consumer) {
            this.bus = bus;
            this.owner = owner;
            this.type = type;
            this.phase = phase;
            this.priority = priority;
            this.sequence = sequence;
            this.consumer = consumer;
        }

        @Override
        public void unsubscribe() {
            // Clearing the flag first makes isActive report false immediately; remove then filters
            // this instance out under the bus lock.
            if (this.active) {
                this.active = false;
                this.bus.remove(this);
            }
        }

        @Override
        public boolean isActive() {
            return this.active;
        }
    }
}
