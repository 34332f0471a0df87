package fr.syrelia.machineengine.api.paper;

import fr.syrelia.machineengine.api.item.ItemData;
import fr.syrelia.machineengine.api.item.ItemResources;
import fr.syrelia.machineengine.api.item.Items;
import fr.syrelia.machineengine.api.item.ResourceItem;
import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.momirealms.craftengine.bukkit.api.BukkitAdaptor;
import net.momirealms.craftengine.core.item.Item;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers to store persistent resource amounts on an item, by resource (under the {@code machineengine} tag) or
 * under a legacy key ({@code PublicBukkitValues} storage), migrated on access to the item.
 */
public final class PaperItemResources implements ItemResources.Access
{

    /**
     * Single shared instance, since the constructor is private.
     */
    public static final PaperItemResources ACCESS = new PaperItemResources();

    private PaperItemResources()
    {
    }

    /**
     * Amounts live at machineengine, then resources, then the resource key string.
     */
    private static final String ROOT = "machineengine";
    private static final String RESOURCES = "resources";
    /**
     * Root of the legacy keys read by the migrations.
     */
    private static final String OLD_PDC = "PublicBukkitValues";

    // Migrations plugged by the programs, applied in the order of registration
    private static final List<Consumer<Item>> MIGRATIONS = new CopyOnWriteArrayList<>();

    // Listeners called every time a resource amount of an item is written
    private static final List<Consumer<ItemStack>> CHANGE_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Returns the behavior of the given resource of an item.
     *
     * @param stack the Bukkit item
     * @param resource the resource key
     * @return the behavior, or {@code null} if the item does not have it
     */
    @Nullable
    public static ResourceItem behavior(@NotNull ItemStack stack, @NotNull Key resource)
    {
        return behavior(BukkitAdaptor.adapt(stack), resource);
    }

    /**
     * Returns every resource behavior declared on an item.
     *
     * @param stack the Bukkit item
     * @return the list of behaviors (empty if there is none)
     */
    @NotNull
    public static List<ResourceItem> behaviors(@NotNull ItemStack stack)
    {
        List<ResourceItem> found = new ArrayList<>();
        // Collects every ResourceItem behavior of the item, in the order let reports them.
        BukkitAdaptor.adapt(stack).getBehavior().ifPresent(behavior -> behavior.let(ResourceItem.class, found::add));
        return found;
    }

    /**
     * Returns the capacity of the given item for a resource.
     *
     * @param stack the Bukkit item
     * @param resource the resource key
     * @return the maximum capacity, or {@code 0} if the item does not have this behavior
     */
    public static long capacity(@NotNull ItemStack stack, @NotNull Key resource)
    {
        Item item = BukkitAdaptor.adapt(stack);
        ResourceItem behavior = behavior(item, resource);
        // An item without the behavior has capacity 0.
        return behavior == null ? 0L : behavior.capacity(item);
    }

    /**
     * Reads the amount of a resource on the item (migrating the legacy PDC keys if needed).
     *
     * @param stack the Bukkit item
     * @param resource the resource key
     * @return the amount, or {@code 0} if nothing is stored
     */
    public static long amount(@NotNull ItemStack stack, @NotNull Key resource)
    {
        Item item = BukkitAdaptor.adapt(stack);
        // Migration runs before the read, so a legacy value is visible on the first access.
        // Reading can therefore modify the item.
        migrate(item);
        return read(item, resource);
    }

    /**
     * Writes the amount of a resource on the item, clamped to its capacity (no-op if the item
     * does not have the behavior).
     *
     * @param stack the Bukkit item
     * @param resource the resource key
     * @param amount the new amount
     * @return the in-place-modified item for convenience
     */
    @NotNull
    public static ItemStack withAmount(@NotNull ItemStack stack, @NotNull Key resource, long amount)
    {
        Item item = BukkitAdaptor.adapt(stack);
        // The behavior is checked before migrating, so items without it are neither migrated nor
        // written.
        ResourceItem behavior = behavior(item, resource);
        if (behavior == null)
        {
            return stack;
        }
        migrate(item);
        // Negative amounts become 0 and excess becomes capacity. Example: capacity 1000 and amount
        // 1500 store 1000. Math.clamp throws if capacity is negative.
        long clamped = Math.clamp(amount, 0L, behavior.capacity(item));
        // Zero removes the tag instead of storing 0. read returns 0 in both cases.
        if (clamped == 0L)
        {
            item.removeTag(ROOT, RESOURCES, resource.asString());
        }
        else
        {
            item.setTag(clamped, ROOT, RESOURCES, resource.asString());
        }
        ItemStack result = (ItemStack) item.platformItem();
        // The adapted item may be backed by another stack. Its meta is copied back so the caller's
        // stack carries the change.
        if (result != stack)
        {
            stack.setItemMeta(result.getItemMeta());
        }
        // Notify the change listeners
        for (Consumer<ItemStack> listener : CHANGE_LISTENERS)
        {
            // Listeners run on every write, including one that stores the same value or removes
            // the tag.
            listener.accept(stack);
        }
        return stack;
    }

    /**
     * Adds an amount of resource to the item, clamped to the capacity.
     *
     * @param stack the Bukkit item
     * @param resource the resource key
     * @param amount the amount to add (can be negative)
     * @return the actually applied delta (in engine units)
     */
    public static long add(@NotNull ItemStack stack, @NotNull Key resource, long amount)
    {
        long stored = amount(stack, resource);
        long capacity = capacity(stack, resource);
        // The upper bound is never below the stored amount, so a negative delta is not cut to
        // capacity here. Example: capacity 100, stored 40, amount 80 gives 100 and returns 60.
        long target = Math.clamp(stored + amount, 0L, Math.max(capacity, stored));
        // No change means no write and no listener call.
        if (target != stored)
        {
            withAmount(stack, resource, target);
            target = amount(stack, resource);
        }
        // Signed: negative when resource was removed.
        return target - stored;
    }

    /**
     * Plugs a migration of the form {@code PublicBukkitValues key -> resource},
     * applied to the items when their resource amounts are accessed.
     *
     * @param pdcKey the legacy PDC key (without the {@code PublicBukkitValues} prefix)
     * @param resource the function giving the migrated resource (or {@code null} to only purge)
     */
    public static void migratePdcLong(@NotNull String pdcKey, @NotNull Function<Item, @Nullable Key> resource)
    {
        Objects.requireNonNull(pdcKey);
        Objects.requireNonNull(resource);
        MIGRATIONS.add(item ->
        {
            // Only a numeric legacy value is migrated. An absent or non-numeric one leaves the
            // item untouched.
            Object value = item.getTagAsJava(OLD_PDC, pdcKey);
            if (!(value instanceof Number old))
            {
                return;
            }
            // The legacy key is always removed
            item.removeTag(OLD_PDC, pdcKey);
            // The function runs after removal, so it sees the item without the legacy key.
            Key target = resource.apply(item);
            // Only positive values move, and an amount already in the new format is never
            // overwritten. A null target only purges.
            if (target != null && old.longValue() > 0L
                && !item.hasTag(ROOT, RESOURCES, target.asString()))
            {
                item.setTag(old.longValue(), ROOT, RESOURCES, target.asString());
            }
        });
    }

    /**
     * Plugs a migration of the form {@code PublicBukkitValues key -> resource}, checking nothing else on the
     * item, applied to the items when their resource amounts are accessed.
     *
     * @param pdcKey the legacy PDC key (without the {@code PublicBukkitValues} prefix)
     * @param resource the migrated resource
     */
    public static void migratePdcLong(@NotNull String pdcKey, @NotNull Key resource)
    {
        // Every item migrates to the same resource.
        migratePdcLong(pdcKey, item -> resource);
    }

    /**
     * Plugs a listener called every time the amount of a resource is written on an item.
     *
     * @param listener the listener
     */
    public static void onChange(@NotNull Consumer<ItemStack> listener)
    {
        CHANGE_LISTENERS.add(Objects.requireNonNull(listener));
    }

    @Override
    public long capacity(@NotNull ResourceVariant item, @NotNull Key resource)
    {
        // The variant is checked through a one-item stack. An unconvertible variant reports 0.
        ItemStack stack = PaperItems.toItemStack(item, 1);
        return stack == null ? 0L : capacity(stack, resource);
    }

    @Override
    public long amount(@NotNull ResourceVariant item, @NotNull Key resource)
    {
        ItemStack stack = PaperItems.toItemStack(item, 1);
        return stack == null ? 0L : amount(stack, resource);
    }

    @Override
    public @NotNull ResourceVariant withAmount(@NotNull ResourceVariant item, @NotNull Key resource, long amount)
    {
        ItemStack stack = PaperItems.toItemStack(item, 1);
        // Only item variants carrying item data can be rebuilt. Any other variant is returned
        // unchanged.
        ItemData data = item.type() == Items.ITEM ? item.components().get(Items.DATA) : null;
        if (stack == null || data == null)
        {
            return item;
        }
        // Rebuilds the variant from the written stack, since variants are not modified in place.
        return PaperItems.toResource(withAmount(stack, resource, amount), data.item()).variant();
    }

    @Nullable
    private static ResourceItem behavior(Item item, Key resource)
    {
        // A one-element array lets the lambda assign. The first behavior matching the resource
        // wins.
        ResourceItem[] found = { null };
        item.getBehavior().ifPresent(behavior -> behavior.let(ResourceItem.class, candidate ->
        {
            if (found[0] == null && candidate.resource().equals(resource))
            {
                found[0] = candidate;
            }
        }));
        return found[0];
    }

    private static long read(Item item, Key resource)
    {
        Object amount = item.getTagAsJava(ROOT, RESOURCES, resource.asString());
        // A missing or non-numeric tag reads as 0.
        return amount instanceof Number n ? n.longValue() : 0L;
    }

    private static void migrate(Item item)
    {
        // Skips when no migration is plugged or no legacy compound exists. Otherwise every
        // migration runs in registration order on the same item.
        if (MIGRATIONS.isEmpty() || !item.hasTag(OLD_PDC))
        {
            return;
        }
        for (Consumer<Item> migration : MIGRATIONS)
        {
            migration.accept(item);
        }
    }

}
