/*
 * Declares three behavior types: processing, storage and multiblock_member. Each one pairs a key
 * with a parser that turns a config map into a MachineBehavior factory. The processing parser is
 * defined here; storage yields a behavior that only calls sleep on the MachineContext, and
 * multiblock_member hands parsing to MultiblockDefinitions.member. The processing parser returns
 * at the first field that fails, carrying that field's error.
 */
package fr.syrelia.machineengine.api.definition;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.machine.MachineBehavior;
import fr.syrelia.machineengine.api.machine.MachineContext;
import fr.syrelia.machineengine.api.machine.ProcessingBehavior;
import fr.syrelia.machineengine.api.multiblock.MultiblockDefinitions;
import fr.syrelia.machineengine.api.process.ProcessBinding;
import fr.syrelia.machineengine.api.recipe.ProcessingRecipe;
import fr.syrelia.machineengine.api.recipe.RecipeType;
import fr.syrelia.machineengine.api.world.RelativeSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BuiltInBehaviors {

    /**
     * {@code processing} — the recipe-driven processing loop.
     *
     * <pre>{@code
     * config:
     *   recipes: ...               # recipe type
     *   inputs:                    # binding: which slots filter + feed the recipe
     *     - input-1
     *   output: output-1
     *   costs: power               # binding: which tanks fund consume costs
     *   retry-ticks: 20            # optional
     *   push: right                # optional
     * }</pre>
     */
    public static final BehaviorType PROCESSING =
            BehaviorType.of(MachineEngineKeys.key("processing"), BuiltInBehaviors::processing);

    /**
     * {@code storage} — storage role: the behavior does nothing but sleep.
     */
    public static final BehaviorType STORAGE =
            BehaviorType.of(MachineEngineKeys.key("storage"), (config, context) ->
                    Result.ok((MachineBehavior.Factory) type -> MachineContext::sleep));

    /**
     * {@code multiblock_member} — inner block of a machine shape.
     * See {@link MultiblockDefinitions#member}.
     */
    public static final BehaviorType MULTIBLOCK_MEMBER =
            BehaviorType.of(MachineEngineKeys.key("multiblock_member"), MultiblockDefinitions::member);

    /**
     * Holder of constants only, so it cannot be instantiated.
     */
    private BuiltInBehaviors() {}

    private static Result<MachineBehavior.Factory> processing(DataMap config, DefinitionContext context) {
        // The recipes spec is required, and its value is resolved into a processing recipe type by
        // the definition context rather than read here.
        Result<DataValue> recipesSpec = config.require("recipes");
        if (recipesSpec.isErr()) return Result.err(recipesSpec.error());
        Result<RecipeType<ProcessingRecipe>> recipes = context.processingRecipeType(recipesSpec.value());
        if (recipes.isErr()) return Result.err(recipes.error());

        List<String> inputs = new ArrayList<>();
        // inputs accepts three shapes: absent (an empty list), a single string (a one-element
        // list), or a list of strings. Any other shape fails the list decode, and that error is
        // returned.
        DataValue inputSpec = config.get("inputs").orElse(DataValue.DataList.EMPTY);
        if (inputSpec instanceof DataValue.DataString single) {
            inputs.add(single.value());
        } else {
            Result<List<String>> list = Codecs.list(Codecs.STRING).decode(inputSpec);
            if (list.isErr()) return Result.err(list.error());
            inputs.addAll(list.value());
        }
        Result<String> output = config.getString("output");
        if (output.isErr()) return Result.err(output.error());

        List<String> costs = new ArrayList<>();
        // costs follows the same three-shape rule as inputs. For example, "costs: power" becomes
        // the one-element list [power].
        DataValue costSpec = config.get("costs").orElse(DataValue.DataList.EMPTY);
        if (costSpec instanceof DataValue.DataString single) {
            costs.add(single.value());
        } else {
            Result<List<String>> list = Codecs.list(Codecs.STRING).decode(costSpec);
            if (list.isErr()) return Result.err(list.error());
            costs.addAll(list.value());
        }

        ProcessBinding binding = new ProcessBinding(inputs, output.value(), costs);
        // Falls back to 20 ticks when getLong gives no value. The retry value is used only by the
        // pushing variant below.
        long retry = config.getLong("retry-ticks").toOptional().orElse(20L);

        // Without a push key the plain processing behavior is built, and any retry-ticks value has
        // no effect.
        if (!config.has("push")) {
            return Result.ok(ProcessingBehavior.of(recipes.value(), binding));
        }
        Result<String> push = config.getString("push");
        if (push.isErr()) return Result.err(push.error());
        try {
            // Upper-casing with Locale.ROOT maps "right" to RIGHT whatever the default locale is.
            // An unknown name makes valueOf throw IllegalArgumentException, which is turned into
            // an InvalidConfiguration error that keeps the raw value.
            RelativeSide side = RelativeSide.valueOf(push.value().toUpperCase(Locale.ROOT));
            return Result.ok(ProcessingBehavior.pushing(recipes.value(), binding, side, retry));
        } catch (IllegalArgumentException e) {
            return Result.err(new MachineError.InvalidConfiguration(
                    "push must be one of front, back, left, right, top, bottom",
                    Map.of("value", push.value())));
        }
    }

}
