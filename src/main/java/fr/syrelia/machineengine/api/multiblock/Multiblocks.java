package fr.syrelia.machineengine.api.multiblock;

import fr.syrelia.machineengine.api.machine.MachineContext;
import fr.syrelia.machineengine.api.world.BlockPosition;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The registry of formed multiblocks, indexed by anchor position, and their detection.
 *
 * <p>A box shape flood-fills outwards from the start position over frame-face blocks, bounded at the shape's maximum size; a pattern
 * shape tries every cell of the pattern as the place to stand, in every rotation the type allows.
 *
 * @see MultiblockType
 * @see MultiblockStructure
 */
public final class Multiblocks {

    /**
     * Holds at most one structure per anchor. A concurrent map lets lookups iterate while other
     * threads form or unform structures, without ConcurrentModificationException.
     */
    private static final Map<WorldPosition, MultiblockStructure> FORMED = new ConcurrentHashMap<>();

    private Multiblocks() {
    }

    /**
     * The structure, among those currently formed, that contains a position.
     *
     * @param position a position
     * @return the structure it is part of, or {@code null}
     */
    public static @Nullable MultiblockStructure containing(@NotNull WorldPosition position) {
        // Linear scan over every formed structure. Because form() evicts overlaps, a position
        // should lie in at most one, and the first found is returned.
        for (final MultiblockStructure structure : FORMED.values()) {
            if (structure.contains(position)) {
                return structure;
            }
        }
        return null;
    }

    /**
     * Records a structure as formed, removing every formed structure it overlaps.
     *
     * @param structure the structure
     */
    public static synchronized void form(final @NotNull MultiblockStructure structure) {
        // Overlapping structures are evicted before the put. This covers a previous structure at
        // the same anchor, which the put would replace anyway.
        FORMED.values().removeIf(other -> other.overlaps(structure));
        FORMED.put(structure.anchor(), structure);
    }

    /**
     * Forgets a structure. Only removes the entry at its anchor if it is this structure, leaving any other intact.
     *
     * @param structure the structure
     */
    public static void unform(final @NotNull MultiblockStructure structure) {
        // The two-argument remove only deletes when the mapped value equals this one. Records
        // compare by components, so an equal re-detection also matches.
        FORMED.remove(structure.anchor(), structure);
    }

    /** Forgets every structure. */
    public static void clear() {
        FORMED.clear();
    }

    /**
     * Looks for a multiblock of the given type containing the given position, reading blocks from the controller's world, and returns
     * it whole, seeded from that position.
     *
     * @param context the controller's context
     * @param start   a position to search from
     * @param type    the type to look for
     * @return the structure, or {@code null} when nothing of that type contains the position
     */
    public static @Nullable MultiblockStructure detect(@NotNull MachineContext context, @NotNull WorldPosition start,
                                                       @NotNull MultiblockType type) {
        // The world key comes from the start position, while blocks are read through the
        // controller's world.
        return detect(start.world(), context.world()::blockAt, start.position(), type);
    }

    /**
     * Looks for a multiblock of the given type containing the given position, given a function reading blocks.
     *
     * @param world   the world searched
     * @param blockAt the block at a position, or {@code null}
     * @param start   a position to search from
     * @param type    the type to look for
     * @return the structure, or {@code null} when nothing of that type contains the position
     */
    public static @Nullable MultiblockStructure detect(@NotNull Key world, @NotNull Function<BlockPosition, Key> blockAt,
                                                       @NotNull BlockPosition start, @NotNull MultiblockType type) {
        // A switch with no default compiles only when these cases cover every shape. Adding a
        // shape therefore fails the build here until it is handled.
        return switch (type.shape()) {
            case MultiblockShape.Box box -> box(world, blockAt, start, type, box);
            case MultiblockShape.Pattern pattern -> pattern(world, blockAt, start, type, pattern);
        };
    }

    // Walk outwards over connected frame faces to find the bounding box, then check every cell of it against the shape's rules.
    private static @Nullable MultiblockStructure box(final Key world, final Function<BlockPosition, Key> blockAt,
                                                     final BlockPosition start, final MultiblockType type,
                                                     final MultiblockShape.Box shape) {
        final Key first = blockAt.apply(start);
        // The start has to be a face block itself; otherwise there is no frame to walk from.
        if (first == null || !shape.faces().contains(first)) {
            return null;
        }

        // The frame set doubles as the visited set. The start is marked before the loop so it is
        // never queued twice.
        final Set<BlockPosition> frame = new HashSet<>();
        final ArrayDeque<BlockPosition> queue = new ArrayDeque<>();
        queue.add(start);
        frame.add(start);

        int minX = start.x();
        int minY = start.y();
        int minZ = start.z();
        int maxX = minX;
        int maxY = minY;
        int maxZ = minZ;

        while (!queue.isEmpty()) {
            final BlockPosition at = queue.poll();
            for (final Direction direction : Direction.values()) {
                final BlockPosition next = at.relative(direction);
                // Already-walked cells are skipped before any block is read.
                if (frame.contains(next)) {
                    continue;
                }
                final Key block = blockAt.apply(next);
                if (block == null || !shape.faces().contains(block)) {
                    continue;
                }
                minX = Math.min(minX, next.x());
                maxX = Math.max(maxX, next.x());
                minY = Math.min(minY, next.y());
                maxY = Math.max(maxY, next.y());
                minZ = Math.min(minZ, next.z());
                maxZ = Math.max(maxZ, next.z());
                // Checked after widening the bounds but before queueing, so the walk stops as soon
                // as it grows too large. With maxSize 5, x from 0 to 4 is allowed, and reaching x
                // = 5 fails.
                if (maxX - minX >= shape.maxSize() || maxY - minY >= shape.maxSize() || maxZ - minZ >= shape.maxSize()) {
                    return null; // runaway frame — larger than the shape allows
                }
                frame.add(next);
                queue.add(next);
            }
        }

        final int min = shape.minSize();
        // Extents are inclusive, hence the + 1.
        if (maxX - minX + 1 < min || maxY - minY + 1 < min || maxZ - minZ + 1 < min) {
            return null;
        }
        // A width of zero or less means no width rule. The width applies to x and z only, and the
        // height stays free.
        if (shape.width() > 0 && (maxX - minX + 1 != shape.width() || maxZ - minZ + 1 != shape.width())) {
            return null;
        }

        // Every cell inside the bounding box but not on its boundary is interior and must match `interior`; every boundary cell must
        // be part of the walked frame.
        final Map<Key, Integer> interior = new HashMap<>();
        int controllers = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    final BlockPosition at = new BlockPosition(x, y, z);
                    // With an open top, the top layer is not a boundary. Its cells away from the
                    // sides are interior and must pass the interior test.
                    final boolean yBound = y == minY || (y == maxY && !shape.openTop());
                    // Number of axes on which the cell sits at the boundary: 1 for a face, 2 for
                    // an edge, 3 for a corner.
                    final int onBounds = (x == minX || x == maxX ? 1 : 0) + (yBound ? 1 : 0) + (z == minZ || z == maxZ ? 1 : 0);
                    if (onBounds == 0) {
                        final Key block = blockAt.apply(at);
                        if (block == null || !shape.interior().test(block)) {
                            return null;
                        }
                        // These interior counts become the structure's counts. Frame blocks are
                        // not counted.
                        interior.merge(block, 1, Integer::sum);
                        continue;
                    }
                    // Face blocks that the walk never reached from the start also fail here, not
                    // only empty cells.
                    if (!frame.contains(at)) {
                        return null; // a boundary cell that is not part of the frame — the box has a hole
                    }
                    // Plain face cells (onBounds 1) may be any face block. Only edges and corners
                    // are held to the casing.
                    if (onBounds >= 2 && !shape.casing().equals(blockAt.apply(at))) {
                        return null; // edges and corners must be the casing block
                    }
                    if (shape.controller() != null && shape.controller().equals(blockAt.apply(at))) {
                        controllers++;
                    }
                }
            }
        }
        // When a controller is configured, exactly one is required; none or several both reject.
        if (shape.controller() != null && controllers != 1) {
            return null;
        }

        final BlockPosition low = new BlockPosition(minX, minY, minZ);
        // A box is anchored at its minimum corner, with no member set and rotation 0.
        return new MultiblockStructure(type, world, low, new BlockPosition(maxX, maxY, maxZ), low, null, 0, interior);
    }

    // Every cell of the pattern is tried as the place to stand, in every rotation: a structure is found whichever cell was the start
    // and whichever way round it was built.
    private static @Nullable MultiblockStructure pattern(final Key world, final Function<BlockPosition, Key> blockAt,
                                                         final BlockPosition start, final MultiblockType type,
                                                         final MultiblockShape.Pattern shape) {
        final Key first = blockAt.apply(start);
        if (first == null) {
            return null;
        }
        final List<MultiblockShape.Pattern.Cell> cells = shape.cells();
        // When rotation is off, only the unrotated layout is tried.
        final int rotations = shape.rotate() ? 4 : 1;
        for (int rotation = 0; rotation < rotations; rotation++) {
            for (final MultiblockShape.Pattern.Cell pivot : cells) {
                // Only cells whose symbol accepts the start block can stand at the start. Skipping
                // the others avoids full matches that must fail.
                if (!shape.key().get(pivot.symbol()).contains(first)) {
                    continue;
                }
                final int[] turned = turn(pivot.x(), pivot.z(), rotation);
                // The origin is chosen so that the pivot, once turned, lands on the start.
                // Example: pivot (2,1,0) at rotation 1 turns to (0,2). A start at (10,64,10) then
                // gives origin (10,63,8).
                final BlockPosition origin = new BlockPosition(start.x() - turned[0], start.y() - pivot.y(), start.z() - turned[1]);
                // The first match wins: rotation 0 first, then cells in list order.
                final MultiblockStructure found = match(world, blockAt, origin, rotation, type, shape, cells);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Matches the pattern at this origin and rotation, or returns null at the first cell that does not fit
    private static @Nullable MultiblockStructure match(final Key world, final Function<BlockPosition, Key> blockAt,
                                                       final BlockPosition origin, final int rotation, final MultiblockType type,
                                                       final MultiblockShape.Pattern shape,
                                                       final List<MultiblockShape.Pattern.Cell> cells) {
        final Set<BlockPosition> members = new HashSet<>();
        final Map<Key, Integer> counts = new HashMap<>();
        BlockPosition anchor = null;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (final MultiblockShape.Pattern.Cell cell : cells) {
            final int[] turned = turn(cell.x(), cell.z(), rotation);
            // Only x and z are turned; y offsets are used as they stand.
            final BlockPosition at = new BlockPosition(origin.x() + turned[0], origin.y() + cell.y(), origin.z() + turned[1]);
            final Key block = blockAt.apply(at);
            if (block == null || !shape.key().get(cell.symbol()).contains(block)) {
                return null;
            }
            members.add(at);
            counts.merge(block, 1, Integer::sum);
            // If several cells carry the anchor symbol, the last one matched becomes the anchor.
            if (cell.symbol() == shape.anchor()) {
                anchor = at;
            }
            minX = Math.min(minX, at.x());
            minY = Math.min(minY, at.y());
            minZ = Math.min(minZ, at.z());
            maxX = Math.max(maxX, at.x());
            maxY = Math.max(maxY, at.y());
            maxZ = Math.max(maxZ, at.z());
        }
        return new MultiblockStructure(type, world, new BlockPosition(minX, minY, minZ), new BlockPosition(maxX, maxY, maxZ),
            anchor, members, rotation, counts);
    }

    // Quarter turns about the vertical axis: each step maps (x, z) to (-z, x), so +x turns to +z
    static int[] turn(final int x, final int z, final int quarters) {
        // Example: (1,0) turns once to (0,1) and twice to (-1,0). Four quarters return the input,
        // as does zero or a negative count.
        int tx = x;
        int tz = z;
        for (int i = 0; i < quarters; i++) {
            // Held in a temporary because tz is overwritten on the next line.
            final int turnedX = -tz;
            tz = tx;
            tx = turnedX;
        }
        return new int[] {tx, tz};
    }
}
