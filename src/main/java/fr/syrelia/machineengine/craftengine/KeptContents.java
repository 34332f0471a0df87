/*
 * Holds a packed machine's contents briefly so its block drop can carry them. packed() records an
 * entry per position and schedules a one-tick fallback that drops the contents as resources.
 * claim() lets the matching drop take the entry instead and get back a copy holding the state and
 * a lore summary. The concurrent pending map is the shared state. Because both sides use
 * remove(position, entry), only one of claim or fallback takes an entry. read() later recovers the
 * state from either the current tag path or the older persistent-data key.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.data.DataBinary;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.platform.Scheduler;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.CoreMachines;
import fr.syrelia.machineengine.paper.Messages;
import fr.syrelia.machineengine.paper.PaperWorlds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.momirealms.craftengine.bukkit.api.BukkitAdaptor;
import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.libraries.nbt.ByteArrayTag;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands a packed machine's contents to its dropped item of the same block id.
 * Contents not claimed within a tick are dropped in the world instead.
 */
public final class KeptContents {
    /** Former persistent-data key of the kept contents, still read for older items. */
    private static final NamespacedKey OLD_KEY = new NamespacedKey("machineengine", "contents");
    /**
     * Nested tag path where the serialized machine state is stored on the item.
     */
    private static final String[] PATH = {"machineengine", "contents"};
    /**
     * Maximum number of distinct resources listed in the lore before a single "more" line replaces
     * the rest.
     */
    private static final int LORE_LINES = 5;

    /**
     * item is the block id passed to packed, and claim compares it against the drop's custom item
     * id.
     */
    private record Pending(CoreMachines.Packed packed, Key item) {
    }

    private final Scheduler scheduler;
    private final CraftEngineMachineHost host;
    /**
     * One entry per position, so a later packed call at the same position replaces the earlier
     * entry.
     */
    private final Map<WorldPosition, Pending> pending = new ConcurrentHashMap<>();

    KeptContents(Plugin plugin, CraftEngineMachineHost host) {
        this.scheduler = MachineEngine.scheduler(plugin);
        this.host = host;
    }

    void packed(WorldPosition position, CoreMachines.Packed packed, Key blockId) {
        Pending entry = new Pending(packed, blockId);
        // The entry is published before the world lookup. If no world resolves, it is withdrawn
        // and no fallback is scheduled.
        pending.put(position, entry);
        World world = world(position);
        if (world == null) {
            pending.remove(position, entry);
            return;
        }
        // Runs one tick later on the scheduler for the position's chunk. It drops the contents
        // only if no claim has removed this exact entry first.
        scheduler.runLater(world, position.position().chunkX(), position.position().chunkZ(), () -> {
            if (pending.remove(position, entry)) {
                host.dropResources(position, packed.contents());
            }
        }, 1L);
    }

    @Nullable
    ItemStack claim(@NotNull WorldPosition position, @NotNull ItemStack drop) {
        Pending entry = pending.get(position);
        // Only a single item whose custom id equals the stored block id can claim; a drop with
        // amount 2, for example, gets null.
        if (entry == null || drop.getAmount() != 1 || !entry.item().equals(CraftEngineItems.getCustomItemId(drop))) {
            return null;
        }
        // Removing by both key and value ensures the fallback or another claim has not already
        // taken this entry since the get.
        if (!pending.remove(position, entry)) {
            return null;
        }
        return withContents(drop, entry.packed());
    }

    /** The contents packed into the item, or {@code null} when there are none or they are unreadable. */
    @Nullable
    DataMap read(@NotNull ItemStack stack) {
        // Any tag at PATH that is not a byte array counts as absent.
        byte[] bytes = BukkitAdaptor.adapt(stack).getSparrowTag((Object[]) PATH) instanceof ByteArrayTag array
                ? array.getAsByteArray() : null;
        if (bytes == null && stack.hasItemMeta()) {
            // Older items keep the contents in their persistent data.
            bytes = stack.getItemMeta().getPersistentDataContainer().get(OLD_KEY, PersistentDataType.BYTE_ARRAY);
        }
        if (bytes == null) {
            return null;
        }
        try {
            // Undecodable bytes are logged and treated as no contents, rather than failing the
            // caller.
            return DataBinary.read(bytes);
        } catch (IOException e) {
            host.logger().warning("Ignored unreadable machine contents in an item: " + e.getMessage());
            return null;
        }
    }

    static ItemStack withContents(ItemStack stack, CoreMachines.Packed packed) {
        // The stack is cloned so the caller's drop is left unchanged; only the packed state is
        // serialized into the tag.
        BukkitItem item = BukkitAdaptor.adapt(stack.clone());
        item.setSparrowTag(new ByteArrayTag(DataBinary.write(packed.state())), (Object[]) PATH);
        ItemStack result = (ItemStack) item.platformItem();
        result.editMeta(meta -> {
            // The summary is appended after any lore the item already has.
            List<Component> lore = meta.hasLore() ? new ArrayList<>(meta.lore()) : new ArrayList<>();
            lore.addAll(describe(packed.contents()));
            meta.lore(lore);
        });
        return result;
    }

    static List<Component> describe(List<ResourceStack> contents) {
        Map<ResourceVariant, Long> totals = new LinkedHashMap<>();
        for (ResourceStack stack : contents) {
            // Stacks of the same variant are summed, keeping the order in which each variant first
            // appears.
            totals.merge(stack.variant(), stack.amount(), Long::sum);
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Messages.contentsKept());
        int shown = 0;
        for (Map.Entry<ResourceVariant, Long> entry : totals.entrySet()) {
            // The post-increment lets the first five entries through. With seven variants, five
            // lines are shown, then "more" with 7 - 5 = 2. With exactly five, the loop ends before
            // this check and no "more" line is added.
            if (shown++ == LORE_LINES) {
                lines.add(Messages.contentsMore(totals.size() - LORE_LINES));
                break;
            }
            lines.add(Messages.contentsEntry(entry.getValue(), name(entry.getKey())));
        }
        return lines;
    }

    private static Component name(ResourceVariant variant) {
        ItemStack item = PaperItems.toItemStack(variant, 1);
        // Without an item form for the variant, its type key string is shown instead.
        return item != null ? Component.translatable(item) : Component.text(variant.type().key().asString());
    }

    @Nullable
    private static World world(WorldPosition position) {
        return PaperWorlds.world(position.world());
    }
}
