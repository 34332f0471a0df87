/*
 * Renders a cable block to players as client-side item display entities: one center display plus
 * one arm display per direction, each with an entity id drawn from the shared
 * `EntityUtils.ENTITY_COUNTER` and a spawn packet built at the block's center. Which arms appear
 * depends on the `connected` set and the per-direction `kinds` map, which the setters replace
 * whole and `show` reads. Data packets carrying the item and rotation are built lazily from
 * CraftEngine item definitions and cached, and a side whose item cannot be found is skipped.
 * `hide` removes every entity in one packet, so `refresh` is simply hide then show.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.world.Direction;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import org.joml.Quaternionf;

/**
 * Per-position cable model: one center item display plus one arm item display per connected side.
 */
final class CableArmsElement implements BlockEntityElement {

    /** All directions, indexed by ordinal. */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Base of every item id looked up: prefix plus `/center`, `/arm` or `/` and a lowercase
     * direction name, each optionally followed by a kind suffix.
     */
    private final String itemPrefix;
    private final BlockPos pos;
    /** One spawned display entity id per side. */
    private final int[] ids = new int[DIRECTIONS.length];
    /** Spawn packet per side, sent before the data when the side is connected. */
    private final Object[] spawn = new Object[DIRECTIONS.length];
    /** One cached data packet per (direction, kind). */
    private final Map<String, Object> data = new ConcurrentHashMap<>();
    /** Item id suffix of the rendered model, per direction. */
    private volatile Map<Direction, String> kinds = Map.of();

    /** One despawn packet covering the center and every arm entity. */
    private final Object despawnAll;

    /** The center display entity. */
    private final int centerId = EntityUtils.ENTITY_COUNTER.incrementAndGet();
    /**
     * Built once in the constructor; only `centerData` is lazy.
     */
    private final Object centerSpawn;
    /**
     * Stays null while no item `<prefix>/center` exists, so each `show` retries the lookup until
     * one is found.
     */
    private Object centerData;

    /**
     * Replaced rather than mutated by `setConnected`, so `show` iterates a set no other call
     * changes under it.
     */
    private volatile Set<Direction> connected = EnumSet.noneOf(Direction.class);

    CableArmsElement(@NotNull String itemPrefix, @NotNull BlockPos pos) {
        this.itemPrefix = itemPrefix;
        this.pos = pos;
        // Collects the center id and every arm id, so `despawnAll` can remove them all in a single
        // packet.
        var all = new IntArrayList();
        all.add(this.centerId);
        // Spawned at the block's center (`x + 0.5` and so on), with zero rotation, zero velocity
        // and the item display entity type.
        this.centerSpawn = ClientboundAddEntityPacketProxy.INSTANCE.newInstance(
                this.centerId, UUID.randomUUID(), pos.x() + 0.5, pos.y() + 0.5, pos.z() + 0.5,
                0.0f, 0.0f, EntityTypesProxy.ITEM_DISPLAY, 0, Vec3Proxy.ZERO, 0.0);
        // Every direction gets an id and a spawn packet up front, even unconnected ones, so
        // connecting a side later needs no new entity id.
        for (var direction : DIRECTIONS) {
            var id = EntityUtils.ENTITY_COUNTER.incrementAndGet();
            this.ids[direction.ordinal()] = id;
            all.add(id);
            this.spawn[direction.ordinal()] = ClientboundAddEntityPacketProxy.INSTANCE.newInstance(
                    id, UUID.randomUUID(), pos.x() + 0.5, pos.y() + 0.5, pos.z() + 0.5,
                    0.0f, 0.0f, EntityTypesProxy.ITEM_DISPLAY, 0, Vec3Proxy.ZERO, 0.0);
        }
        // Lists all ids, including arms never shown; the client just ignores unknown ones.
        this.despawnAll = ClientboundRemoveEntitiesPacketProxy.INSTANCE.newInstance(all);
    }

    Set<Direction> connected() {
        return this.connected;
    }

    void setConnected(Set<Direction> connected) {
        // `EnumSet.copyOf` throws on an empty collection that is not itself an `EnumSet`, hence
        // the separate empty branch.
        this.connected = connected.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(connected);
    }

    Map<Direction, String> kinds() {
        return this.kinds;
    }

    void setKinds(Map<Direction, String> kinds) {
        // Snapshot copy, so later changes to the caller's map do not alter the rendered kinds;
        // `Map.copyOf` rejects null keys and values.
        this.kinds = Map.copyOf(kinds);
    }

    @Override
    public void show(@NotNull Player player) {
        List<Object> packets = new ArrayList<>();
        // The center spawn is sent only with its data; if no center item exists, the center entity
        // is omitted entirely.
        var center = centerData();
        if (center != null) {
            packets.add(this.centerSpawn);
            packets.add(center);
        }
        // For each entity the spawn packet goes before its data packet, so the client knows the
        // entity when its metadata arrives.
        for (var direction : this.connected) {
            var item = data(direction);
            if (item == null) {
                continue;
            }
            packets.add(this.spawn[direction.ordinal()]);
            packets.add(item);
        }
        if (!packets.isEmpty()) {
            player.sendPackets(packets, false);
        }
    }

    @Override
    public void hide(@NotNull Player player) {
        // Always despawns every id, whatever was actually shown.
        player.sendPacket(this.despawnAll, false);
    }

    /** Re-sends the spawn and data packets after the model or connectivity changed. */
    void refresh(@NotNull Player player) {
        // Hide first so the client drops the old entities before they are respawned with the same
        // ids.
        hide(player);
        show(player);
    }

    private Object data(Direction direction) {
        // A side with no kind uses the empty suffix, so its cache key is just the direction name
        // and lookups use the plain base id.
        var kind = this.kinds.getOrDefault(direction, "");
        // Cache key is direction name plus kind, e.g. `NORTH` with kind `copper` gives
        // `NORTHcopper`; because the kind is part of the key, a changed kind never hits a stale
        // entry.
        var cached = this.data.get(direction.name() + kind);
        if (cached != null) {
            return cached;
        }
        Quaternionf turn = null;
        // A shared `/arm` model is reused for every side and rotated toward it; only when it is
        // missing does the code fall back to a per-direction model, which gets no rotation.
        var definition = item(this.itemPrefix + "/arm", kind);
        if (definition != null) {
            turn = turn(direction);
        } else {
            // Horizontal sides use the opposite side's model name. For example, with prefix
            // `cable`, kind `copper`, side EAST and no arm item, it tries `cable/westcopper` and
            // then `cable/west`. UP and DOWN use their own names.
            var model = direction.isHorizontal() ? direction.opposite() : direction;
            definition = item(this.itemPrefix + "/" + model.name().toLowerCase(Locale.ROOT), kind);
        }
        // Nothing is cached here, so a missing item is looked up again on the next `show`, which
        // skips this side meanwhile.
        if (definition == null) {
            return null;
        }
        var stack = definition.buildItem(ItemBuildContext.empty()).minecraftItem();
        var finalTurn = turn;
        // Targets this side's entity id; the initializer block fills the entry list with the item
        // stack, display context NONE and, for the shared arm model only, the left rotation.
        var packet = ClientboundSetEntityDataPacketProxy.INSTANCE.newInstance(this.ids[direction.ordinal()],
                new ArrayList<Object>() {{
                    DisplayData.ItemDisplayData.ItemStack.addEntityData(stack, this);
                    DisplayData.ItemDisplayData.ItemTransform.addEntityData(ItemDisplayContext.NONE.id(), this);
                    if (finalTurn != null) {
                        DisplayData.LeftRotation.addEntityData(finalTurn, this);
                    }
                }});
        this.data.put(direction.name() + kind, packet);
        return packet;
    }

    private static BukkitItemDefinition item(String base, String kind) {
        // Tries the kind-specific id first and falls back to the base id; with an empty kind both
        // lookups use the same key.
        var definition = CraftEngineItems.byId(Key.of(base + kind));
        return definition != null ? definition : CraftEngineItems.byId(Key.of(base));
    }

    /** Rotation of the arm model toward each direction, relative to south — computed once. */
    private static final Quaternionf[] TURNS = new Quaternionf[DIRECTIONS.length];

    static {
        for (var direction : DIRECTIONS) {
            // The switch has no default, so each enum constant must be listed. NORTH is a half
            // turn about Y, EAST and WEST are quarter turns of opposite sign, and UP and DOWN are
            // quarter turns about X.
            TURNS[direction.ordinal()] = switch (direction) {
                case SOUTH -> new Quaternionf();
                case NORTH -> new Quaternionf().rotateY((float) Math.PI);
                case EAST -> new Quaternionf().rotateY((float) (Math.PI / 2.0));
                case WEST -> new Quaternionf().rotateY((float) -(Math.PI / 2.0));
                case UP -> new Quaternionf().rotateX((float) -(Math.PI / 2.0));
                case DOWN -> new Quaternionf().rotateX((float) (Math.PI / 2.0));
            };
        }
    }

    static Quaternionf turn(Direction direction) {
        // Returns the shared cached quaternion itself, so callers must not mutate it.
        return TURNS[direction.ordinal()];
    }

    private Object centerData() {
        if (this.centerData != null) {
            return this.centerData;
        }
        // The center has no kind variant: it is always the single id `<prefix>/center`.
        var definition = CraftEngineItems.byId(Key.of(this.itemPrefix + "/center"));
        if (definition == null) {
            return null;
        }
        var stack = definition.buildItem(ItemBuildContext.empty()).minecraftItem();
        // Same entries as an arm but never rotated.
        this.centerData = ClientboundSetEntityDataPacketProxy.INSTANCE.newInstance(this.centerId,
                new ArrayList<Object>() {{
                    DisplayData.ItemDisplayData.ItemStack.addEntityData(stack, this);
                    DisplayData.ItemDisplayData.ItemTransform.addEntityData(ItemDisplayContext.NONE.id(), this);
                }});
        return this.centerData;
    }

    /** The cable position. */
    BlockPos pos() {
        return this.pos;
    }
}
