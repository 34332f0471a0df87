package fr.syrelia.machineengine.api.paper;

import fr.syrelia.machineengine.api.item.ItemData;
import fr.syrelia.machineengine.api.item.Items;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.kyori.adventure.key.Key;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bridge between platform item stacks and item resources. A resource made by
 * {@link #toResource(ItemStack)} holds a serialized single-item copy of the stack, so the two
 * round-trip.
 */
public final class PaperItems {

    private PaperItems() {
    }

    /**
     * Volatile so a resolver set through setIdResolver on one thread is seen by lookups on any
     * other thread.
     */
    private static volatile Function<ItemStack, Key> idResolver = stack -> stack.getType().getKey();

    /**
     * Overrides the item-to-id mapping. The default id is the material key.
     */
    @ApiStatus.Internal
    public static void setIdResolver(@NotNull Function<ItemStack, Key> resolver) {
        idResolver = Objects.requireNonNull(resolver);
    }

    /**
     * Returns null for keys that match no material, for materials that are not items, and for air,
     * so itemOf can return null.
     */
    private static volatile Function<Key, ItemStack> itemFactory = id -> {
        Material material = Material.matchMaterial(id.asString());
        return material != null && material.isItem() && !material.isAir() ? new ItemStack(material) : null;
    };

    /**
     * Overrides the id-to-item mapping. The default resolves the key as a material that is an item
     * and not air.
     */
    @ApiStatus.Internal
    public static void setItemFactory(@NotNull Function<Key, ItemStack> factory) {
        itemFactory = Objects.requireNonNull(factory);
    }

    /**
     * The stack for an item id, or {@code null} if the factory does not recognize the key.
     */
    public static @Nullable ItemStack itemOf(@NotNull Key id) {
        return itemFactory.apply(id);
    }

    /**
     * The id of the stack, as given by the current id resolver.
     */
    public static @NotNull Key idOf(@NotNull ItemStack stack) {
        return idResolver.apply(stack);
    }

    /**
     * The full stack as a {@link ResourceStack}, amounts in item units. An already known id can be
     * passed to avoid resolving it again. The resource holds a copy made with
     * {@link ItemStack#serializeAsBytes()}.
     */
    public static @NotNull ResourceStack toResource(@NotNull ItemStack stack, @Nullable Key itemId) {
        Key id = itemId != null ? itemId : idOf(stack);
        // asOne keeps the count out of the serialized data, so stacks that differ only in amount
        // give the same variant; the amount lives in the ResourceStack.
        return Items.variant(new ItemData(id, stack.asOne().serializeAsBytes()))
                .stack(stack.getAmount());
    }

    /**
     * The full stack as a {@link ResourceStack}, amounts in item units. The resource holds a copy made with
     * {@link ItemStack#serializeAsBytes()}.
     */
    public static @NotNull ResourceStack toResource(@NotNull ItemStack stack) {
        return toResource(stack, null);
    }

    /**
     * A stack of the variant with the given amount, or {@code null} if the variant is not an item
     * or carries no item data.
     */
    public static @Nullable ItemStack toItemStack(@NotNull ResourceVariant variant, int amount) {
        ItemData data = variant.type() == Items.ITEM ? variant.components().get(Items.DATA) : null;
        if (data == null) {
            return null;
        }
        // The stored data is a single item; asQuantity sets the requested amount on the decoded
        // copy.
        return ItemStack.deserializeBytes(data.data()).asQuantity(amount);
    }

    /**
     * The resource split into stacks no larger than the item's max stack size; empty if the
     * resource is not a decodable item.
     */
    public static @NotNull List<ItemStack> toItemStacks(@NotNull ResourceStack stack) {
        List<ItemStack> stacks = new ArrayList<>();
        // Decoded once as a single item, then copied at each chunk size.
        ItemStack one = toItemStack(stack.variant(), 1);
        if (one == null) {
            return stacks;
        }
        long remaining = stack.amount();
        // At least 1 so a zero max stack size cannot loop forever. For example, 130 items with a
        // max of 64 give stacks of 64, 64 and 2.
        int max = Math.max(1, one.getMaxStackSize());
        while (remaining > 0) {
            // The cast cannot overflow because the result is at most max, which is an int.
            int amount = (int) Math.min(max, remaining);
            stacks.add(one.asQuantity(amount));
            remaining -= amount;
        }
        return stacks;
    }

    /**
     * Drops the item resources naturally at the center of the given block and returns the
     * resources that are not items.
     */
    public static @NotNull List<ResourceStack> drop(@NotNull World world, int x, int y, int z,
            @NotNull List<ResourceStack> resources) {
        // The 0.5 offsets put the drop at the centre of the block rather than its corner.
        return drop(resources, stack -> world.dropItemNaturally(new Location(world, x + 0.5, y + 0.5, z + 0.5), stack));
    }

    /**
     * Passes every stack of the item resources to {@code spawn} and returns the resources that are
     * not {@link Items#ITEM}.
     */
    static @NotNull List<ResourceStack> drop(List<ResourceStack> resources, Function<ItemStack, ?> spawn) {
        List<ResourceStack> notItems = new ArrayList<>();
        for (ResourceStack resource : resources) {
            if (resource.type() != Items.ITEM) {
                notItems.add(resource);
                continue;
            }
            // An item resource that cannot be decoded yields no stacks, so it is neither spawned
            // nor returned. The value spawn returns is ignored.
            toItemStacks(resource).forEach(spawn::apply);
        }
        return notItems;
    }
}
