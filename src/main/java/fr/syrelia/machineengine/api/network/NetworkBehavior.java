package fr.syrelia.machineengine.api.network;

import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.transfer.Transfers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The pure rules of a {@link NetworkType}. It receives a {@link NetworkContext} built by an adapter and returns the
 * amount of resource moved this tick.
 */
@FunctionalInterface
public interface NetworkBehavior
{
    /**
     * Runs one tick of this network.
     *
     * @param context the context of the running network
     * @return the transferred amount, in engine units
     */
    long tick(@NotNull NetworkContext context);

    /**
     * A round-robin distribution behavior: it drains every endpoint able to extract a filtered resource and spreads
     * it, through {@link Transfers#move(fr.syrelia.machineengine.api.transfer.ResourceHandler,
     * fr.syrelia.machineengine.api.transfer.ResourceHandler, java.util.function.Predicate, long,
     * fr.syrelia.machineengine.api.transfer.Transaction) Transfers.move}, over the endpoints able to insert it. This is
     * the "push-pull" semantic: one operation extracts and inserts on the adjacent inventories, without any
     * intermediate buffer.
     *
     * @return a new round-robin behavior
     */
    @NotNull
    static NetworkBehavior distributing()
    {
        return rotating(1L);
    }

    @NotNull
    private static NetworkBehavior rotating(long period)
    {
        return context ->
        {
            List<NetworkEndpoint> endpoints = context.endpoints();
            List<NetworkEndpoint> sources = new ArrayList<>();
            List<NetworkEndpoint> targets = new ArrayList<>();
            for (NetworkEndpoint endpoint : endpoints)
            {
                // An endpoint that both extracts and inserts lands in both lists.
                if (endpoint.handler().supportsExtraction())
                {
                    sources.add(endpoint);
                }
                if (endpoint.handler().supportsInsertion())
                {
                    targets.add(endpoint);
                }
            }
            // Nothing can move without both a source and a target. Returning here also keeps
            // floorMod below from dividing by zero when there are no targets.
            if (sources.isEmpty() || targets.isEmpty())
            {
                return 0L;
            }
            long budget = context.ratePerTick();
            long moved = 0L;
            // Rotates the first target with each transfer period of game time so no target is
            // always served first. floorMod keeps the index non-negative. Example: 3 targets at
            // game time 7 with period 1 gives start 1, so the order is 1, 2, 0.
            int start = Math.floorMod(Math.floorDiv(context.gameTime(), period), targets.size());
            for (NetworkEndpoint source : sources)
            {
                for (StorageView view : source.handler().views())
                {
                    if (view.isEmpty() || !context.filter().test(view.variant()))
                    {
                        continue;
                    }
                    // The budget is shared by every source and view of this tick. Once it is
                    // reached, the remaining views are still visited but nothing moves.
                    for (int i = 0; i < targets.size() && moved < budget; i++)
                    {
                        NetworkEndpoint target = targets.get((start + i) % targets.size());
                        // Handlers are compared by identity, so an endpoint never feeds itself
                        // through the same handler.
                        if (target.handler() == source.handler())
                        {
                            continue;
                        }
                        // The remaining budget is the cap for this move, so the running total is
                        // bounded by ratePerTick.
                        moved += move(context, source.handler(), target.handler(), view, budget - moved);
                    }
                }
            }
            return moved;
        };
    }

    /**
     * {@link #distributing()} run at a reduced rate: a transfer happens only every {@code everyTicks} ticks. On the
     * other ticks, nothing moves; the tick only reports whether there is still something to move.
     *
     * <p>A container endpoint is a drain with no backlog: a slot refilled by a furnace is there again the next tick.
     * While such an endpoint exists, the tick reports a progress of at least 1, so the node keeps running instead of
     * falling asleep on the first empty tick.</p>
     *
     * @param everyTicks the period of real transfers
     * @return a throttled round-robin behavior
     */
    @NotNull
    static NetworkBehavior distributing(long everyTicks)
    {
        NetworkBehavior batch = rotating(Math.max(1L, everyTicks));
        // A period of 1 or less, including zero or negative, means every tick. This also avoids
        // floorMod by zero below.
        if (everyTicks <= 1L)
        {
            return batch;
        }
        return context ->
        {
            // Recomputed every tick, since endpoints can change between ticks.
            boolean containers = context.endpoints().stream()
                .anyMatch(endpoint -> endpoint.container() && endpoint.handler().supportsExtraction());
            // Real transfers happen only when game time is a multiple of the period. Example: with
            // 20, that is ticks 0, 20, 40.
            if (Math.floorMod(context.gameTime(), everyTicks) == 0L)
            {
                long moved = batch.tick(context);
                // With a container source, a transfer tick reports at least 1 even if nothing
                // moved.
                return containers ? Math.max(1L, moved) : moved;
            }
            if (containers)
            {
                return 1L;
            }
            // Off-period ticks report 1 when any source holds a filtered resource. Targets are not
            // checked here.
            for (NetworkEndpoint endpoint : context.endpoints())
            {
                if (!endpoint.handler().supportsExtraction())
                {
                    continue;
                }
                for (StorageView view : endpoint.handler().views())
                {
                    if (!view.isEmpty() && context.filter().test(view.variant()))
                    {
                        return 1L;
                    }
                }
            }
            return 0L;
        };
    }

    private static long move(NetworkContext context, ResourceHandler source, ResourceHandler target, StorageView view,
        long max)
    {
        // Each move has its own outer transaction, committed at once, so its result is kept
        // whatever later moves do.
        try (Transaction transaction = context.transactions().openOuter())
        {
            // Only the variant of the current view may move, so one call moves a single resource
            // kind.
            long moved = Transfers.move(source, target, variant -> variant.equals(view.variant()), max, transaction)
                .moved();
            transaction.commit();
            return moved;
        }
    }
}
