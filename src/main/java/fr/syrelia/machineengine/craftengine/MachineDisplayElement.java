package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.world.Direction;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.joml.Quaternionf;

/** A {@link BlockEntityElement} showing one item as a packet-only item display. */
final class MachineDisplayElement implements BlockEntityElement {

    private final String displayItem;
    private final int rotation;
    private final Map<Direction, int[]> rotations;
    private final BlockPos pos;
    /**
     * Ids come from the shared entity counter so they do not collide with other packet-only
     * entities.
     */
    private final int id = EntityUtils.ENTITY_COUNTER.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final Object despawn;

    /** The cached packets are rebuilt when facing or activity changes. */
    private volatile Direction facing = Direction.NORTH;
    private volatile boolean active;
    private volatile boolean visible = true;
    private volatile @Nullable List<Object> packets;

    MachineDisplayElement(final @NotNull String displayItem, final int rotation, final @NotNull BlockPos pos) {
        this(displayItem, rotation, Map.of(), pos);
    }

    MachineDisplayElement(final @NotNull String displayItem,
                          final int rotation,
                          final @NotNull Map<Direction, int[]> rotations,
                          final @NotNull BlockPos pos) {
        this.displayItem = displayItem;
        this.rotation = rotation;
        this.rotations = rotations;
        this.pos = pos;
        final IntArrayList ids = new IntArrayList();
        ids.add(this.id);
        // The despawn packet depends only on the id, so it is built once and reused.
        this.despawn = ClientboundRemoveEntitiesPacketProxy.INSTANCE.newInstance(ids);
    }

    /** Re-aims the display; true when the tracked clients need the packets sent again. */
    boolean update(final @NotNull Direction facing, final boolean active) {
        // While the packets are unbuilt, every call reports a change, so a failed build is retried
        // on the next refresh.
        if (facing == this.facing && active == this.active && this.packets != null) {
            return false;
        }
        this.facing = facing;
        this.active = active;
        this.packets = null;
        return true;
    }

    /** Shown or hidden; a hidden element sends nothing when shown. True when it changed. */
    boolean setVisible(final boolean visible) {
        if (this.visible == visible) {
            return false;
        }
        this.visible = visible;
        return true;
    }

    @Override
    public void show(final @NotNull Player player) {
        // A hidden element sends nothing on show, but hide still sends the despawn; refresh on a
        // hidden element therefore removes it from the client.
        if (!this.visible) {
            return;
        }
        final List<Object> spawn = this.packets();
        if (spawn != null) {
            player.sendPackets(spawn, false);
        }
    }

    @Override
    public void hide(final @NotNull Player player) {
        player.sendPacket(this.despawn, false);
    }

    /** Despawns and respawns, so the client forgets the entity's old pose first. */
    void refresh(final @NotNull Player player) {
        this.hide(player);
        this.show(player);
    }

    private @Nullable List<Object> packets() {
        final List<Object> cached = this.packets;
        if (cached != null) {
            return cached;
        }
        // An active machine uses the "/active" variant of the item when it exists,
        // falling back to the idle one.
        Object stack = stack(this.active ? this.displayItem + "/active" : this.displayItem);
        if (stack == null && this.active) {
            stack = stack(this.displayItem);
        }
        // An unknown item spawns nothing; packets stays null, so the next show tries to build
        // again.
        if (stack == null) {
            return null;
        }

        // Example: EAST with a rotation of 180 gives (270 + 180) % 360 = 90. NORTH, UP and DOWN
        // all start from 180.
        final float yaw = ((switch (facing) {
            case SOUTH -> 0.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 180.0f;
        }) + this.rotation) % 360.0f;
        float pitch = facing == Direction.UP ? -90.0f : facing == Direction.DOWN ? 90.0f : 0.0f;
        // A mapped face supersedes everything above: the packet facing is neutralized
        // and the real aim rides inside the model as the left rotation.
        final int[] mapped = this.rotations.get(this.facing);
        float bodyYaw = yaw;
        org.joml.Quaternionf leftRotation = null;
        if (mapped != null) {
            // Zeroed so the entity's own orientation does not add to the left rotation.
            bodyYaw = 0.0f;
            pitch = 0.0f;
            // The mapped x/y rotation, negated, followed by a half turn about Y.
            leftRotation = new org.joml.Quaternionf()
                    .rotateY((float) Math.toRadians(-mapped[1]))
                    .rotateX((float) Math.toRadians(-mapped[0]))
                    .rotateY((float) Math.PI);
        }

        final Object add = ClientboundAddEntityPacketProxy.INSTANCE.newInstance(
                this.id, this.uuid, this.pos.x() + 0.5, this.pos.y() + 0.5, this.pos.z() + 0.5,
                pitch, bodyYaw, EntityTypesProxy.ITEM_DISPLAY, 0, Vec3Proxy.ZERO, bodyYaw);
        final org.joml.Quaternionf finalLeftRotation = leftRotation;
        final Object finalStack = stack;
        final Object data = ClientboundSetEntityDataPacketProxy.INSTANCE.newInstance(
                this.id, new ArrayList<Object>() {{
                    DisplayData.ItemDisplayData.ItemStack.addEntityData(finalStack, this);
                    DisplayData.ItemDisplayData.ItemTransform.addEntityData(
                            ItemDisplayContext.NONE.id(), this);
                    if (finalLeftRotation != null) {
                        DisplayData.LeftRotation.addEntityData(finalLeftRotation, this);
                    }
                }});
        final List<Object> built = List.of(add, data);
        this.packets = built;
        return built;
    }

    /** The item's packet form, or {@code null} when the pack does not know the id. */
    private static @Nullable Object stack(final String id) {
        final BukkitItemDefinition definition = CraftEngineItems.byId(Key.of(id));
        return definition == null ? null : definition.buildItem(ItemBuildContext.empty()).minecraftItem();
    }
}
