// Stand-in for CraftEngine's ConfigValue (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.plugin.config;

import org.jetbrains.annotations.NotNull;

/**
 * One configuration value with the path it was read at.
 */
public record ConfigValue(@NotNull String path, @NotNull Object value) {

    /**
     * @throws KnownResourceException when the value is not a whole number
     */
    public long getAsLong() {
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new KnownResourceException("resource.argument.type.long", path, value.toString());
        }
    }
}
