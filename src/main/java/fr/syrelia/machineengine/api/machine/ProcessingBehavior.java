package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.process.ProcessBinding;
import fr.syrelia.machineengine.api.process.ProcessStatus;
import fr.syrelia.machineengine.api.process.ProcessView;
import fr.syrelia.machineengine.api.recipe.ProcessingRecipe;
import fr.syrelia.machineengine.api.recipe.RecipeType;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.upgrade.StandardModifiers;
import fr.syrelia.machineengine.api.world.RelativeSide;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Recipe-processing behavior.
 * <p>
 * Obtain through {@link #of} (output stays in the machine) or {@link #pushing} (completed output is pushed to a
 * side). The returned factory may be reused because each machine receives a fresh behavior instance.
 */
public final class ProcessingBehavior implements MachineBehavior {

    private final RecipeType<ProcessingRecipe> recipeType;
    private final ProcessBinding binding;
    private final @Nullable RelativeSide pushSide;
    private final long retryTicks;

    private ProcessingBehavior(RecipeType<ProcessingRecipe> recipeType, ProcessBinding binding,
                               @Nullable RelativeSide pushSide, long retryTicks) {
        this.recipeType = recipeType;
        this.binding = binding;
        this.pushSide = pushSide;
        this.retryTicks = retryTicks;
    }

    /**
     * Output sits in the machine's own slots until it is pulled out.
     *
     * @param recipeType recipe type to select
     * @param binding input and output bindings
     * @return behavior factory
     */
    public static @NotNull MachineBehavior.Factory of(@NotNull RecipeType<ProcessingRecipe> recipeType,
                                                      @NotNull ProcessBinding binding) {
        Objects.requireNonNull(recipeType);
        Objects.requireNonNull(binding);
        // With no push side, pushOutputs always returns false, so this variant never blocks on
        // leftover output when idle.
        return type -> new ProcessingBehavior(recipeType, binding, null, 20L);
    }

    /**
     * Actively pushes completed output onto {@code side}, retrying {@code retryTicks} apart when it can't be pushed.
     *
     * @param recipeType recipe type to select
     * @param binding input and output bindings
     * @param side machine-relative push side
     * @param retryTicks retry delay after output is blocked
     * @return behavior factory
     */
    public static @NotNull MachineBehavior.Factory pushing(@NotNull RecipeType<ProcessingRecipe> recipeType,
                                                           @NotNull ProcessBinding binding,
                                                           @NotNull RelativeSide side, long retryTicks) {
        Objects.requireNonNull(recipeType);
        Objects.requireNonNull(binding);
        Objects.requireNonNull(side);
        // retryTicks is passed on unchecked.
        return type -> new ProcessingBehavior(recipeType, binding, side, retryTicks);
    }

    @Override
    public void tick(@NotNull MachineContext context) {
        // Pushing first frees output space before a new job is chosen. Its result decides whether
        // an idle machine counts as blocked or waiting.
        boolean outputLeft = pushOutputs(context);
        ProcessView process = context.process().current();
        // Idle with nothing startable: report blocked if output is still stuck, otherwise wait for
        // new input.
        if (process == null && !startNext(context)) {
            context.setActive(false);
            if (outputLeft) {
                context.block(new MachineError.TransferRejected("the output could not be pushed", null), retryTicks);
            } else {
                context.waitForInput();
            }
            return;
        }
        // Read after startNext so a freshly started job is included.
        boolean oneTick = Objects.requireNonNull(context.process().current()).duration() <= 1L;
        ProcessStatus status = context.process().advance();
        // A job finishing this tick still counts as active.
        context.setActive(status == ProcessStatus.RUNNING || status == ProcessStatus.COMPLETED);
        switch (status) {
            case RUNNING -> {
                ProcessView running = Objects.requireNonNull(context.process().current());
                // Without a per-tick cost, wake again when the job is due to finish.
                if (running.costPerTick().isEmpty()) {
                    context.wakeIn(running.remaining());
                }
            }
            case WAITING_FOR_COST -> context.waitForInput();
            // RETURNING is handled like a full output: retry after retryTicks.
            case OUTPUT_BLOCKED, RETURNING ->
                    context.block(new MachineError.TransferRejected("the outputs do not fit", null), retryTicks);
            case COMPLETED, IDLE -> {
                if (oneTick && status == ProcessStatus.COMPLETED) {
                    runMore(context);
                }
                // Push again so that output made this tick can leave at once.
                pushOutputs(context);
            }
            default -> {
            }
        }
    }

    /** Runs up to {@code processesPerTick - 1} further one-tick jobs after the normal cycle. */
    private void runMore(MachineContext context) {
        // The modifier defaults to 1, which gives no extra jobs. For example, a value of 4 allows
        // up to 3 more one-tick jobs. The loop stops early if a job is still pending, none can
        // start, or one does not finish in a single tick.
        long extra = context.modified(StandardModifiers.PROCESSES_PER_TICK, 1L) - 1L;
        for (long i = 0; i < extra; i++) {
            if (context.process().current() != null || !startNext(context)) {
                return;
            }
            if (context.process().advance(1L) != ProcessStatus.COMPLETED) {
                return;
            }
        }
    }

    @Override
    public void catchUp(@NotNull MachineContext context, long elapsedTicks) {
        long budget = elapsedTicks;
        while (budget > 0L) {
            ProcessView process = context.process().current();
            if (process == null) {
                if (!startNext(context)) {
                    return;
                }
                process = Objects.requireNonNull(context.process().current());
            }
            // For example, 100 elapsed ticks with 30 remaining advance by 30 and leave 70 in the
            // budget.
            long step = Math.min(budget, process.remaining());
            ProcessStatus status = context.process().advance(step);
            // At least one tick is charged per pass, so a job with zero remaining still uses up
            // budget and the loop always ends.
            budget -= Math.max(step, 1L);
            // Stop as soon as a step leaves the job unfinished.
            if (status != ProcessStatus.COMPLETED) {
                return;
            }
        }
    }

    private boolean startNext(MachineContext context) {
        // Recipes are tried in the order all() returns them, and the first that starts wins.
        for (ProcessingRecipe recipe : context.recipes().all(recipeType)) {
            if (context.process().start(recipe, binding).isOk()) {
                return true;
            }
        }
        return false;
    }

    /** Whether anything is still sitting in an output storage after pushing. */
    private boolean pushOutputs(MachineContext context) {
        if (pushSide == null) {
            return false;
        }
        context.push(pushSide, binding.output(), variant -> true, Long.MAX_VALUE);
        // True if any view of any output storage still holds something after the push.
        return !outputsEmpty(context);
    }

    private boolean outputsEmpty(MachineContext context) {
        return binding.outputs().stream()
                .allMatch(id -> context.storage(id).views().stream().allMatch(StorageView::isEmpty));
    }

}
