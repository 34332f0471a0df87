// Stand-in for CraftEngine's Holder (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.registry;

import org.jetbrains.annotations.NotNull;

/**
 * Holds a registered value.
 */
public record Holder<T>(@NotNull T value) {
}
