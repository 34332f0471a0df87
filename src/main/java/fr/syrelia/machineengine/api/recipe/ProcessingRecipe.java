package fr.syrelia.machineengine.api.recipe;

import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.match.ResourceMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * A recipe processed over time, with per-tick costs.
 *
 * @param key           the recipe id
 * @param type          the recipe type
 * @param inputs        input matchers
 * @param outputs       outputs produced once progress is complete
 * @param duration      required progress, in ticks
 * @param costPerTick   resources consumed every tick while running
 * @param chanceOutputs probabilistic extra outputs
 */
public record ProcessingRecipe(
        @NotNull Key key,
        @NotNull RecipeType<ProcessingRecipe> type,
        @NotNull List<ResourceMatcher> inputs,
        @NotNull List<ResourceStack> outputs,
        long duration,
        @NotNull List<ResourceStack> costPerTick,
        @NotNull List<ChanceOutput> chanceOutputs) implements Recipe {

    /** Compact constructor: validates and defensively copies the lists. */
    public ProcessingRecipe {
        // Key and type are checked here. The lists are null-checked by List.copyOf below.
        Objects.requireNonNull(key);
        Objects.requireNonNull(type);
        // Copying snapshots the builder's mutable lists, so later builder calls never alter a
        // recipe already built.
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
        costPerTick = List.copyOf(costPerTick);
        chanceOutputs = List.copyOf(chanceOutputs);
    }

    /** A recipe with no probabilistic outputs. */
    public ProcessingRecipe(@NotNull Key key, @NotNull RecipeType<ProcessingRecipe> type,
                            @NotNull List<ResourceMatcher> inputs, @NotNull List<ResourceStack> outputs,
                            long duration, @NotNull List<ResourceStack> costPerTick) {
        // Shorthand for a recipe with an empty chanceOutputs list.
        this(key, type, inputs, outputs, duration, costPerTick, List.of());
    }

    /** Starts a builder for a recipe with the given identity. */
    @NotNull
    public static Builder builder(@NotNull Key key, @NotNull RecipeType<ProcessingRecipe> type) {
        // A null key or type is not rejected here. It only fails when build() runs the record
        // constructor.
        return new Builder(key, type);
    }

    /** Fluent builder; list entries accumulate in declaration order. */
    public static final class Builder {

        private final Key key;
        private final RecipeType<ProcessingRecipe> type;
        private final List<ResourceMatcher> inputs = new ArrayList<>();
        private final List<ResourceStack> outputs = new ArrayList<>();
        private final List<ResourceStack> costPerTick = new ArrayList<>();
        private final List<ChanceOutput> chanceOutputs = new ArrayList<>();
        /**
         * A recipe gets one tick of duration when duration() is never called.
         */
        private long duration = 1;

        private Builder(Key key, RecipeType<ProcessingRecipe> type) {
            this.key = key;
            this.type = type;
        }

        /** Adds one required input matcher. */
        @NotNull
        public Builder input(@NotNull ResourceMatcher input) {
            this.inputs.add(input);
            return this;
        }

        /** Adds one output produced when the process completes. */
        @NotNull
        public Builder output(@NotNull ResourceStack output) {
            this.outputs.add(output);
            return this;
        }

        /** Adds one amount consumed every tick. */
        @NotNull
        public Builder costPerTick(@NotNull ResourceStack cost) {
            this.costPerTick.add(cost);
            return this;
        }

        /** Adds a probabilistic output. */
        @NotNull
        public Builder chanceOutput(@NotNull ResourceStack output, double chance) {
            // ChanceOutput validates at once, so an out-of-range chance throws at this call, not
            // at build().
            this.chanceOutputs.add(new ChanceOutput(output, chance));
            return this;
        }

        /** Sets the required progress in ticks. */
        @NotNull
        public Builder duration(long ticks) {
            // Repeated calls overwrite the value; the last one wins.
            this.duration = ticks;
            return this;
        }

        /** Assembles the recipe. */
        @NotNull
        public ProcessingRecipe build() {
            // The builder stays usable after build(). A later build() still includes every entry
            // added before the first one.
            return new ProcessingRecipe(key, type, inputs, outputs, duration, costPerTick, chanceOutputs);
        }
    }
}
