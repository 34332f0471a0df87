package fr.syrelia.machineengine.api.machine;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only listing a machine publishes under an id, as rows of string key/value pairs.
 */
@FunctionalInterface
public interface MachineList {

    /**
     * Gets the machine's context, so rows can be built from its current storages and data.
     */
    @NotNull List<Map<String, String>> rows(@NotNull MachineContext ctx);
}
