// Stand-in for CraftEngine's BukkitItemDefinition (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.item;

import java.util.List;
import java.util.Set;

import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.item.ItemBuildContext;
import net.momirealms.craftengine.core.item.ItemDefinition;
import net.momirealms.craftengine.core.item.behavior.ItemBehavior;
import net.momirealms.craftengine.core.item.processor.ItemProcessor;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A custom item on a vanilla material; its stacks carry the item id in their custom data.
 */
public final class BukkitItemDefinition extends ItemDefinition {

    private final Material material;

    public BukkitItemDefinition(@NotNull Key id, @NotNull ItemBehavior behavior, @NotNull List<ItemProcessor> processors,
            @NotNull Set<Key> tags, @Nullable Key block, @NotNull Material material) {
        super(id, behavior, processors, tags, block);
        this.material = material;
    }

    /**
     * @return a new stack of this item
     */
    public @NotNull Item buildItem(@NotNull ItemBuildContext context) {
        BukkitItem item = new BukkitItem(new ItemStack(material));
        item.setTag(id().asString(), BukkitItem.ID);
        return item;
    }

    public @NotNull ItemStack buildBukkitItem() {
        return (ItemStack) buildItem(ItemBuildContext.empty()).platformItem();
    }
}
