package fr.syrelia.machineengine.api.paper;

import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Display names of resources.
 */
public final class ResourceNames {

    private ResourceNames() {
    }

    /**
     * Registered namers, asked in registration order; a {@code null} result passes to the next.
     */
    private static final List<Function<ResourceVariant, String>> NAMERS = new CopyOnWriteArrayList<>();

    public static void register(@NotNull Function<ResourceVariant, String> namer) {
        NAMERS.add(namer);
    }

    public static void unregister(@NotNull Function<ResourceVariant, String> namer) {
        // Removal uses equals, which is identity for lambdas, so the same instance given to
        // register must be passed.
        NAMERS.remove(namer);
    }

    /**
     * The name of the variant: "Empty" for none, otherwise the first namer's answer, otherwise the
     * key of its type.
     */
    @NotNull
    public static String of(@Nullable ResourceVariant variant) {
        if (variant == null) {
            return "Empty";
        }
        for (Function<ResourceVariant, String> namer : NAMERS) {
            String name = namer.apply(variant);
            if (name != null) {
                return name;
            }
        }
        // With no namer answering, the namespaced key string of the type is shown.
        return variant.type().key().asString();
    }
}
