package fr.syrelia.machineengine.core.machine.handoff;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One acknowledged transfer as recorded on the destination, stored on the destination's own
 * instance, up to {@value #CAPACITY} most recent entries per machine.
 */
public record DedupeEntry(@NotNull TransferId id, @NotNull List<Long> accepted) {

    /**
     * Per-machine dedupe capacity: the oldest entries are dropped beyond it, capping the
     * persistence footprint per transfer-target.
     */
    public static final int CAPACITY = 64;

    /**
     * The accepted amounts are copied, so what a retransmission replays cannot change after
     * recording; List.copyOf also rejects null elements.
     */
    public DedupeEntry {
        accepted = List.copyOf(accepted);
    }
}
