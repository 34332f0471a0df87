/*
 * Describes which bucket item, if any, a fluid gets: none, one derived automatically, or an
 * explicit item key, held as a sealed Bucket so callers can switch over the three cases
 * exhaustively.
 */
package fr.syrelia.machineengine.api.resource.fluid;

import java.util.Objects;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Declared item projection for one fluid.
 */
public record FluidItems(@NotNull Bucket bucket) {

    public static final FluidItems AUTO = new FluidItems(Bucket.Auto.INSTANCE);

    public static final FluidItems NONE = new FluidItems(Bucket.None.INSTANCE);

    /**
     * A null bucket fails fast here; use NONE for no bucket.
     */
    public FluidItems {
        bucket = Objects.requireNonNull(bucket);
    }

    public sealed interface Bucket {

        enum None implements Bucket {
            INSTANCE
        }

        enum Auto implements Bucket {
            INSTANCE
        }

        record Item(@NotNull Key item) implements Bucket {

            public Item {
                item = Objects.requireNonNull(item);
            }

        }

    }

}
