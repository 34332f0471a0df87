package fr.syrelia.machineengine.api.resource.convert;

import fr.syrelia.machineengine.api.resource.ResourceType;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Read-only view over stable resource converters.
 */
@ApiStatus.NonExtendable
public interface ResourceConverterLookup {

    /**
     * @param from source type
     * @param to target type
     * @return matching converters
     * @throws NullPointerException if an argument is null
     */
    @NotNull
    List<ResourceConverter> find(@NotNull ResourceType from, @NotNull ResourceType to);

    /**
     * @param from source type
     * @return converters whose input is {@code from}
     * @throws NullPointerException if {@code from} is null
     */
    @NotNull
    List<ResourceConverter> from(@NotNull ResourceType from);
}
