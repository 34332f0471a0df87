package fr.syrelia.machineengine.core.machine.handoff;

import fr.syrelia.machineengine.api.resource.ResourceStack;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Resources extracted from the upstream but not yet confirmed received. Stored on the pushing
 * machine, in the same transaction as the {@code extract}.
 * A returning escrow is never transferred again, only returned to its storage.
 */
public record Escrow(
        @NotNull TransferId id,
        @NotNull Route route,
        @NotNull String storage,
        @NotNull List<ResourceStack> stacks,
        boolean returning
) {

    /**
     * The stacks are copied, so the caller's list cannot change a stored escrow; null stacks are
     * rejected.
     */
    public Escrow {
        stacks = List.copyOf(stacks);
    }

    /**
     * The escrow demoted to a return-to-self with only the {@code left} unconfirmed stacks.
     */
    @NotNull
    public Escrow returning(@NotNull List<ResourceStack> left) {
        // Keeps the same id and route, but acknowledge ignores returning escrows, so only
        // retryReturn settles it.
        return new Escrow(id, route, storage, left, true);
    }
}
