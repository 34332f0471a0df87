// Stand-in for CraftEngine's DirectContextParameters (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.plugin.context.parameter;

import net.momirealms.craftengine.core.plugin.context.ContextKey;
import net.momirealms.craftengine.core.world.WorldPosition;

/**
 * The parameters a context carries directly.
 */
public final class DirectContextParameters {

    /** Where the context happens. */
    public static final ContextKey<WorldPosition> POSITION = new ContextKey<>();
}
