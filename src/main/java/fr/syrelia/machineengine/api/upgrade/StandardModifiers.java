package fr.syrelia.machineengine.api.upgrade;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.resource.ResourceCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * The modifiers a generic machine speaks: how long a process takes and what it costs, how many processes
 * run a tick, and how much its transfers move; every one of them a plain modifier any upgrade targets like
 * any other.
 *
 * @see Modifier
 * @see ModifierType
 */
public final class StandardModifiers {

    /**
     * How long one process takes, in ticks; one at the least, with no upper limit.
     */
    public static final ModifierType PROCESS_DURATION = ModifierType.of(MachineEngineKeys.key("process_duration"),
            1L, Long.MAX_VALUE);

    /**
     * The cost of every process, whatever the resource; never negative.
     */
    public static final ModifierType PROCESS_COST = ModifierType.nonNegative(MachineEngineKeys.key("process_cost"));

    /**
     * How many process runs a machine completes each tick; between 1 and 1024.
     */
    public static final ModifierType PROCESSES_PER_TICK = ModifierType.of(MachineEngineKeys.key("processes_per_tick"),
            1L, 1024L);

    /**
     * How much a machine's transfers move; never negative.
     */
    public static final ModifierType TRANSFER_RATE = ModifierType.nonNegative(MachineEngineKeys.key("transfer_rate"));

    /**
     * One instance per category key is kept, because Modifiers matches types by identity. A fresh
     * instance on each call would match no upgrade's modifiers.
     */
    private static final Map<Key, ModifierType> COSTS = new ConcurrentHashMap<>();

    private StandardModifiers() { }

    /**
     * Returns the modifier covering the process cost of the given resource <em>category</em>, created once per
     * category key under <code>process_cost/&lt;category&gt;</code>.
     */
    public static @NotNull ModifierType processCost(@NotNull ResourceCategory category) {
        // The key keeps the category's namespace and prefixes its value, so the category key
        // ns:fluid becomes ns:process_cost/fluid.
        return COSTS.computeIfAbsent(category.key(),
                key -> ModifierType.nonNegative(Key.key(key.namespace(), "process_cost/" + key.value())));
    }

}
