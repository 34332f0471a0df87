package fr.syrelia.machineengine.api.paper;

import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Display colours of resources.
 */
public final class ResourceColors {

    public static final int WHITE = 0xFFFFFF;

    private ResourceColors() {
    }

    /**
     * Registered colourers, asked in registration order; a {@code null} result passes to the next.
     */
    private static final List<Function<ResourceVariant, Integer>> COLORERS = new CopyOnWriteArrayList<>();

    public static void register(@NotNull Function<ResourceVariant, Integer> colorer) {
        COLORERS.add(colorer);
    }

    public static void unregister(@NotNull Function<ResourceVariant, Integer> colorer) {
        // Removal uses equals, which is identity for lambdas, so the same instance given to
        // register must be passed.
        COLORERS.remove(colorer);
    }

    /**
     * The RGB colour of the variant: the colour of its type if it has one, otherwise the first
     * colourer's answer, otherwise {@link #WHITE}.
     */
    public static int of(@Nullable ResourceVariant variant) {
        if (variant == null) {
            return WHITE;
        }
        Integer own = variant.type().color();
        if (own != null) {
            // A type's own colour is returned unmasked; only colourer answers are masked.
            return own;
        }
        for (Function<ResourceVariant, Integer> colorer : COLORERS) {
            Integer color = colorer.apply(variant);
            if (color != null) {
                // The mask keeps the low 24 RGB bits and drops any alpha.
                return color & 0xFFFFFF;
            }
        }
        return WHITE;
    }

    /**
     * The colour as "#RRGGBB".
     */
    @NotNull
    public static String hex(int color) {
        // The mask keeps negative or alpha-carrying values to six digits; for example, 0xFF00FF00
        // gives "#00FF00".
        return "#%06X".formatted(color & 0xFFFFFF);
    }
}
