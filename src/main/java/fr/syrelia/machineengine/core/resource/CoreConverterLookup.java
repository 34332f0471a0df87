/*
 * Builds an identity-keyed index of one registry's converters by input type, once, in the
 * constructor, and answers every lookup from it. from returns a type's converters, and find
 * filters them to those whose output is the exact same instance as the requested type.
 */
package fr.syrelia.machineengine.core.resource;

import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.convert.ResourceConverter;
import fr.syrelia.machineengine.api.resource.convert.ResourceConverterLookup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link ResourceConverterLookup} over the converters of one registry, indexed by input type.
 */
public final class CoreConverterLookup implements ResourceConverterLookup {

    private final Map<ResourceType, List<ResourceConverter>> byInput;

    public CoreConverterLookup(@NotNull Registry<ResourceConverter> converters) {
        Map<ResourceType, List<ResourceConverter>> index = new IdentityHashMap<>();
        for (ResourceConverter converter : converters) {
            index.computeIfAbsent(converter.from(), type -> new ArrayList<>()).add(converter);
        }
        // Each list becomes an immutable copy, so callers of from cannot alter the index.
        index.replaceAll((type, list) -> List.copyOf(list));
        this.byInput = index;
    }

    @Override
    public @NotNull List<ResourceConverter> find(@NotNull ResourceType from, @NotNull ResourceType to) {
        return from(from).stream().filter(converter -> converter.to() == to).toList();
    }

    @Override
    public @NotNull List<ResourceConverter> from(@NotNull ResourceType from) {
        // A type with no converters gets an empty list, never null.
        return byInput.getOrDefault(from, List.of());
    }
}
