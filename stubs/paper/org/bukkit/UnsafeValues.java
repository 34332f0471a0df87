// Stand-in for Bukkit's UnsafeValues (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Server-side conversions that depend on the server's own item format.
 */
public interface UnsafeValues {

    /**
     * @return the stack, its meta included, as bytes
     */
    byte @NotNull [] serializeItem(@NotNull ItemStack item);

    /**
     * @return the stack read back from {@link #serializeItem}'s bytes
     */
    @NotNull ItemStack deserializeItem(byte @NotNull [] data);
}
