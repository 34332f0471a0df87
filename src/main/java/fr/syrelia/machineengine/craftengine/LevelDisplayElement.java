/*
 * Shows a block's fill level to players as an item display that exists only in packets. update()
 * turns an amount and capacity into a level from 1 to steps (0 for empty) and drops the cached
 * packets when the level changes. show() sends the spawn and metadata packets, building them
 * lazily for the item named prefix/level. hide() sends a removal packet built once for this
 * element's fixed entity id, and refresh() replays both to update a player.
 */
package fr.syrelia.machineengine.craftengine;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.entity.data.DisplayData;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.bukkit.util.EntityUtils;
import net.momirealms.craftengine.core.block.entity.render.element.BlockEntityElement;
import net.momirealms.craftengine.core.entity.display.ItemDisplayContext;
import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.item.ItemBuildContext;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.proxy.minecraft.network.protocol.game.ClientboundAddEntityPacketProxy;
import net.momirealms.craftengine.proxy.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacketProxy;
import net.momirealms.craftengine.proxy.minecraft.network.protocol.game.ClientboundSetEntityDataPacketProxy;
import net.momirealms.craftengine.proxy.minecraft.world.entity.EntityTypesProxy;
import net.momirealms.craftengine.proxy.minecraft.world.phys.Vec3Proxy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A fill-level overlay: a packet-only item display at the centre of the block, showing the item
 * {@code prefix/level} for the current level.
 */
final class LevelDisplayElement implements BlockEntityElement {
    private final String prefix;
    private final int steps;
    private final BlockPos pos;
    /**
     * The id is taken from the shared entity counter so spawn, data and removal packets all
     * address one fake entity.
     */
    private final int id = EntityUtils.ENTITY_COUNTER.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    /**
     * Built once because the entity id never changes.
     */
    private final Object despawn;

    /** Current shown level, {@code 0} for none. */
    private volatile int level;
    /** Cached packets for the current level (spawn + metadata), or {@code null} when not built. */
    @Nullable
    private volatile List<Object> packets;

    LevelDisplayElement(@NotNull String prefix, int steps, @NotNull BlockPos pos) {
        this.prefix = prefix;
        // Clamped to at least 1 so levels always run from 1 to steps.
        this.steps = Math.max(1, steps);
        this.pos = pos;
        IntArrayList ids = new IntArrayList();
        ids.add(id);
        this.despawn = ClientboundRemoveEntitiesPacketProxy.INSTANCE.newInstance(ids);
    }

    /** Sets the shown level from an amount and capacity; {@code true} when the level changed. */
    boolean update(long amount, long capacity) {
        // The level is ceil(amount × steps / capacity), computed in double so the product cannot
        // overflow a long. For example, steps 4, amount 3, capacity 10 gives 1.2, which rounds up
        // to level 2. A tiny nonzero amount still shows level 1, and overfilling is capped at
        // steps.
        int level = amount <= 0 || capacity <= 0
                ? 0
                : (int) Math.max(1, Math.min(this.steps, (long) Math.ceil((double) amount * this.steps / capacity)));
        if (level == this.level) {
            return false;
        }
        this.level = level;
        // Clearing the cache makes the next show rebuild the packets for the new level.
        this.packets = null;
        return true;
    }

    @Override
    public void show(@NotNull Player player) {
        List<Object> spawn = packets();
        // Nothing is sent at level 0 or when no item exists for the level.
        if (spawn != null) {
            player.sendPackets(spawn, false);
        }
    }

    @Override
    public void hide(@NotNull Player player) {
        // The removal packet is sent whether or not this player was ever shown the entity.
        player.sendPacket(despawn, false);
    }

    /** Re-sends the overlay to a player. */
    void refresh(@NotNull Player player) {
        // Hiding first clears the old entity so the spawn with the same id starts fresh.
        hide(player);
        show(player);
    }

    /** Spawn and metadata packets for the current level, built once and cached. */
    @Nullable
    private List<Object> packets() {
        if (this.level == 0) {
            return null;
        }
        List<Object> cached = this.packets;
        if (cached != null) {
            return cached;
        }
        // The item id is the prefix with "/" and the level appended; level 3 appends "/3".
        BukkitItemDefinition definition = CraftEngineItems.byId(Key.of(this.prefix + "/" + this.level));
        // A missing item is not cached, so each later call retries the lookup.
        if (definition == null) {
            // No item is defined for this level.
            return null;
        }
        Object stack = definition.buildItem(ItemBuildContext.empty()).minecraftItem();
        // The display is placed at the block's centre by adding 0.5 to each coordinate.
        Object add = ClientboundAddEntityPacketProxy.INSTANCE.newInstance(this.id, this.uuid,
                this.pos.x() + 0.5, this.pos.y() + 0.5, this.pos.z() + 0.5,
                0.0F, 0.0F, EntityTypesProxy.ITEM_DISPLAY, 0, Vec3Proxy.ZERO, 0.0);
        // An anonymous ArrayList with an instance initializer. Inside it, this is the list itself,
        // so both data entries are added to the list passed to the packet.
        Object data = ClientboundSetEntityDataPacketProxy.INSTANCE.newInstance(this.id, new ArrayList<>() {
            {
                DisplayData.ItemDisplayData.ItemStack.addEntityData(stack, this);
                DisplayData.ItemDisplayData.ItemTransform.addEntityData(ItemDisplayContext.NONE.id(), this);
            }
        });
        // The two packets are cached together until update changes the level.
        List<Object> built = List.of(add, data);
        this.packets = built;
        return built;
    }
}
