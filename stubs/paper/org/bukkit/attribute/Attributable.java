// Stand-in for Bukkit's Attributable (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.attribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something with attributes.
 */
public interface Attributable {

    /**
     * @return the attribute's instance, or null when this has no such attribute
     */
    @Nullable AttributeInstance getAttribute(@NotNull Attribute attribute);
}
