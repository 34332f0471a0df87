package fr.syrelia.machineengine.api.recipe;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves recipes by type.
 */
@ApiStatus.NonExtendable
public interface RecipeLookup {

    /** @return every registered recipe of {@code type} */
    @NotNull
    <R extends Recipe> List<R> all(@NotNull RecipeType<R> type);

    /** @return the current recipe generation counter */
    long generation();
}
