package fr.syrelia.machineengine.craftengine;

import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.plugin.CraftEngine;

import org.jetbrains.annotations.Nullable;

/**
 * Re-resolves a possibly stale {@link ImmutableBlockState} reference to the block manager's
 * current instance for the same registry id.
 */
final class LiveBlockStates {
    private LiveBlockStates() {
    }

    /** Returns the block manager's current instance for the given state, or the state itself when it has none. */
    @Nullable
    static ImmutableBlockState current(@Nullable ImmutableBlockState state) {
        // A null state passes through as null.
        if (state == null) {
            return null;
        }
        // The lookup goes by registry id, so a stale held reference maps to the manager's current
        // instance for that id.
        ImmutableBlockState live = CraftEngine.instance().blockManager()
                .getImmutableBlockState(state.customBlockState().registryId());
        // When the manager has no state for that id, the given state is returned.
        return live != null ? live : state;
    }
}
