package fr.syrelia.machineengine.api.machine;

import org.jetbrains.annotations.NotNull;

/**
 * The logic of a machine type. It interacts with the world only through {@link MachineContext}.
 */
public interface MachineBehavior {

    /** Advances the machine by one tick. */
    void tick(@NotNull MachineContext ctx);

    /** Called when the machine wakes for {@code reason}. */
    default void onWake(@NotNull MachineContext ctx, @NotNull WakeReason reason) {}

    /** Called when the machine is loaded. */
    default void onLoad(@NotNull MachineContext ctx) {}

    /** Called when the machine is unloaded. */
    default void onUnload(@NotNull MachineContext ctx) {}

    /** Simulates {@code deltaTicks} missed ticks, per the type's {@link CatchUpPolicy}. */
    default void catchUp(@NotNull MachineContext ctx, long deltaTicks) {}

    /** Called when the machine is removed. */
    default void onRemove(@NotNull MachineContext ctx) {}

    /** Supplies a behaviour instance for a machine of the given type. */
    @FunctionalInterface
    interface Factory {
        /**
         * Receives only the type, not the instance. Every default hook, including catchUp, does
         * nothing, so a type whose policy allows catch-up still skips missed ticks unless catchUp
         * is overridden.
         */
        @NotNull MachineBehavior create(@NotNull MachineType type);
    }
}
