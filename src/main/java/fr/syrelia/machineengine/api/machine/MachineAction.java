package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.resource.ResourceStack;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player interaction with a machine. It receives the click and the stack the player holds and
 * returns an {@link Outcome}.
 */
@FunctionalInterface
public interface MachineAction {

    /**
     * Must return a non-null Outcome. Use nothing() for a click the action ignores and
     * refused(...) to decline with a message.
     */
    @NotNull Outcome run(@NotNull MachineContext context, @NotNull Click click);

    /** A click on a machine. */
    record Click(@NotNull UUID player, @NotNull ClickKind kind, int index, @Nullable ResourceStack held) {
        /**
         * index is not range-checked, and held may be null.
         */
        public Click {
            Objects.requireNonNull(player);
            Objects.requireNonNull(kind);
        }
    }

    enum ClickKind { LEFT, RIGHT, SHIFT, DROP, INSERT }

    /**
     * What the action did: whether it handled the click, how much it used, what to give the player,
     * and an optional message.
     */
    record Outcome(boolean done, long used, @NotNull List<ResourceStack> give, @Nullable Component message) {

        public Outcome {
            if (used < 0) {
                throw new IllegalArgumentException("used must not be negative");
            }
            // The copy keeps the outcome fixed if the caller later changes its list. List.copyOf
            // also rejects a null list or null elements.
            give = List.copyOf(give);
        }

        /** Handled the click, nothing used or given, no message. */
        public static @NotNull Outcome ok() {
            return new Outcome(true, 0, List.of(), null);
        }

        /** Handled the click and used {@code used}. */
        public static @NotNull Outcome used(long used) {
            return new Outcome(true, used, List.of(), null);
        }

        /** Handled the click and gives {@code stacks} to the player. */
        public static @NotNull Outcome give(@NotNull ResourceStack... stacks) {
            // With no stacks this gives an empty list. A null element throws.
            return new Outcome(true, 0, List.of(stacks), null);
        }

        /** Refused the click, showing {@code message}. */
        public static @NotNull Outcome refused(@NotNull Component message) {
            return new Outcome(false, 0, List.of(), Objects.requireNonNull(message));
        }

        /** Did not handle the click at all. */
        public static @NotNull Outcome nothing() {
            return new Outcome(false, 0, List.of(), null);
        }

        public @NotNull Outcome withMessage(@Nullable Component message) {
            // Keeps done, used and give and replaces only the message. null clears it.
            return new Outcome(done, used, give, message);
        }
    }
}
