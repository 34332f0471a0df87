package fr.syrelia.machineengine.api.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a recipe's resources are wired to storages: which storages supply the inputs, which one
 * receives the outputs, and which ones pay the costs.
 *
 * @param inputs       storage ids supplying the recipe's resources
 * @param output       storage id receiving the outputs
 * @param costs        storage ids paying the costs; empty means the first input storage pays
 * @param extraOutputs further output storages, in order after {@code output}; empty (the default)
 *                     means a single output storage
 */
public record ProcessBinding(@NotNull List<String> inputs, @NotNull String output, @Nullable List<String> costs,
                             @Nullable List<String> extraOutputs) {

    /** Compact constructor: defensive copies and null-to-empty for the optional lists. */
    public ProcessBinding {
        // List.copyOf throws on a null list or a null element, and it detaches the binding from
        // any later changes to the caller's list.
        inputs = List.copyOf(inputs);
        Objects.requireNonNull(output);
        // Null becomes empty, and costStorages() reads empty as "the first input storage pays".
        costs = costs == null ? List.of() : List.copyOf(costs);
        extraOutputs = extraOutputs == null ? List.of() : List.copyOf(extraOutputs);
    }

    public ProcessBinding(@NotNull List<String> inputs, @NotNull String output, @Nullable List<String> costs) {
        this(inputs, output, costs, null);
    }

    /** Every output storage, in order: the main one first, then the extras. */
    @NotNull
    public List<String> outputs() {
        // The common single-output case returns a one-element list without building a temporary
        // list.
        if (extraOutputs.isEmpty()) return List.of(output);
        List<String> all = new ArrayList<>(List.of(output));
        all.addAll(extraOutputs);
        // Returned unmodifiable, so callers cannot append outputs to the binding.
        return List.copyOf(all);
    }

    /** Copy with the given extra output storages. */
    @NotNull
    public ProcessBinding withExtraOutputs(@NotNull String... storages) {
        // Calling this with no arguments yields empty extras, which means a single output storage
        // again.
        return new ProcessBinding(inputs, output, costs, List.of(storages));
    }

    @NotNull
    public static ProcessBinding of(@NotNull String input, @NotNull String output) {
        return new ProcessBinding(List.of(input), output, List.of());
    }

    /** Copy with an explicit list of cost-paying storages. */
    @NotNull
    public ProcessBinding withCosts(@NotNull String... costs) {
        // Extra outputs are kept. Calling withCosts() with no arguments restores the first-input
        // default.
        return new ProcessBinding(inputs, output, List.of(costs), extraOutputs);
    }

    /** The storages paying the costs: the binding's if present, else the first input (or none). */
    @NotNull
    public List<String> costStorages() {
        if (!costs.isEmpty()) return costs;
        // Inputs ["a", "b"] with no costs give ["a"]. No inputs and no costs give an empty list,
        // so no storage pays.
        return inputs.isEmpty() ? List.of() : List.of(inputs.getFirst());
    }
}
