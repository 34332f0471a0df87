package fr.syrelia.machineengine.api.multiblock;

import fr.syrelia.machineengine.api.config.BlockOptions;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A multiblock type: which arrangement it looks for and what that arrangement leaves machines to work with.
 *
 * <p>The {@linkplain #sizes() sizes} are a {@link Sizes} function handed the detected {@linkplain MultiblockStructure structure} and
 * the type's resolved config, which returns the named capacities the consuming machine reads; the structure gives it the data to size
 * from (member count, interior volume, bounding box…) and the config gives it the knobs to size by.
 *
 * @param key    the type's identifier
 * @param shape  the arrangement it looks for
 * @param sizes  turns one detection into its capacities
 */
public record MultiblockType(@NotNull Key key, @NotNull MultiblockShape shape, @NotNull Sizes sizes) implements Keyed {

    /**
     * The structure-to-capacities function — {@code (structure, typeOptions)}.
     */
    @FunctionalInterface
    public interface Sizes {
        /**
         * Turns one detection into the capacities its type grants a machine.
         *
         * @param structure the structure that was detected, for sizing: {@link MultiblockStructure#volume() volume}, {@link
         *     MultiblockStructure#count(Key) how many of a block it took}, its bounds, its members
         * @param options   the {@link fr.syrelia.machineengine.api.config.BlockOptions options} resolved for the type
         * @return named capacities the consuming machine reads
         */
        @NotNull Map<String, Long> of(@NotNull MultiblockStructure structure, @NotNull BlockOptions options);
    }

    /**
     * Every constructor ends up here, so the delegating ones below are checked too.
     */
    public MultiblockType {
        Objects.requireNonNull(key);
        Objects.requireNonNull(shape);
        Objects.requireNonNull(sizes);
    }

    /**
     * A type whose capacities ignore the config — for sizes read off the structure alone.
     *
     * @param key        its identifier
     * @param shape      its arrangement
     * @param capacities derives its capacities from the detected structure
     */
    public MultiblockType(@NotNull Key key, @NotNull MultiblockShape shape,
                          @NotNull Function<MultiblockStructure, Map<String, Long>> capacities) {
        // The delegating call has to come first, so the null check follows it. Without the check,
        // a null function would only fail when the sizes are first applied.
        this(key, shape, (structure, options) -> capacities.apply(structure));
        Objects.requireNonNull(capacities);
    }

    /**
     * A type granting no capacities — just the arrangement to look for.
     *
     * @param key   its identifier
     * @param shape its arrangement
     */
    public MultiblockType(@NotNull Key key, @NotNull MultiblockShape shape) {
        // Every detection of such a type yields an empty, immutable capacity map.
        this(key, shape, (structure, options) -> Map.of());
    }

    /**
     * The record's accessor also serves as the Keyed identifier.
     */
    @Override
    public @NotNull Key key() {
        return key;
    }
}
