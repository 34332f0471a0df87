package fr.syrelia.machineengine.core.machine.handoff;

import fr.syrelia.machineengine.api.world.WorldPosition;

import org.jetbrains.annotations.NotNull;

/** Identity of a transfer: the source position and a per-source sequence number. */
public record TransferId(@NotNull WorldPosition source, long sequence) {

    @Override
    public @NotNull String toString() {
        // Formats as source#sequence, so sequence 7 ends in "#7".
        return source + "#" + sequence;
    }
}
