// Stand-in for CraftEngine's CEWorld (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.momirealms.craftengine.bukkit.entity.BukkitPlayer;
import net.momirealms.craftengine.bukkit.api.BukkitAdaptor;
import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.bukkit.world.BukkitContainer;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.BlockManager;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.behavior.BlockBehavior;
import net.momirealms.craftengine.core.block.behavior.EntityBlock;
import net.momirealms.craftengine.core.block.behavior.WorldlyContainerHolder;
import net.momirealms.craftengine.core.block.entity.BlockEntity;
import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.loot.LootContext;
import net.momirealms.craftengine.core.loot.function.LootFunction;
import net.momirealms.craftengine.core.plugin.context.parameter.DirectContextParameters;
import net.momirealms.craftengine.core.util.Direction;
import net.momirealms.craftengine.core.world.chunk.CEChunk;
import net.momirealms.craftengine.libraries.nbt.CompoundTag;
import net.momirealms.craftengine.libraries.nbt.ListTag;
import net.momirealms.craftengine.libraries.nbt.LongTag;
import net.momirealms.craftengine.libraries.nbt.NumericTag;
import net.momirealms.craftengine.libraries.nbt.StringTag;
import net.momirealms.craftengine.libraries.nbt.Tag;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The custom blocks and block entities of one Bukkit world, loaded and saved with its chunks. A custom block
 * stands in the Bukkit world as its definition's vanilla block.
 */
public final class CEWorld implements World {

    private static final int[][] SIDES = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    private final org.bukkit.World world;
    private final BlockManager blocks;
    private final Logger logger;
    private final Map<BlockPos, ImmutableBlockState> states = new ConcurrentHashMap<>();
    /** The saved custom blocks of the chunks not loaded, by {@code x,z} chunk coordinates. */
    private final Map<String, ListTag> saved = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private volatile boolean dirty;

    public CEWorld(@NotNull org.bukkit.World world, @NotNull BlockManager blocks, @NotNull Logger logger) {
        this.world = world;
        this.blocks = blocks;
        this.logger = logger;
    }

    @Override
    public @NotNull Object platformWorld() {
        return world;
    }

    @Override
    public @NotNull Object minecraftWorld() {
        return world;
    }

    @Override
    public @NotNull CEWorld storageWorld() {
        return this;
    }

    public @NotNull World world() {
        return this;
    }

    @Override
    public void setBlockState(int x, int y, int z, @NotNull ImmutableBlockState state, int flags) {
        BlockPos pos = new BlockPos(x, y, z);
        ImmutableBlockState old = states.get(pos);
        if (old == null || old.owner().value() != state.owner().value()) {
            place(pos, state, null, (flags & 1) != 0);
            return;
        }
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null) {
            blockEntity.setBlockState(state);
        }
        states.put(pos, state);
        dirty = true;
        if ((flags & 1) != 0) {
            updateNeighbours(pos);
        }
    }

    public @Nullable CEChunk getChunkAtIfLoaded(int chunkX, int chunkZ) {
        return world.isChunkLoaded(chunkX, chunkZ) ? new CEChunk(this) : null;
    }

    /**
     * Marks the world's custom blocks as changed since they were saved.
     */
    public void blockEntityChanged(@NotNull BlockPos pos) {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public @Nullable BlockEntity getBlockEntityAtIfLoaded(@NotNull BlockPos pos) {
        return blockEntities.get(pos);
    }

    public @Nullable ImmutableBlockState getBlockStateAtIfLoaded(@NotNull BlockPos pos) {
        return states.get(pos);
    }

    /**
     * @return the players in the world
     */
    public @NotNull List<Player> players() {
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == world)
                .<Player>map(BukkitPlayer::new).toList();
    }

    /**
     * @return the players who see the elements of a block entity at the position
     */
    public @NotNull List<Player> trackedPlayers(@NotNull BlockPos pos) {
        return players().stream().filter(player -> player.isDynamicBlockEntityVisible(pos)).toList();
    }

    /**
     * Shows a player every element it sees.
     */
    public void showAll(@NotNull Player player) {
        blockEntities.forEach((pos, blockEntity) -> {
            if (player.isDynamicBlockEntityVisible(pos)) {
                blockEntity.show(player);
            }
        });
    }

    /**
     * Places a custom block over whatever stands there, with its block entity when it has one.
     *
     * @param placedFrom the item the block is placed from, or null
     */
    public void place(@NotNull BlockPos pos, @NotNull ImmutableBlockState state, @Nullable Item placedFrom,
            boolean updateNeighbours) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) {
            old.remove();
        }
        states.put(pos, state);
        dirty = true;
        block(pos).setType(state.owner().value().material());
        start(pos, state, null, placedFrom);
        if (updateNeighbours) {
            updateNeighbours(pos);
        }
    }

    private void start(BlockPos pos, ImmutableBlockState state, @Nullable CompoundTag data, @Nullable Item placedFrom) {
        if (state.owner().value().behaviors().stream().anyMatch(EntityBlock.class::isInstance)) {
            BlockEntity blockEntity = new BlockEntity(this, pos, state);
            blockEntities.put(pos, blockEntity);
            blockEntity.start(data, placedFrom);
        }
    }

    /**
     * Removes the custom block there, dropping its loot when asked.
     *
     * @return false when there is no custom block there
     */
    public boolean remove(@NotNull BlockPos pos, boolean updateNeighbours, boolean dropLoot) {
        ImmutableBlockState state = states.get(pos);
        if (state == null) {
            return false;
        }
        BlockEntity blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) {
            blockEntity.remove();
        }
        states.remove(pos);
        dirty = true;
        block(pos).setType(Material.AIR);
        if (dropLoot) {
            dropLoot(state.owner().value(), pos);
        }
        if (updateNeighbours) {
            updateNeighbours(pos);
        }
        return true;
    }

    private void dropLoot(BlockDefinition block, BlockPos pos) {
        LootContext context = new LootContext(Map.of(DirectContextParameters.POSITION,
                new WorldPosition(this, pos.x() + 0.5, pos.y() + 0.5, pos.z() + 0.5)));
        for (BlockDefinition.Loot loot : block.loot()) {
            Item item = BukkitItem.of(loot.item(), loot.count());
            if (item == null) {
                continue;
            }
            for (LootFunction function : loot.functions()) {
                item = function.apply(item, context);
            }
            if (!item.isEmpty()) {
                world.dropItemNaturally(new Location(world, pos.x() + 0.5, pos.y() + 0.5, pos.z() + 0.5),
                        (ItemStack) item.platformItem());
            }
        }
    }

    /**
     * Tells the custom blocks around the position that it changed.
     */
    public void updateNeighbours(@NotNull BlockPos pos) {
        for (int[] side : SIDES) {
            BlockPos neighbour = new BlockPos(pos.x() + side[0], pos.y() + side[1], pos.z() + side[2]);
            ImmutableBlockState state = states.get(neighbour);
            if (state != null) {
                for (BlockBehavior behavior : state.owner().value().behaviors()) {
                    behavior.neighborChanged(state, new Object[] {state, world, neighbour, pos});
                }
            }
        }
    }

    /**
     * Ticks the block entities, then moves one item through the container of each custom block that has one:
     * in from a hopper above it, out to a hopper under it (hoppers face down in the stand-in world).
     */
    public void tick() {
        blockEntities.values().forEach(BlockEntity::tick);
        // In this stub each tick moves up to one item in from a hopper above and up to one out to
        // a hopper below, every tick. In the game, the hopper does its own moving, with an
        // eight-tick cooldown after each transfer.
        states.forEach((pos, state) -> {
            if (block(new BlockPos(pos.x(), pos.y() + 1, pos.z())).getType() != Material.HOPPER
                    && block(new BlockPos(pos.x(), pos.y() - 1, pos.z())).getType() != Material.HOPPER) {
                return;
            }
            for (BlockBehavior behavior : state.owner().value().behaviors()) {
                if (behavior instanceof WorldlyContainerHolder holder && holder.getContainer(state,
                        new Object[] {state, world, pos}) instanceof WorldlyContainer container) {
                    hoppers(pos, container, (BukkitContainer) container);
                    return;
                }
            }
        });
    }

    private void hoppers(BlockPos pos, WorldlyContainer faces, BukkitContainer container) {
        if (block(new BlockPos(pos.x(), pos.y() + 1, pos.z())).getState(false) instanceof Hopper above) {
            Inventory from = above.getInventory();
            boolean moved = false;
            for (int i = 0; i < from.getSize() && !moved; i++) {
                ItemStack stack = from.getItem(i);
                Item one = stack == null || stack.getType().isAir() ? null : BukkitAdaptor.adapt(stack.asOne());
                for (int slot : one == null ? new int[0] : faces.getSlotsForFace(Direction.UP)) {
                    if (faces.canPlaceItemThroughFace(slot, one, Direction.UP)) {
                        container.setItem(slot, one);
                        from.setItem(i, stack.getAmount() > 1 ? stack.asQuantity(stack.getAmount() - 1) : null);
                        moved = true;
                        break;
                    }
                }
            }
        }
        if (block(new BlockPos(pos.x(), pos.y() - 1, pos.z())).getState(false) instanceof Hopper below
                && below.getInventory().firstEmpty() >= 0) {
            for (int slot : faces.getSlotsForFace(Direction.DOWN)) {
                Item item = container.getItem(slot);
                if (!item.isEmpty() && faces.canTakeItemThroughFace(slot, item, Direction.DOWN)) {
                    below.getInventory().addItem((ItemStack) container.removeItem(slot, 1).platformItem());
                    return;
                }
            }
        }
    }

    /**
     * Takes the reloaded states in place of the old ones; block entities keep theirs until their block changes.
     */
    public void relink() {
        states.replaceAll((pos, state) -> {
            ImmutableBlockState live = blocks.getImmutableBlockState(state.customBlockState().registryId());
            return live != null ? live : state;
        });
    }

    /**
     * Loads the custom blocks saved for the chunk; states no loaded block has are dropped with a warning.
     */
    public void loadChunk(int chunkX, int chunkZ) {
        ListTag list = saved.remove(chunk(chunkX, chunkZ));
        for (int i = 0; list != null && i < list.size(); i++) {
            CompoundTag entry = (CompoundTag) list.get(i);
            BlockPos pos = new BlockPos(coordinate(entry, "x"), coordinate(entry, "y"), coordinate(entry, "z"));
            String text = entry.get("state") instanceof StringTag state ? state.value() : "";
            ImmutableBlockState state = blocks.parse(text);
            if (state == null) {
                logger.warning("Dropped the unknown block state " + text + " at " + pos + " in " + world.getName());
                continue;
            }
            states.put(pos, state);
            block(pos).setType(state.owner().value().material());
            start(pos, state, entry.get("data") instanceof CompoundTag data ? data : new CompoundTag(), null);
        }
    }

    /**
     * Keeps the custom blocks of the chunk as saved data and lets their block entities leave memory.
     */
    public void unloadChunk(int chunkX, int chunkZ) {
        ListTag list = new ListTag();
        for (BlockPos pos : List.copyOf(states.keySet())) {
            if (pos.x() >> 4 == chunkX && pos.z() >> 4 == chunkZ) {
                list.add(entry(pos, states.get(pos)));
                BlockEntity blockEntity = blockEntities.remove(pos);
                if (blockEntity != null) {
                    blockEntity.unload();
                }
                states.remove(pos);
            }
        }
        if (list.size() > 0) {
            saved.put(chunk(chunkX, chunkZ), list);
            dirty = true;
        }
    }

    /**
     * @return every custom block by chunk, with its state and block entity data
     */
    public @NotNull CompoundTag save() {
        Map<String, ListTag> chunks = new HashMap<>(saved);
        states.forEach((pos, state) -> chunks.computeIfAbsent(chunk(pos.x() >> 4, pos.z() >> 4), key -> new ListTag())
                .add(entry(pos, state)));
        CompoundTag tag = new CompoundTag();
        chunks.forEach(tag::put);
        CompoundTag root = new CompoundTag();
        root.put("chunks", tag);
        dirty = false;
        return root;
    }

    /**
     * Takes what {@link #save()} wrote, loading the chunks already loaded.
     */
    public void load(@NotNull CompoundTag root) {
        if (root.get("chunks") instanceof CompoundTag chunks) {
            chunks.entrySet().forEach(entry -> saved.put(entry.getKey(), (ListTag) entry.getValue()));
        }
        for (String chunk : List.copyOf(saved.keySet())) {
            String[] at = chunk.split(",");
            if (world.isChunkLoaded(Integer.parseInt(at[0]), Integer.parseInt(at[1]))) {
                loadChunk(Integer.parseInt(at[0]), Integer.parseInt(at[1]));
            }
        }
    }

    private static String chunk(int chunkX, int chunkZ) {
        return chunkX + "," + chunkZ;
    }

    private CompoundTag entry(BlockPos pos, ImmutableBlockState state) {
        CompoundTag entry = new CompoundTag();
        entry.put("x", LongTag.valueOf(pos.x()));
        entry.put("y", LongTag.valueOf(pos.y()));
        entry.put("z", LongTag.valueOf(pos.z()));
        entry.put("state", new StringTag(state.toString()));
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null) {
            entry.put("data", blockEntity.save());
        }
        return entry;
    }

    private static int coordinate(CompoundTag entry, String key) {
        Tag tag = entry.get(key);
        return tag instanceof NumericTag number ? (int) number.getAsLong() : 0;
    }

    /**
     * Lets every block entity leave memory.
     */
    public void unload() {
        blockEntities.values().forEach(BlockEntity::unload);
        blockEntities.clear();
    }

    private Block block(BlockPos pos) {
        return world.getBlockAt(pos.x(), pos.y(), pos.z());
    }
}
