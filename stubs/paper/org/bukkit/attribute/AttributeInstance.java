// Stand-in for Bukkit's AttributeInstance (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

/**
 * One attribute of one entity, with the modifiers on it.
 */
public final class AttributeInstance {

    private final List<AttributeModifier> modifiers = new ArrayList<>();

    /** A copy of the modifiers, in the order they were added. */
    public synchronized @NotNull Collection<AttributeModifier> getModifiers() {
        return List.copyOf(modifiers);
    }

    /** Adds a modifier that is not saved with the entity. */
    public synchronized void addTransientModifier(@NotNull AttributeModifier modifier) {
        modifiers.add(modifier);
    }

    public synchronized void removeModifier(@NotNull AttributeModifier modifier) {
        modifiers.remove(modifier);
    }

    /** Removes the modifier with this key, if any. */
    public synchronized void removeModifier(@NotNull NamespacedKey key) {
        modifiers.removeIf(modifier -> key.equals(modifier.getKey()));
    }
}
