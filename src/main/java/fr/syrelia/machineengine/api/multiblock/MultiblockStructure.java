package fr.syrelia.machineengine.api.multiblock;

import fr.syrelia.machineengine.api.world.BlockPosition;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.Map;
import java.util.Set;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A multiblock structure currently formed somewhere in a world.
 *
 * <p>A structure is anchored at one position ({@link #anchor()}) and is either a set of exact cells with a
 * {@link #members() member set} (a {@link MultiblockShape.Pattern pattern} structure) or a hollow
 * {@link MultiblockShape.Box box} (stored as its {@linkplain #min() bounding box} alone). Either way
 * {@link #contains(WorldPosition)} is a cheap bounds-plus-membership test.
 *
 * <p>{@link #counts()} counts the blocks of each kind: every matched cell for a pattern, the interior for a box.
 *
 * @param type           the type the structure was detected against
 * @param world          the world it is in
 * @param min            the minimum corner of its bounding box
 * @param max            the maximum corner of its bounding box
 * @param anchorPosition the position it is anchored to (the minimum corner for box shapes)
 * @param members        every position it occupies, or {@code null} for a box shape
 * @param rotation       the pattern rotation that matched (steps of 90° about the y axis); always zero for a box shape
 * @param counts         each block kind and how many of it the structure contains
 */
public record MultiblockStructure(@NotNull MultiblockType type, @NotNull Key world, @NotNull BlockPosition min,
                                  @NotNull BlockPosition max, @NotNull BlockPosition anchorPosition,
                                  @Nullable Set<BlockPosition> members, int rotation, @NotNull Map<Key, Integer> counts) {

    public MultiblockStructure {
        // Copies so later changes to the caller's set cannot alter the structure. A null set is
        // kept as null because it marks a box shape.
        members = members == null ? null : Set.copyOf(members);
        // Copied for the same reason. Map.copyOf also rejects null keys and values, so count()
        // never sees a null entry.
        counts = Map.copyOf(counts);
    }

    /**
     * @return the anchor position, qualified with the structure's world
     */
    public @NotNull WorldPosition anchor() {
        return new WorldPosition(world, anchorPosition);
    }

    /**
     * @param position a position
     * @return whether it is part of this structure — for a filled structure its exact cells, for a hollow one its bounding box
     */
    public boolean contains(@NotNull WorldPosition position) {
        // The world and bounds tests come first. They are cheap and rule out most positions before
        // any hash lookup.
        if (!position.world().equals(world) || !inBounds(position.position())) {
            return false;
        }
        // With no member set (a box), the bounds alone decide, so interior cells count as
        // contained too.
        return members == null || members.contains(position.position());
    }

    private boolean inBounds(final BlockPosition at) {
        return at.x() >= min.x() && at.x() <= max.x()
            && at.y() >= min.y() && at.y() <= max.y()
            && at.z() >= min.z() && at.z() <= max.z();
    }

    /**
     * @param other another structure
     * @return whether the two share at least one position, judged by exact cells where both sides have them and by bounding-box
     *     intersection as soon as one side is just a box
     */
    public boolean overlaps(@NotNull MultiblockStructure other) {
        if (!world.equals(other.world)) {
            return false;
        }
        // Inclusive intervals on every axis. Two boxes that share only a boundary plane still
        // overlap.
        boolean boxes = min.x() <= other.max.x() && other.min.x() <= max.x()
            && min.y() <= other.max.y() && other.min.y() <= max.y()
            && min.z() <= other.max.z() && other.min.z() <= max.z();
        if (!boxes) {
            return false;
        }
        if (members == null) {
            // Box against box is settled by the bounds test above. Box against pattern needs one
            // pattern cell inside this box.
            return other.members == null || other.members.stream().anyMatch(this::inBounds);
        }
        if (other.members == null) {
            return members.stream().anyMatch(other::inBounds);
        }
        return members.stream().anyMatch(other.members::contains);
    }

    /**
     * @return the number of positions the structure occupies — for a hollow structure its interior
     */
    public int volume() {
        if (members != null) {
            return members.size();
        }
        // Interior. A closed box subtracts its floor and its ceiling; open-topped only its floor
        boolean openTop = type.shape() instanceof MultiblockShape.Box box && box.openTop();
        // Example: min (0,0,0), max (4,3,4). Closed, this gives 4 - 2 = 2 interior layers and 3 *
        // 2 * 3 = 18. Open-topped, it gives 3 layers and 27.
        int height = max.y() - min.y() + 1 - (openTop ? 1 : 2);
        return (max.x() - min.x() - 1) * height * (max.z() - min.z() - 1);
    }

    /**
     * @return the structure's overall height in blocks
     */
    public int height() {
        return max.y() - min.y() + 1;
    }

    /**
     * How many blocks of a kind the structure is built from.
     *
     * @param block a block kind
     * @return its count, zero when it is not part of the structure
     */
    public int count(@NotNull Key block) {
        // Kinds never matched are absent from the map and read as zero.
        return counts.getOrDefault(block, 0);
    }
}
