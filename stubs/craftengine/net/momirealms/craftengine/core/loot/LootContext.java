// Stand-in for CraftEngine's LootContext (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.loot;

import java.util.Map;
import java.util.Optional;

import net.momirealms.craftengine.core.plugin.context.ContextKey;

import org.jetbrains.annotations.NotNull;

/**
 * The parameters of one loot roll, such as where a block broke.
 */
public final class LootContext {

    private final Map<ContextKey<?>, Object> parameters;

    public LootContext(@NotNull Map<ContextKey<?>, Object> parameters) {
        this.parameters = parameters;
    }

    @SuppressWarnings("unchecked")
    public <T> @NotNull Optional<T> getOptionalParameter(@NotNull ContextKey<T> key) {
        return Optional.ofNullable((T) parameters.get(key));
    }
}
