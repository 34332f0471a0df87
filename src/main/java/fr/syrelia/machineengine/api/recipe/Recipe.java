package fr.syrelia.machineengine.api.recipe;

import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A registered recipe. Concrete recipe shapes are {@link RecipeType}-specific records.
 */
public interface Recipe extends Keyed {

    /** @return the type this recipe belongs to */
    @NotNull
    RecipeType<?> type();
}
