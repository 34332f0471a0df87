// Stand-in for CraftEngine's KnownResourceException (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.plugin.config;

import org.jetbrains.annotations.NotNull;

/**
 * A configuration error with a translation node and its arguments; the loader reports it and skips the entry.
 */
public class KnownResourceException extends RuntimeException {

    public KnownResourceException(@NotNull String node, @NotNull String... arguments) {
        super(node + " " + String.join(" ", arguments));
    }
}
