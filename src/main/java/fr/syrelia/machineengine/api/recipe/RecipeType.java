package fr.syrelia.machineengine.api.recipe;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A typed namespace for recipes, registered under {@code Registries.RECIPE_TYPE}.
 */
public final class RecipeType<R extends Recipe> implements Keyed {

    private final Key key;
    private final Class<R> recipeClass;

    /**
     * Private, so instances come only from of(), which null-checks both fields.
     */
    private RecipeType(Key key, Class<R> recipeClass) {
        this.key = key;
        this.recipeClass = recipeClass;
    }

    /**
     * @param key         the type id
     * @param recipeClass the concrete recipe record this type stores
     */
    @NotNull
    public static <R extends Recipe> RecipeType<R> of(@NotNull Key key, @NotNull Class<R> recipeClass) {
        return new RecipeType<>(Objects.requireNonNull(key), Objects.requireNonNull(recipeClass));
    }

    /**
     * The class does not override equals, so two of() calls with the same key produce unequal
     * instances. Equality is by instance.
     */
    @Override
    @NotNull
    public Key key() {
        return key;
    }

    /** @return the concrete recipe record this type stores */
    @NotNull
    public Class<R> recipeClass() {
        return recipeClass;
    }

    @Override
    public String toString() {
        // Renders as RecipeType[namespace:value], using Adventure's key string form.
        return "RecipeType[" + key.asString() + "]";
    }
}
