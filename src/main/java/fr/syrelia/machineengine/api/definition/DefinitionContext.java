/*
 * Provides the services a behavior parser needs while reading config: registry access and
 * conversion of raw DataValue specs into predicates, matchers, stacks and processing recipe types.
 * Each conversion reports failure as a Result instead of throwing. The interface is marked
 * non-extendable, so parsers receive an implementation and do not implement it.
 */
package fr.syrelia.machineengine.api.definition;

import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.recipe.ProcessingRecipe;
import fr.syrelia.machineengine.api.recipe.RecipeType;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.match.ResourceMatcher;
import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.NonExtendable
public interface DefinitionContext {

    @NotNull RegistryAccess registries();

    @NotNull Result<ResourcePredicate> predicate(@NotNull DataValue spec);

    @NotNull Result<ResourceMatcher> matcher(@NotNull DataValue spec);

    @NotNull Result<ResourceStack> stack(@NotNull DataValue spec);

    /**
     * The processing parser uses this to resolve its required recipes field, and returns this
     * method's error when resolution fails.
     */
    @NotNull Result<RecipeType<ProcessingRecipe>> processingRecipeType(@NotNull DataValue spec);
}
