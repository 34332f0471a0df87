/*
 * Answers "all recipes of a type" from an index grouped by recipe type. The index is cached
 * together with the registry generation it was built from, and it is rebuilt on the first query
 * after that generation changes. The index field is volatile, and a rebuild replaces it with one
 * write. A reader sees either the old index or the whole new one, and if two threads rebuild at
 * once, the last write wins.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.recipe.Recipe;
import fr.syrelia.machineengine.api.recipe.RecipeLookup;
import fr.syrelia.machineengine.api.recipe.RecipeType;
import fr.syrelia.machineengine.api.registry.ReloadableRegistry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class CoreRecipeLookup implements RecipeLookup {
    private final ReloadableRegistry<Recipe> recipes;
    /**
     * -1 is the starting generation, so the first query normally triggers a build.
     */
    private volatile Index index = new Index(-1L, Map.of());

    public CoreRecipeLookup(@NotNull ReloadableRegistry<Recipe> recipes) {
        this.recipes = recipes;
    }

    @Override
    public <R extends Recipe> @NotNull List<R> all(@NotNull RecipeType<R> type) {
        //noinspection unchecked
        return (List<R>) (List) this.current().byType.getOrDefault(type, List.of());
    }

    @Override
    public long generation() {
        return this.recipes.generation();
    }

    private Index current() {
        Index current = this.index;
        // The generation is read before the values. If the registry changes during a rebuild, the
        // index is labelled with the older number and is rebuilt again on the next call.
        long generation = this.recipes.generation();
        if (current.generation == generation) {
            return current;
        }
        Map<RecipeType<?>, List<Recipe>> byType = new IdentityHashMap<>();
        for (Recipe recipe : this.recipes.values()) {
            // Recipes that are not instances of their own type's recipeClass are left out, which
            // keeps the unchecked cast in all() consistent.
            if (recipe.type().recipeClass().isInstance(recipe)) {
                byType.computeIfAbsent(recipe.type(), type -> new ArrayList<>()).add(recipe);
            }
        }
        // Lists are made immutable, so callers of all() cannot change the shared index.
        byType.replaceAll((type, list) -> List.copyOf(list));
        Index rebuilt = new Index(generation, byType);
        this.index = rebuilt;
        return rebuilt;
    }

    private record Index(long generation, Map<RecipeType<?>, List<Recipe>> byType) {
    }
}
