// Stand-in for CraftEngine's ItemDefinition (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item;

import java.util.List;
import java.util.Set;

import net.momirealms.craftengine.core.item.behavior.ItemBehavior;
import net.momirealms.craftengine.core.item.processor.ItemProcessor;
import net.momirealms.craftengine.core.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A custom item as configured: its id, behavior, processors, tags and the block it places.
 */
public abstract class ItemDefinition {

    private final Key id;
    private final ItemBehavior behavior;
    private final List<ItemProcessor> processors;
    private final Set<Key> tags;
    private final @Nullable Key block;

    protected ItemDefinition(@NotNull Key id, @NotNull ItemBehavior behavior, @NotNull List<ItemProcessor> processors,
            @NotNull Set<Key> tags, @Nullable Key block) {
        this.id = id;
        this.behavior = behavior;
        this.processors = processors;
        this.tags = tags;
        this.block = block;
    }

    public @NotNull Key id() {
        return id;
    }

    /**
     * @return the behavior; every hook passes when the item has none
     */
    public @NotNull ItemBehavior behavior() {
        return behavior;
    }

    /**
     * @return the processors applied to the item as a client sees it
     */
    public @NotNull List<ItemProcessor> processors() {
        return processors;
    }

    public @NotNull Set<Key> tags() {
        return tags;
    }

    /**
     * @return the block placing this item places, or null
     */
    public @Nullable Key block() {
        return block;
    }
}
