package fr.syrelia.machineengine.core.machine.handoff;

import fr.syrelia.machineengine.api.capability.Capabilities;
import fr.syrelia.machineengine.api.machine.PushResult;
import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.transfer.TransactionContext;
import fr.syrelia.machineengine.core.machine.MachineHost;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Pushes resources to a neighbour.
 * <ol>
 * <li>the EXTRACT and the ESCROW share one transaction;</li>
 * <li>one RETRY path only — {@link #resume};</li>
 * <li>the acknowledgement is IDEMPOTENT (target dedupe), so retransmissions do not duplicate resources;</li>
 * <li>the dispatch is registered as a COMMIT callback, so it only happens once the escrow is committed.</li>
 * </ol>
 */
public final class HandoffService {

    /**
     * Back-off after an all-refused ack when the target was missing.
     */
    public static final long MISSING_TARGET_BACKOFF = 20L;

    /**
     * Back-off after an all-refused ack when the target was present but accepted nothing.
     */
    public static final long FULL_TARGET_BACKOFF = 5L;

    /**
     * The first transfer sequence of a machine created at {@code gameTime}. It starts above any
     * sequence an earlier machine at the same position could have reached (up to 65536 pushes a
     * tick), so the target's dedupe never mistakes a new machine's transfer for an old one.
     */
    public static long firstSequence(long gameTime) {
        return gameTime << 16;
    }

    /** Escrows of removed machines, awaiting their acknowledgement: {@code id → escrow}. */
    private final Map<TransferId, Escrow> orphaned = new ConcurrentHashMap<>();

    /**
     * Pushes up to {@code maxAmount} units of the {@code filter} resources from the machine's own
     * storage {@code storageId}.
     */
    @NotNull
    public PushResult send(@NotNull MachineInstanceImpl source, @NotNull Route route, @NotNull String storageId,
                           @NotNull Predicate<ResourceVariant> filter, long maxAmount) {
        ResourceHandler storage = source.context().storage(storageId);
        try (Transaction transaction = openTransaction(source)) {
            List<ResourceStack> taken = new ArrayList<>();
            long remaining = maxAmount;
            // One pass over the views, extracting up to the remaining budget.
            for (StorageView view : storage.views()) {
                if (remaining == 0 || view.isEmpty() || !filter.test(view.variant())) {
                    continue;
                }
                // extract may move less than asked, and only what it really moved is escrowed and
                // counted. Example: budget 100, views of 30 and 90 give 30 then 70, so 100 is
                // reported.
                long extracted = storage.extract(view.variant(), Math.min(remaining, view.amount()), transaction);
                if (extracted > 0) {
                    taken.add(view.variant().stack(extracted));
                    remaining -= extracted;
                }
            }
            // Nothing extracted: the transaction closes uncommitted and no escrow or sequence is
            // created.
            if (taken.isEmpty()) {
                return new PushResult(PushResult.Kind.HANDOFF, 0);
            }
            Escrow escrow = new Escrow(new TransferId(source.position(), nextSequence(source)), route,
                    storageId, taken, false);
            // setEscrow stores an immutable copy: build the update in a temporary map.
            Map<Route, Escrow> updated = new LinkedHashMap<>(escrowOf(source));
            // At most one escrow per route is kept; this replaces any earlier entry under the same
            // route.
            updated.put(route, escrow);
            setEscrow(source, updated, transaction);
            MachineHost host = source.hostForHandoff();
            // Dispatched only once the extract and the escrow are committed.
            transaction.onCommit(() -> dispatch(host, escrow));
            transaction.commit();
            // This is the amount actually extracted, which is at most maxAmount.
            return new PushResult(PushResult.Kind.HANDOFF, maxAmount - remaining);
        }
    }

    /** The single retry path. Released ⇒ pushes, returning ⇒ returns. */
    public void resume(@NotNull MachineInstanceImpl source) {
        // A snapshot: a return closes the transfer and removes its escrow mid-iteration.
        for (Escrow escrow : List.copyOf(escrowOf(source).values())) {
            // A non-returning escrow is re-sent with its original id, so the target's dedupe
            // replays its answer instead of absorbing twice.
            if (escrow.returning()) {
                retryReturn(source, escrow.route());
            } else {
                dispatch(source.hostForHandoff(), escrow);
            }
        }
    }

    /** Returns the returning escrow for {@code route} to the source's storage. */
    public void retryReturn(@NotNull MachineInstanceImpl source, @NotNull Route route) {
        Escrow escrow = escrowOf(source).get(route);
        // A released escrow is retried through dispatch, never here.
        if (escrow == null || !escrow.returning()) {
            return;
        }
        // Returning = not retransmitted and not dropped: the storage takes back what it can.
        try (Transaction transaction = openTransaction(source)) {
            // Whatever the storage still cannot take stays as a returning escrow for the next
            // retry.
            settle(source, escrow, escrow.stacks(), transaction);
            transaction.commit();
        }
    }

    /** A machine is removed: park its non-returning escrows as orphans, settled by their acknowledgement. */
    public void removed(@NotNull MachineInstanceImpl source) {
        for (Escrow escrow : escrowOf(source).values()) {
            // A returning escrow has already had its acknowledgement, so only escrows still
            // awaiting one are parked.
            if (!escrow.returning()) {
                // Keyed by transfer id, because the removed source can no longer be looked up by
                // route.
                orphaned.put(escrow.id(), escrow);
            }
        }
    }

    private void dispatch(MachineHost host, Escrow escrow) {
        TransferId id = escrow.id();
        Route route = escrow.route();
        List<ResourceStack> stacks = escrow.stacks();
        // The idempotent receive runs on the target's side.
        host.post(route.target(), () -> receive(host, id, route, stacks));
    }

    private void acknowledge(MachineHost host, TransferId id, Route route, List<Long> accepted,
                             List<ResourceStack> stacks, boolean targetMissing) {
        // Source gone: only the first ack for an orphan drops the unaccepted rest at the source
        // position. Later acks find no orphan.
        MachineInstanceImpl source = host.machineAt(id.source());
        if (source == null || !source.isValid()) {
            Escrow orphan = orphaned.remove(id);
            if (orphan != null) {
                List<ResourceStack> remainder = remainder(orphan.stacks(), accepted);
                if (!remainder.isEmpty()) {
                    host.dropResources(id.source(), remainder);
                }
            }
            return;
        }
        Escrow escrow = escrowOf(source).get(route);
        // A different id means a newer transfer replaced this one on the route.
        if (escrow == null || !escrow.id().equals(id) || escrow.returning()) {
            return; // stale ack of a transfer already closed
        }
        try (Transaction transaction = openTransaction(source)) {
            // Unaccepted amounts go back to the source storage; any overflow becomes a
            // return-to-self.
            settle(source, escrow, remainder(stacks, accepted), transaction);
            transaction.commit();
        }
        // Every stack was refused: back off, longer when the target was missing than when it
        // was present but took nothing.
        if (accepted.stream().allMatch(a -> a == 0)) {
            source.backOff(route, targetMissing, targetMissing ? MISSING_TARGET_BACKOFF : FULL_TARGET_BACKOFF);
        } else {
            source.wake(WakeReason.OUTPUT_AVAILABLE);
        }
    }

    /**
     * Settles an escrow against the unconfirmed {@code remainder}: what the SOURCE storage the
     * resources came from takes back leaves the escrow; if everything fits, the transfer is closed
     * (escrow removed), otherwise the rest becomes a return-to-self.
     */
    private void settle(MachineInstanceImpl source, Escrow escrow, List<ResourceStack> remainder,
                        TransactionContext transaction) {
        ResourceHandler storage = source.context().storage(escrow.storage());
        List<ResourceStack> left = new ArrayList<>();
        for (ResourceStack stack : remainder) {
            // insert reports what it took. Example: 50 offered, 30 taken, so 20 stays escrowed.
            long returned = storage.insert(stack.variant(), stack.amount(), transaction);
            if (returned < stack.amount()) {
                left.add(stack.withAmount(stack.amount() - returned));
            }
        }
        // setEscrow stores an immutable copy: build the update in a temporary map.
        Map<Route, Escrow> updated = new LinkedHashMap<>(escrowOf(source));
        // This is the only place an escrow is removed; the transfer is then closed.
        if (left.isEmpty()) {
            updated.remove(escrow.route());
        } else {
            updated.put(escrow.route(), escrow.returning(left));
        }
        setEscrow(source, updated, transaction);
    }

    private void receive(MachineHost host, TransferId id, Route route, List<ResourceStack> stacks) {
        MachineInstanceImpl target = host.machineAt(route.target());
        // Absent target ⇒ the whole offer is refused without reading or recording any dedupe,
        // so a transient absence is not remembered as the target's answer.
        boolean missing = target == null || target.capability(Capabilities.RESOURCE_HANDLER, route.side()).isEmpty();
        List<Long> accepted;
        if (target == null) {
            // One zero per stack, so the source gets every stack back.
            accepted = stacks.stream().map(s -> 0L).toList();
        } else {
            DedupeEntry previous = dedupeOf(target).stream()
                    .filter(e -> e.id().equals(id)).findFirst().orElse(null);
            if (previous != null) {
                // Retransmission of an already-absorbed transfer ⇒ replay the recorded acceptance,
                // absorb nothing. This is what makes the ack idempotent.
                accepted = previous.accepted();
            } else {
                accepted = insert(target, id, route, stacks);
            }
        }
        List<Long> answer = List.copyOf(accepted);
        // The original stacks travel with the ack, which computes the remainder from them.
        host.post(id.source(), () -> acknowledge(host, id, route, answer, stacks, missing));
    }

    private List<Long> insert(MachineInstanceImpl target, TransferId id, Route route, List<ResourceStack> stacks) {
        ResourceHandler handler = target.capability(Capabilities.RESOURCE_HANDLER, route.side()).orElse(null);
        // Absorption AND its dedupe entry in the SAME transaction, so neither can exist without the other.
        try (Transaction transaction = openTransaction(target)) {
            // Entry i answers stack i; remainder depends on this order.
            List<Long> accepted = new ArrayList<>(stacks.size());
            for (ResourceStack stack : stacks) {
                accepted.add(handler == null ? 0
                        : handler.insert(stack.variant(), stack.amount(), transaction));
            }
            // Build the update in a temporary list, stored as an immutable copy.
            List<DedupeEntry> updated = new ArrayList<>(dedupeOf(target));
            updated.add(new DedupeEntry(id, accepted));
            // Entries are appended, so removeFirst drops the oldest. After 64 newer transfers an
            // id is no longer recognised here.
            while (updated.size() > DedupeEntry.CAPACITY) {
                updated.removeFirst();
            }
            setDedupe(target, List.copyOf(updated), transaction);
            transaction.commit();
            return accepted;
        }
    }

    private static List<ResourceStack> remainder(List<ResourceStack> stacks, List<Long> accepted) {
        List<ResourceStack> remainder = new ArrayList<>();
        for (int i = 0; i < stacks.size(); i++) {
            // A missing accepted entry counts as 0. Example: 40 sent, 25 accepted, leaves 15.
            long left = stacks.get(i).amount() - (i < accepted.size() ? accepted.get(i) : 0);
            if (left > 0) {
                remainder.add(stacks.get(i).withAmount(left));
            }
        }
        return remainder;
    }

    private static Transaction openTransaction(MachineInstanceImpl machine) {
        return machine.openHandoffTransaction();
    }

    private static Map<Route, Escrow> escrowOf(MachineInstanceImpl machine) {
        // Fails fast with a NullPointerException if the machine has no escrow map.
        return Objects.requireNonNull(machine.escrowForHandoff());
    }

    private static void setEscrow(MachineInstanceImpl machine, Map<Route, Escrow> escrow,
                                  TransactionContext transaction) {
        // Map.copyOf rejects null keys and values and does not keep the LinkedHashMap's order.
        machine.setEscrowForHandoff(Map.copyOf(escrow), transaction);
    }

    private static List<DedupeEntry> dedupeOf(MachineInstanceImpl machine) {
        return Objects.requireNonNull(machine.dedupeForHandoff());
    }

    private static void setDedupe(MachineInstanceImpl machine, List<DedupeEntry> dedupe,
                                  TransactionContext transaction) {
        machine.setDedupeForHandoff(dedupe, transaction);
    }

    private static long nextSequence(MachineInstanceImpl machine) {
        return machine.nextSequenceForHandoff();
    }
}
