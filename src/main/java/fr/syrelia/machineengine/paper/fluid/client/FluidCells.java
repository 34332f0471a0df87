package fr.syrelia.machineengine.paper.fluid.client;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread safe store of the visual fluid cells of every world.
 *
 * <p>Each placed block is counted against the biome cell it reads through the
 * zoom, see {@link #readers}; the owner of a cell decides the key it shows.
 */
public final class FluidCells {

    /** Resolves a world to the seed the biome zoom keys off. */
    private final ToLongFunction<UUID> zoomSeed;

    private final FluidKeys keys;

    /** How many cells around an owned cell are marked neutral. */
    private final int neutralRings;

    /** Packed block to raw fluid number. */
    private final Map<UUID, Map<Long, Integer>> blocks = new ConcurrentHashMap<>();

    /** readCell encoded cell to how many blocks feed it, per fluid number. */
    private final Map<UUID, Map<Long, int[]>> readers = new ConcurrentHashMap<>();

    /** readCell encoded cell to the biome quart key handed out there, for cells no placed block feeds. */
    private final Map<UUID, Map<Long, Integer>> padding = new ConcurrentHashMap<>();

    /** readCell encoded cell to the number of owned cells within the neutral rings of it. */
    private final Map<UUID, Map<Long, Integer>> neutral = new ConcurrentHashMap<>();

    /** Sections marked by an edit, for the remapper to rewrite. */
    private final Map<UUID, Set<Long>> sections = new ConcurrentHashMap<>();

    /** chunk key to the packed blocks with a visual set, for unload and bulk wipe. */
    private final Map<UUID, Map<Long, Set<Long>>> chunks = new ConcurrentHashMap<>();
    /**
     * Chunk keys edited since the last takeUnsavedChunks.
     */
    private final Map<UUID, Set<Long>> unsaved = new ConcurrentHashMap<>();
    /**
     * Cells whose owner changed since the last takeDirtyCells; markDirtyAround and markAllDirty
     * also add here.
     */
    private final Map<UUID, Set<Long>> dirtyCells = new ConcurrentHashMap<>();

    /**
     * One monitor per world serialises set and clear; readers take no lock.
     */
    private final Map<UUID, Object> locks = new ConcurrentHashMap<>();

    public FluidCells(@NotNull ToLongFunction<UUID> zoomSeed, @NotNull FluidKeys keys, int neutralRings) {
        this.zoomSeed = zoomSeed;
        this.keys = keys;
        this.neutralRings = neutralRings;
    }

    public @NotNull FluidKeys keys() {
        return this.keys;
    }

    public int neutralRings() {
        return this.neutralRings;
    }

    private Object lock(UUID world) {
        return this.locks.computeIfAbsent(world, ignored -> new Object());
    }

    /** The cell a block reads its biome from. */
    public long readCell(@NotNull UUID world, int x, int y, int z) {
        // The cell depends on the world's seed, so the same block can read different cells in
        // different worlds.
        return BiomeZoom.cell(this.zoomSeed.applyAsLong(world), x, y, z);
    }

    /** The raw fluid number, {@code 0} for none. */
    public int get(@NotNull UUID world, int x, int y, int z) {
        var map = this.blocks.get(world);
        if (map == null) {
            return 0;
        }
        return map.getOrDefault(Cells.pack(x, y, z), 0);
    }

    /**
     * Records a block carrying {@code fluid}.
     *
     * @return the cell whose owner changed, or {@code null} when it stayed the same.
     */
    public @Nullable Long set(@NotNull UUID world, int x, int y, int z, int fluid) {
        if (fluid == 0) {
            return clear(world, x, y, z);
        }
        synchronized (lock(world)) {
            return setLocked(world, x, y, z, fluid);
        }
    }

    private @Nullable Long setLocked(UUID world, int x, int y, int z, int fluid) {
        long block = Cells.pack(x, y, z);
        // The put happens before the comparison; writing the same fluid again returns null and
        // touches no other map.
        Integer previous = this.blocks.computeIfAbsent(world, ignored -> new ConcurrentHashMap<>()).put(block, fluid);
        if (previous != null && previous == fluid) {
            return null;
        }
        long chunk = Cells.chunk(x >> 4, z >> 4);
        this.chunks.computeIfAbsent(world, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(chunk, ignored -> ConcurrentHashMap.newKeySet()).add(block);
        this.unsaved.computeIfAbsent(world, ignored -> ConcurrentHashMap.newKeySet()).add(chunk);
        long cell = readCell(world, x, y, z);
        int ownerBefore = owner(world, cell);
        this.readers.computeIfAbsent(world, ignored -> new ConcurrentHashMap<>()).compute(cell, (ignoredCell, count) -> {
            // The array is replaced rather than mutated so a concurrent owner() never sees a half
            // update. Index 0 is unused, and fluid must be at most fluidCount.
            int[] next = count == null ? new int[this.keys.fluidCount() + 1] : count.clone();
            if (previous != null) {
                // Switching a block's fluid moves its count from the old number to the new one.
                next[previous]--;
            }
            next[fluid]++;
            return next;
        });
        // Mark every section within the ring reach of the cell.
        int rings = Math.max(this.neutralRings, 2);
        Set<Long> marked = this.sections.computeIfAbsent(world, ignored -> ConcurrentHashMap.newKeySet());
        int cx = Cells.x(cell), cy = Cells.y(cell), cz = Cells.z(cell);
        // The shift floors, so negative cells land in the right section.
        for (int sx = (cx - rings) >> 2; sx <= (cx + rings) >> 2; sx++) {
            for (int sy = (cy - rings) >> 2; sy <= (cy + rings) >> 2; sy++) {
                for (int sz = (cz - rings) >> 2; sz <= (cz + rings) >> 2; sz++) {
                    marked.add(Cells.pack(sx, sy, sz));
                }
            }
        }
        return ownerChanged(world, cell, ownerBefore);
    }

    /** Forgets a block. Returns as {@link #set} does. */
    public @Nullable Long clear(@NotNull UUID world, int x, int y, int z) {
        synchronized (lock(world)) {
            return clearLocked(world, x, y, z);
        }
    }

    private @Nullable Long clearLocked(UUID world, int x, int y, int z) {
        var map = this.blocks.get(world);
        long block = Cells.pack(x, y, z);
        Integer previous = map == null ? null : map.remove(block);
        if (previous == null) {
            return null;
        }
        long chunk = Cells.chunk(x >> 4, z >> 4);
        Map<Long, Set<Long>> byChunk = this.chunks.get(world);
        if (byChunk != null) {
            Set<Long> inChunk = byChunk.get(chunk);
            if (inChunk != null) {
                inChunk.remove(block);
            }
        }
        this.unsaved.computeIfAbsent(world, ignored -> ConcurrentHashMap.newKeySet()).add(chunk);
        long cell = readCell(world, x, y, z);
        int ownerBefore = owner(world, cell);
        // A removed block means set created this world's readers map earlier.
        this.readers.get(world).computeIfPresent(cell, (ignoredCell, count) -> {
            int[] next = count.clone();
            next[previous]--;
            // An entry is dropped once every count is zero, so owner() reports 0 and the map does
            // not keep empty cells.
            for (int reader : next) {
                if (reader > 0) {
                    return next;
                }
            }
            return null;
        });
        return ownerChanged(world, cell, ownerBefore);
    }

    private @Nullable Long ownerChanged(UUID world, long cell, int ownerBefore) {
        int ownerAfter = owner(world, cell);
        if (ownerAfter == ownerBefore) {
            return null;
        }
        // Neutral counts change only when a cell goes from unowned to owned or back; a switch
        // between two fluids leaves them as they are.
        if (this.neutralRings > 0 && (ownerBefore == 0) != (ownerAfter == 0)) {
            int delta = ownerAfter == 0 ? -1 : 1;
            Map<Long, Integer> refs = this.neutral.computeIfAbsent(world, ignored -> new ConcurrentHashMap<>());
            int cx = Cells.x(cell), cy = Cells.y(cell), cz = Cells.z(cell);
            for (int dx = -this.neutralRings; dx <= this.neutralRings; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -this.neutralRings; dz <= this.neutralRings; dz++) {
                        // A sum of zero removes the entry, because key() tests only for presence.
                        refs.merge(Cells.pack(cx + dx, cy + dy, cz + dz), delta,
                                (a, b) -> a + b == 0 ? null : a + b);
                    }
                }
            }
        }
        this.dirtyCells.computeIfAbsent(world, ignored -> ConcurrentHashMap.newKeySet()).add(cell);
        return cell;
    }

    /** Drops a chunk entirely, for unload. */
    public void forgetChunk(@NotNull UUID world, int chunkX, int chunkZ) {
        // Each block goes through clear so reader counts and neutral counts are undone. This has
        // to run before the chunk entry below is removed, since blocksIn reads it.
        for (long block : blocksIn(world, chunkX, chunkZ)) {
            clear(world, Cells.x(block), Cells.y(block), Cells.z(block));
        }
        Map<Long, Set<Long>> byChunk = this.chunks.get(world);
        if (byChunk != null) {
            byChunk.remove(Cells.chunk(chunkX, chunkZ));
        }
        Set<Long> pending = this.unsaved.get(world);
        if (pending != null) {
            pending.remove(Cells.chunk(chunkX, chunkZ));
        }
        Map<Long, Integer> pads = this.padding.get(world);
        if (pads != null) {
            // A chunk spans 4 cells, so cell x>>2 is its chunk x.
            pads.keySet().removeIf(cell -> (Cells.x(cell) >> 2) == chunkX && (Cells.z(cell) >> 2) == chunkZ);
        }
        Set<Long> marked = this.sections.get(world);
        if (marked != null) {
            // This drops every section in the chunk's column, at any height.
            marked.removeIf(section -> Cells.x(section) == chunkX && Cells.z(section) == chunkZ);
        }
    }

    /**
     * Flags every read cell within three cells of the chunk at
     * {@code (chunkX, chunkZ)} as dirty.
     */
    public void markDirtyAround(@NotNull UUID world, int chunkX, int chunkZ) {
        Map<Long, int[]> map = this.readers.get(world);
        if (map == null) {
            return;
        }
        int reach = 3;
        // For example, chunk 2 covers cells 8 to 11; with a reach of 3 that widens to cells 5 to
        // 14.
        int minX = chunkX * 4 - reach, maxX = chunkX * 4 + 3 + reach;
        int minZ = chunkZ * 4 - reach, maxZ = chunkZ * 4 + 3 + reach;
        Set<Long> dirty = this.dirtyCells.computeIfAbsent(world, ignored -> ConcurrentHashMap.newKeySet());
        for (long cell : map.keySet()) {
            int x = Cells.x(cell), z = Cells.z(cell);
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                dirty.add(cell);
            }
        }
    }

    public @NotNull List<Long> takeUnsavedChunks(@NotNull UUID world) {
        return take(this.unsaved.get(world));
    }

    /** Chunk keys edited and not yet saved; they stay until {@link #saving} is called for them. */
    public @NotNull List<Long> unsavedChunks(@NotNull UUID world) {
        Set<Long> set = this.unsaved.get(world);
        return set == null ? List.of() : List.copyOf(set);
    }

    /** Marks a chunk as being saved: edits made after this make it unsaved again. */
    public void saving(@NotNull UUID world, long chunk) {
        Set<Long> set = this.unsaved.get(world);
        if (set != null) {
            set.remove(chunk);
        }
    }

    /** Read cells flagged dirty since the last take. */
    public @NotNull List<Long> takeDirtyCells(@NotNull UUID world) {
        return take(this.dirtyCells.get(world));
    }

    /**
     * The copy is taken first and then each copied item is removed, so items added meanwhile stay
     * for the next take.
     */
    private static List<Long> take(@Nullable Set<Long> set) {
        if (set == null || set.isEmpty()) {
            return List.of();
        }
        List<Long> taken = List.copyOf(set);
        taken.forEach(set::remove);
        return taken;
    }

    /**
     * The per-world locks are kept.
     */
    public void clearAll() {
        this.blocks.clear();
        this.readers.clear();
        this.padding.clear();
        this.neutral.clear();
        this.sections.clear();
        this.chunks.clear();
        this.dirtyCells.clear();
        this.unsaved.clear();
    }

    public int size(@NotNull UUID world) {
        Map<Long, Integer> map = this.blocks.get(world);
        return map == null ? 0 : map.size();
    }

    /** Whether the section was marked by an edit. */
    public boolean hasSection(@NotNull UUID world, int sectionX, int sectionY, int sectionZ) {
        Set<Long> set = this.sections.get(world);
        return set != null && set.contains(Cells.pack(sectionX, sectionY, sectionZ));
    }

    /**
     * The fluid number a cell reads, {@code 0} when no placed fluid feeds it.
     * When several feed it the one with the most blocks wins, ties going to the
     * lower number.
     */
    public int owner(@NotNull UUID world, long cell) {
        Map<Long, int[]> map = this.readers.get(world);
        int[] count = map == null ? null : map.get(cell);
        if (count == null) {
            return 0;
        }
        int best = 0;
        for (int fluid = 1; fluid < count.length; fluid++) {
            // The strict comparison gives ties to the lower fluid number.
            if (count[fluid] > 0 && (best == 0 || count[fluid] > count[best])) {
                best = fluid;
            }
        }
        return best;
    }

    /** Whether a cell reads any fluid other than {@code fluid}. */
    public boolean readByOtherFluid(@NotNull UUID world, long cell, int fluid) {
        Map<Long, int[]> map = this.readers.get(world);
        int[] count = map == null ? null : map.get(cell);
        if (count == null) {
            return false;
        }
        for (int other = 1; other < count.length; other++) {
            if (other != fluid && count[other] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The owner other than {@code fluid} of any cell within {@code rings}
     * horizontally and one vertically of {@code cell}, {@code 0} when none.
     */
    public int otherOwnerNear(@NotNull UUID world, long cell, int rings, int fluid) {
        int cx = Cells.x(cell), cy = Cells.y(cell), cz = Cells.z(cell);
        for (int dx = -rings; dx <= rings; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -rings; dz <= rings; dz++) {
                    int other = owner(world, Cells.pack(cx + dx, cy + dy, cz + dz));
                    if (other != 0 && other != fluid) {
                        return other;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The closest owned cell within {@code rings}, as {@code [fluid, distance]},
     * or {@code [0, 0]} when none. {@code sideways} keeps the search on the
     * cell's own layer.
     */
    public int @NotNull [] nearestOwner(@NotNull UUID world, long cell, int rings, boolean sideways) {
        int cx = Cells.x(cell), cy = Cells.y(cell), cz = Cells.z(cell);
        for (int r = 1; r <= rings; r++) {
            // With sideways set, every shell stays on layer cy; otherwise it is a full cube shell.
            int ry = sideways ? 0 : r;
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -ry; dy <= ry; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // This skips the interior, which earlier radii already searched.
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) {
                            continue; // only the shell at radius r
                        }
                        int fluid = owner(world, Cells.pack(cx + dx, cy + dy, cz + dz));
                        if (fluid != 0) {
                            return new int[]{fluid, r};
                        }
                    }
                }
            }
        }
        return new int[]{0, 0};
    }

    /** The biome quart key this cell draws, {@code 0} when none. */
    public int key(@NotNull UUID world, long cell) {
        // An owner takes precedence over padding, and padding over neutral. An owned fluid without
        // a key returns 0 here and does not fall through.
        int owner = owner(world, cell);
        if (owner != 0) {
            return this.keys.entry(owner, 0);
        }
        Map<Long, Integer> pads = this.padding.get(world);
        Integer pad = pads == null ? null : pads.get(cell);
        if (pad != null) {
            return pad;
        }
        Map<Long, Integer> refs = this.neutral.get(world);
        if (refs != null && refs.containsKey(cell)) {
            // In uniform mode the neutral entry is 0, so neutral cells paint nothing.
            return this.keys.neutralEntry();
        }
        return 0;
    }

    public void setPadding(@NotNull UUID world, long cell, int entry) {
        Map<Long, Integer> pads = this.padding.computeIfAbsent(world, ignored -> new ConcurrentHashMap<>());
        // Entry 0 removes the padding, matching key()'s meaning of 0 as none.
        if (entry == 0) {
            pads.remove(cell);
        } else {
            pads.put(cell, entry);
        }
    }

    /** Flags every read cell dirty. */
    public void markAllDirty(@NotNull UUID world) {
        Map<Long, int[]> map = this.readers.get(world);
        if (map != null) {
            this.dirtyCells.computeIfAbsent(world, ignored -> ConcurrentHashMap.newKeySet()).addAll(map.keySet());
        }
    }

    /**
     * This clears padding for every world.
     */
    public void clearPadding() {
        this.padding.clear();
    }

    /** Every chunk that still holds a visual block; empty entries are dropped. */
    public @NotNull List<Long> trackedChunks(@NotNull UUID world) {
        Map<Long, Set<Long>> map = this.chunks.get(world);
        if (map == null) {
            return List.of();
        }
        // This prunes the sets that clear left empty, under the world lock so set cannot add to a
        // set while it is being removed.
        synchronized (lock(world)) {
            map.values().removeIf(Set::isEmpty);
        }
        return List.copyOf(map.keySet());
    }

    /** The packed blocks of a chunk that carry a visual fluid. */
    public @NotNull List<Long> blocksIn(@NotNull UUID world, int chunkX, int chunkZ) {
        Map<Long, Set<Long>> map = this.chunks.get(world);
        if (map == null) {
            return List.of();
        }
        Set<Long> set = map.get(Cells.chunk(chunkX, chunkZ));
        return set == null ? List.of() : List.copyOf(set);
    }
}
