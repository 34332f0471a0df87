// Stand-in for CraftEngine's BlockBehaviorFactory (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.behavior;

import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.property.Property;
import net.momirealms.craftengine.core.plugin.config.ConfigSection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a block behavior from its configuration.
 */
@FunctionalInterface
public interface BlockBehaviorFactory<T extends BlockBehavior> {

    T create(BlockDefinition block, ConfigSection section);

    /**
     * @return the block's property of that name when its values are of the type, else null
     */
    @SuppressWarnings("unchecked")
    static <T extends Comparable<T>> @Nullable Property<T> getOptionalProperty(@NotNull BlockDefinition block,
            @NotNull String name, @NotNull Class<T> type) {
        Property<?> property = block.getProperty(name);
        return property != null && property.valueClass() == type ? (Property<T>) property : null;
    }
}
