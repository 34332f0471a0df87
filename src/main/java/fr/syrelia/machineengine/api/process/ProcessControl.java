package fr.syrelia.machineengine.api.process;

import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.recipe.ProcessingRecipe;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Imperative control over one machine's active process.
 */
@ApiStatus.NonExtendable
public interface ProcessControl {

    /** The running process, or {@code null} when idle. */
    @Nullable
    ProcessView current();

    /** Starts {@code recipe} bound to {@code binding}. */
    @NotNull
    Result<ProcessView> start(@NotNull ProcessingRecipe recipe, @NotNull ProcessBinding binding);

    /** Advances the running process by one tick. */
    @NotNull
    ProcessStatus advance();

    /** Advances the running process by {@code ticks} in one go. */
    @NotNull
    ProcessStatus advance(long ticks);

    /** Cancels the running process. */
    @NotNull
    ProcessStatus cancel();
}
