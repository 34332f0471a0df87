// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerLevel;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.Levelled;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.jetbrains.annotations.NotNull;

/**
 * A world of the stand-in server: the block states in a map (air where none is set), the
 * inventories of its containers, the loaded chunks and the dropped items.
 */
public final class CraftWorld implements World {

    private record Pos(int x, int y, int z) {
    }

    private static final CraftBlock.Data AIR = new CraftBlock.Data(Material.AIR, Map.of());
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    private final String name;
    private final NamespacedKey key;
    private final Map<Pos, CraftBlock.Data> blocks = new HashMap<>();
    private final Map<Pos, Inventory> containers = new HashMap<>();
    private final Set<CraftChunk> loaded = new LinkedHashSet<>();
    private final List<CraftItem> items = new ArrayList<>();
    private long gameTime;
    private final ServerLevel handle = new ServerLevel(this);
    private final Map<CraftChunk, CraftPersistentDataContainer> chunkData = new HashMap<>();

    public CraftWorld(@NotNull String name, @NotNull NamespacedKey key) {
        this.name = name;
        this.key = key;
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull NamespacedKey getKey() {
        return key;
    }

    @Override
    public @NotNull Block getBlockAt(int x, int y, int z) {
        return new CraftBlock(this, x, y, z);
    }

    @NotNull CraftBlock.Data data(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), AIR);
    }

    /**
     * Sets the block's state; a block that changes material loses its container inventory.
     */
    void setData(int x, int y, int z, @NotNull CraftBlock.Data data) {
        Pos pos = new Pos(x, y, z);
        if (data(x, y, z).material() != data.material()) containers.remove(pos);
        if (data.material().isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, data);
        }
    }

    @NotNull Inventory container(int x, int y, int z, int size) {
        return containers.computeIfAbsent(new Pos(x, y, z), pos -> new CraftInventory(null, InventoryType.CHEST, size));
    }

    /**
     * Loads the chunk if it is not, firing {@link ChunkLoadEvent}, then sends it to the players who see it.
     */
    @Override
    public @NotNull Chunk getChunkAt(int x, int z) {
        CraftChunk chunk = new CraftChunk(this, x, z);
        if (loaded.add(chunk)) {
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
            chunk.getPlayersSeeingChunk().forEach(player -> ((CraftServer) Bukkit.getServer()).sendChunk(player, x, z));
        }
        return chunk;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(new CraftChunk(this, x, z));
    }

    /**
     * @return the same id for the same world name, run after run
     */
    @Override
    public @NotNull UUID getUID() {
        return UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return a seed made from the world's key
     */
    @Override
    public long getSeed() {
        return key.toString().hashCode();
    }

    @Override
    public @NotNull Chunk @NotNull [] getLoadedChunks() {
        return loaded.toArray(new Chunk[0]);
    }

    /**
     * Printed as {@code [chunk world x z] sent again}.
     */
    @Override
    public boolean refreshChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) return false;
        CraftServer.print("[chunk " + name + " " + x + " " + z + "] sent again");
        return true;
    }

    /**
     * @return -64, as the overworld
     */
    @Override
    public int getMinHeight() {
        return -64;
    }

    /**
     * @return 320, as the overworld
     */
    @Override
    public int getMaxHeight() {
        return 320;
    }

    @NotNull CraftPersistentDataContainer chunkData(int x, int z) {
        return chunkData.computeIfAbsent(new CraftChunk(this, x, z), chunk -> new CraftPersistentDataContainer());
    }

    /**
     * @return the players of this world and its dropped items
     */
    @NotNull List<Entity> entities() {
        items.removeIf(item -> !item.isValid());
        List<Entity> all = new ArrayList<>();
        for (Entity player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) all.add(player);
        }
        all.addAll(items);
        return all;
    }

    /**
     * @return the server side of the world, whose chunks are the loaded chunks of this one
     */
    public @NotNull ServerLevel getHandle() {
        return handle;
    }

    /**
     * Unloads the chunk, firing {@link ChunkUnloadEvent} while it is still loaded.
     *
     * @return whether it was loaded
     */
    public boolean unloadChunk(int x, int z) {
        CraftChunk chunk = new CraftChunk(this, x, z);
        if (!loaded.contains(chunk)) return false;
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        loaded.remove(chunk);
        return true;
    }

    /**
     * The players of this world and its dropped items of the type, within the radius of the location on each axis.
     */
    @Override
    public <T extends Entity> @NotNull Collection<T> getNearbyEntitiesByType(@NotNull Class<? extends T> type,
            @NotNull Location location, double radius) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities()) {
            Location at = entity.getLocation();
            if (type.isInstance(entity) && Math.abs(at.getX() - location.getX()) <= radius
                    && Math.abs(at.getY() - location.getY()) <= radius && Math.abs(at.getZ() - location.getZ()) <= radius) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * Drops the stack near the location, printed as {@code [drop world x y z] minecraft:id x amount}.
     */
    @Override
    public @NotNull Item dropItemNaturally(@NotNull Location location, @NotNull ItemStack item) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        CraftItem dropped = new CraftItem(location.clone().add(random.nextDouble(0.25, 0.75),
                random.nextDouble(0.25, 0.75), random.nextDouble(0.25, 0.75)), item);
        items.add(dropped);
        Component custom = item.getItemMeta().displayName();
        CraftServer.print("[drop " + name + " " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ() + "] " + item.getType().getKey().asString() + " x " + item.getAmount()
                + (custom == null ? "" : " " + CraftServer.plain(custom, Locale.US)));
        return dropped;
    }

    /**
     * Every 5 ticks, as water does: each flowing water block first takes the level its neighbours give it (see
     * {@link #fedLevel}), firing {@link FluidLevelChangeEvent} when that changes it, and a cancelled one keeps it as it
     * was. Then each water block flows down into air or lava; a source, and a block that cannot flow down, also flows
     * sideways one level on (a falling block restarts at level 1, none goes past 7) into air, lava or weaker flowing
     * water. {@link BlockFromToEvent} is fired first and a cancelled one stops that flow.
     */
    void flowWater() {
        if (gameTime % 5 != 0) return;
        for (Pos pos : List.copyOf(blocks.keySet())) {
            Block from = getBlockAt(pos.x(), pos.y(), pos.z());
            if (from.getType() != Material.WATER) continue;
            int level = ((Levelled) from.getBlockData()).getLevel();
            int fed = level == 0 ? 0 : fedLevel(from);
            if (fed != level) {
                CraftBlock.Data next = fed < 0 ? AIR
                        : new CraftBlock.Data(Material.WATER, Map.of("level", String.valueOf(fed)));
                if (new FluidLevelChangeEvent(from, CraftBlock.state(next)).callEvent()) {
                    from.setBlockData(next);
                    if (fed < 0) continue;
                    level = fed;
                }
            }
            boolean down = flow(from, BlockFace.DOWN, 8);
            if ((down && level != 0) || level == 7) continue;
            for (BlockFace side : SIDES) {
                flow(from, side, level >= 8 ? 1 : level + 1);
            }
        }
    }

    /**
     * The level flowing water takes from around it: a source between two or more water sources beside it when it
     * stands on a solid block or a water source; else falling water (8) under water; else one level weaker than its
     * strongest neighbouring water beside it (a source or falling water counts as level 0); -1 (dried up) when none
     * feeds it or that would pass level 7.
     */
    private int fedLevel(Block block) {
        int sources = 0;
        int strongest = 8;
        for (BlockFace side : SIDES) {
            Block beside = block.getRelative(side);
            if (beside.getType() != Material.WATER) continue;
            int level = ((Levelled) beside.getBlockData()).getLevel();
            if (level == 0) sources++;
            strongest = Math.min(strongest, level >= 8 ? 0 : level);
        }
        Block below = block.getRelative(BlockFace.DOWN);
        if (sources >= 2 && (below.getType() == Material.WATER ? ((Levelled) below.getBlockData()).getLevel() == 0
                : !below.getType().isAir() && !below.isLiquid())) return 0;
        if (block.getRelative(BlockFace.UP).getType() == Material.WATER) return 8;
        return strongest >= 7 ? -1 : strongest + 1;
    }

    /**
     * @return whether the block on that side was open to the flow, whether it went through or not
     */
    private boolean flow(Block from, BlockFace face, int level) {
        Block to = from.getRelative(face);
        boolean open = to.getY() >= getMinHeight() && (to.getType().isAir() || to.getType() == Material.LAVA)
                || face != BlockFace.DOWN
                && to.getType() == Material.WATER && ((Levelled) to.getBlockData()).getLevel() > level
                && ((Levelled) to.getBlockData()).getLevel() < 8;
        if (open && new BlockFromToEvent(from, face).callEvent()) {
            to.setBlockData(new CraftBlock.Data(Material.WATER, Map.of("level", String.valueOf(level))));
        }
        return open;
    }

    /**
     * Runs one tick of the world: its time, then each hopper hands one item to the hopper or chest under it
     * (hoppers face down in the stand-in world).
     */
    void tickTime() {
        gameTime++;
        for (Map.Entry<Pos, Inventory> hopper : List.copyOf(containers.entrySet())) {
            Pos pos = hopper.getKey();
            if (data(pos.x(), pos.y(), pos.z()).material() != Material.HOPPER
                    || !(getBlockAt(pos.x(), pos.y() - 1, pos.z()).getState(false) instanceof Container below)) continue;
            Inventory from = hopper.getValue();
            for (int slot = 0; slot < from.getSize(); slot++) {
                ItemStack stack = from.getItem(slot);
                if (stack == null || stack.getType().isAir()) continue;
                if (below.getInventory().addItem(stack.asOne()).isEmpty()) {
                    from.setItem(slot, stack.getAmount() > 1 ? stack.asQuantity(stack.getAmount() - 1) : null);
                }
                break;
            }
        }
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        return blocks.keySet().stream().filter(pos -> pos.x() == x && pos.z() == z).mapToInt(Pos::y)
                .max().orElse(getMinHeight() - 1);
    }

    /**
     * @return whether the time of day is before dusk
     */
    @Override
    public boolean isDayTime() {
        return gameTime % 24000 < 12000;
    }

    @Override
    public @NotNull Environment getEnvironment() {
        return Environment.NORMAL;
    }

    /**
     * @return false: the stand-in world has no weather
     */
    @Override
    public boolean hasStorm() {
        return false;
    }

    @Override
    public @NotNull Collection<Entity> getNearbyEntities(@NotNull BoundingBox box) {
        List<Entity> found = entities();
        found.removeIf(entity -> !box.contains(entity.getLocation().getX(), entity.getLocation().getY(),
                entity.getLocation().getZ()));
        return found;
    }

    /**
     * Printed as {@code [sound world x y z] ...}.
     */
    @Override
    public void playSound(@NotNull Sound sound, double x, double y, double z) {
        CraftServer.print(name + " " + x + " " + y + " " + z, sound);
    }

    /**
     * Particles are drawn by clients; the stand-in server has none, so they are not shown.
     */
    @Override
    public <T> void spawnParticle(@NotNull Particle particle, double x, double y, double z, int count, T data) {
    }
}
