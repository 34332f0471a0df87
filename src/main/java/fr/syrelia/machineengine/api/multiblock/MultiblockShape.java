package fr.syrelia.machineengine.api.multiblock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outline a {@link MultiblockType} detects.
 */
public sealed interface MultiblockShape permits MultiblockShape.Pattern, MultiblockShape.Box {

    /** The blocks the outline is made of. */
    @NotNull Set<Key> blocks();

    /**
     * A fixed pattern: horizontal slices (layer {@code 0} first, {@code y} upward), each
     * a list of rows ({@code z}), each a string of symbol characters ({@code x}). A space
     * is a cell left unchecked.
     *
     * @param layers the slices
     * @param key the character → permitted blocks alternatives
     * @param anchor the machine character
     * @param rotate whether every rotation is accepted
     */
    record Pattern(@NotNull List<List<String>> layers, @NotNull Map<Character, Set<Key>> key,
            char anchor, boolean rotate) implements MultiblockShape {

        public Pattern {
            layers = layers.stream().map(List::copyOf).toList();
            key = Map.copyOf(key);
            key.values().forEach(Objects::requireNonNull);
            if (layers.isEmpty()) {
                throw new IllegalArgumentException("a pattern needs at least one layer");
            }
            int count = 0;
            for (List<String> layer : layers) {
                for (String row : layer) {
                    for (char c : row.toCharArray()) {
                        if (c == ' ') {
                            continue;
                        }
                        if (!key.containsKey(c)) {
                            throw new IllegalArgumentException("'" + c + "' is not in the key");
                        }
                        if (c == anchor) {
                            count++;
                        }
                    }
                }
            }
            if (count != 1) {
                throw new IllegalArgumentException("the anchor '" + anchor
                        + "' must appear exactly once, found " + count);
            }
        }

        @Override
        public @NotNull Set<Key> blocks() {
            Set<Key> blocks = new HashSet<>();
            key.values().forEach(blocks::addAll);
            return Set.copyOf(blocks);
        }

        /** The pattern cells as {@code (x, y, z, symbol)}, spaces excluded. */
        public @NotNull List<Cell> cells() {
            List<Cell> cells = new ArrayList<>();
            for (int y = 0; y < layers.size(); y++) {
                List<String> rows = layers.get(y);
                for (int z = 0; z < rows.size(); z++) {
                    String row = rows.get(z);
                    for (int x = 0; x < row.length(); x++) {
                        char c = row.charAt(x);
                        if (c != ' ') {
                            cells.add(new Cell(x, y, z, c));
                        }
                    }
                }
            }
            return cells;
        }

        /** A pattern cell, relative to the pattern's own corner. */
        public record Cell(int x, int y, int z, char symbol) {
        }
    }

    /**
     * A hollow box made of face blocks, with any block inside that {@code interior}
     * accepts.
     *
     * @param casing the main face block, which must be one of the {@code faces}
     * @param faces the blocks accepted as faces, the {@code casing} included
     * @param interior the blocks accepted inside the box
     * @param minSize the minimum size in blocks, at least {@link #MIN_SIZE}
     * @param maxSize the maximum size in blocks, at least {@code minSize}
     * @param width an optional width, {@code 0} when not set
     * @param openTop whether the top is left open
     * @param controller an optional controller block, or {@code null}
     */
    record Box(@NotNull Key casing, @NotNull Set<Key> faces,
            @NotNull Predicate<Key> interior, int minSize, int maxSize, int width,
            boolean openTop, @Nullable Key controller) implements MultiblockShape {

        /** The smallest allowed minimum size. */
        public static final int MIN_SIZE = 3;
        /** The default maximum size. */
        public static final int MAX_SIZE = 18;

        public Box {
            Objects.requireNonNull(casing);
            faces = Set.copyOf(faces);
            Objects.requireNonNull(interior);
            if (minSize < MIN_SIZE || maxSize < minSize) {
                throw new IllegalArgumentException("sizes must be " + MIN_SIZE
                        + " <= min <= max");
            }
            if (!faces.contains(casing)) {
                throw new IllegalArgumentException("the casing must be one of the faces");
            }
        }

        /** A default-sized box with no width, a closed top and no controller. */
        public Box(@NotNull Key casing, @NotNull Set<Key> faces,
                @NotNull Predicate<Key> interior) {
            this(casing, faces, interior, MIN_SIZE, MAX_SIZE, 0, false, null);
        }

        @Override
        public @NotNull Set<Key> blocks() {
            return faces;
        }
    }
}
