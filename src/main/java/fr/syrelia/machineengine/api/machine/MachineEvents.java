/*
 * Declares every machine event as a constant EventType, each made by EventType.of from a key built
 * with MachineEngineKeys.key and the payload record class its listeners receive. The four
 * lifecycle events share Lifecycle and the two process events share Process, while the upgrade,
 * action and resources events each have their own payload record. The class holds only these
 * constants and nested records.
 */
package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.event.EventType;
import fr.syrelia.machineengine.api.process.ProcessView;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The machine event types and their payloads.
 */
public final class MachineEvents {

    /**
     * Create, load, unload and remove all carry the same Lifecycle payload, so a listener tells
     * them apart only by the event type it registered for.
     */
    public static final EventType<Lifecycle> MACHINE_CREATE = EventType.of(MachineEngineKeys.key("machine_create"), Lifecycle.class);

    public static final EventType<Lifecycle> MACHINE_LOAD = EventType.of(MachineEngineKeys.key("machine_load"), Lifecycle.class);

    public static final EventType<Lifecycle> MACHINE_UNLOAD = EventType.of(MachineEngineKeys.key("machine_unload"), Lifecycle.class);

    public static final EventType<Lifecycle> MACHINE_REMOVE = EventType.of(MachineEngineKeys.key("machine_remove"), Lifecycle.class);

    public static final EventType<Process> PROCESS_START = EventType.of(MachineEngineKeys.key("process_start"), Process.class);

    public static final EventType<Process> PROCESS_COMPLETE = EventType.of(MachineEngineKeys.key("process_complete"), Process.class);

    public static final EventType<Upgrade> UPGRADE_CHANGE = EventType.of(MachineEngineKeys.key("upgrade_change"), Upgrade.class);

    /**
     * Its key id is machine_action, not action, so code that matches on the key string must use
     * that form.
     */
    public static final EventType<Action> ACTION = EventType.of(MachineEngineKeys.key("machine_action"), Action.class);

    public static final EventType<Resources> RESOURCES_CHANGED = EventType.of(MachineEngineKeys.key("resources_changed"), Resources.class);

    /**
     * Private so the class is never instantiated; it serves only as a namespace for the constants
     * and payloads.
     */
    private MachineEvents() {
    }

    /** Payload for {@link #MACHINE_CREATE}, {@link #MACHINE_LOAD}, {@link #MACHINE_UNLOAD}, and {@link #MACHINE_REMOVE}. */
    public record Lifecycle(@NotNull MachineInstance machine) {
    }

    /** Payload for {@link #PROCESS_START} and {@link #PROCESS_COMPLETE}. */
    public record Process(@NotNull MachineInstance machine, @NotNull ProcessView process) {
    }

    /** Payload for {@link #UPGRADE_CHANGE}. */
    public record Upgrade(@NotNull MachineInstance machine, @NotNull UpgradeType upgrade, int previous, int current) {
    }

    /** Payload for {@link #ACTION}. */
    public record Action(@NotNull MachineInstance machine, @NotNull String action,
                         @NotNull MachineAction.Click click, @NotNull MachineAction.Outcome outcome) {
    }

    /** Payload for {@link #RESOURCES_CHANGED}. */
    public record Resources(@NotNull MachineInstance machine,
                            @NotNull Map<ResourceVariant, Long> inserted,
                            @NotNull Map<ResourceVariant, Long> extracted) {
    }
}
