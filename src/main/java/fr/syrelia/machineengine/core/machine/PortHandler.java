/*
 * Sits between an outside caller and a machine storage, letting transfers through only when the
 * port's current direction permits them and its filter accepts the variant. With a finite rate,
 * the amount moved within one game tick is summed and capped. That running total is a snapshot
 * participant, so an aborted transaction restores it. Direction and sides are volatile and can
 * change after construction, while the usage counters are plain fields.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.machine.PortDefinition;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.SnapshotParticipant;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.TransactionContext;
import fr.syrelia.machineengine.api.world.RelativeSide;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/// A port's view of machine storage, applying its direction, filter and a per-tick rate limit.
final class PortHandler extends SnapshotParticipant<PortHandler.Usage> implements ResourceHandler {
    private final PortDefinition definition;
    private final MachineStorage storage;
    private final Supplier<ResourceTags> tags;
    private final LongSupplier gameTime;
    private final LongSupplier rate;
    private volatile PortDirection direction;
    private volatile Set<RelativeSide> sides;
    /**
     * Tick of the last recorded usage; Long.MIN_VALUE stands for none yet, so usedNow reads zero
     * until a transfer is counted.
     */
    private long usageTick = Long.MIN_VALUE;
    private long used;

    PortHandler(PortDefinition definition, MachineStorage storage, Supplier<ResourceTags> tags,
                LongSupplier gameTime, LongSupplier rate) {
        this.definition = definition;
        this.storage = storage;
        this.tags = tags;
        this.gameTime = gameTime;
        this.rate = rate;
        this.direction = definition.direction();
        this.sides = definition.sides();
    }

    Set<RelativeSide> sides() { return sides; }

    void setSides(Set<RelativeSide> sides) {
        // Stored as an immutable copy. The empty case is handled separately because EnumSet.copyOf
        // throws on an empty collection that is not already an EnumSet.
        this.sides = sides.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(sides));
    }

    PortDefinition definition() { return definition; }

    PortDirection direction() { return direction; }

    void setDirection(PortDirection direction) { this.direction = direction; }

    @Override
    public long insert(@NotNull ResourceVariant variant, long maximum, @NotNull TransactionContext transaction) {
        if (!direction.allowsInsertion()) return 0L;
        long allowed = allowed(variant, maximum);
        if (allowed == 0L) return 0L;
        // The storage receives the already capped amount, and only what it actually moves counts
        // against the rate.
        return consume(storage.insert(variant, allowed, transaction), transaction);
    }

    @Override
    public long extract(@NotNull ResourceVariant variant, long maximum, @NotNull TransactionContext transaction) {
        if (!direction.allowsExtraction()) return 0L;
        long allowed = allowed(variant, maximum);
        if (allowed == 0L) return 0L;
        return consume(storage.extract(variant, allowed, transaction), transaction);
    }

    @Override
    public @NotNull List<StorageView> views() { return storage.views(); }

    @Override
    public boolean supportsInsertion() { return direction.allowsInsertion(); }

    @Override
    public boolean supportsExtraction() { return direction.allowsExtraction(); }

    private long allowed(ResourceVariant variant, long maximum) {
        if (maximum < 0L) {
            throw new IllegalArgumentException("Amount must not be negative: " + maximum);
        }
        if (!definition.filter().test(variant, tags.get())) return 0L;
        long limit = rate.getAsLong();
        if (limit == Long.MAX_VALUE) return maximum;
        // Remaining allowance for this tick: with a rate of 100 and 70 already used, a request for
        // 50 is cut to 30, and overuse yields zero rather than a negative amount.
        return Math.min(maximum, Math.max(0L, limit - usedNow()));
    }

    private long consume(long moved, TransactionContext transaction) {
        // Unlimited ports and zero moves skip the bookkeeping, so no snapshot is taken for them.
        if (moved <= 0L || rate.getAsLong() == Long.MAX_VALUE) return moved;
        // Snapshot before changing the counters, so an abort restores the previous tick and total.
        updateSnapshots(transaction);
        used = usedNow() + moved;
        usageTick = gameTime.getAsLong();
        return moved;
    }

    private long usedNow() {
        // A total recorded on an earlier tick counts as zero, which resets the allowance each tick
        // without any timer.
        return usageTick == gameTime.getAsLong() ? used : 0L;
    }

    @Override
    protected @NotNull Usage createSnapshot() {
        return new Usage(usageTick, used);
    }

    @Override
    protected void readSnapshot(@NotNull Usage snapshot) {
        usageTick = snapshot.tick();
        used = snapshot.used();
    }

    record Usage(long tick, long used) {
    }
}
