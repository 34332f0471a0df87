/*
 * Forwards the engine's machine and registry lifecycle events to the Bukkit event system. install
 * registers eight POST-phase subscriptions on the given bus under the engine's own addon id. Each
 * subscription pairs an engine event type with the handler list and constructor of its Bukkit
 * counterpart. When the engine fires, the subscription builds the Bukkit event and calls it
 * through the plugin manager. Each call to install adds another full set of subscriptions.
 */
package fr.syrelia.machineengine.paper.event;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.event.EngineEvents;
import fr.syrelia.machineengine.api.event.EventBus;
import fr.syrelia.machineengine.api.event.EventPhase;
import fr.syrelia.machineengine.api.event.EventType;
import fr.syrelia.machineengine.api.machine.MachineEvents;
import fr.syrelia.machineengine.api.paper.event.MachineCreateEvent;
import fr.syrelia.machineengine.api.paper.event.MachineEngineReloadEvent;
import fr.syrelia.machineengine.api.paper.event.MachineLoadEvent;
import fr.syrelia.machineengine.api.paper.event.MachineProcessCompleteEvent;
import fr.syrelia.machineengine.api.paper.event.MachineProcessStartEvent;
import fr.syrelia.machineengine.api.paper.event.MachineRemoveEvent;
import fr.syrelia.machineengine.api.paper.event.MachineUnloadEvent;
import fr.syrelia.machineengine.api.paper.event.MachineUpgradeChangeEvent;

import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Mirrors the engine's lifecycle events on the Bukkit bus. The bridge listens on the engine's
 * {@link EventBus} at {@link EventPhase#POST POST} and re-dispatches a matching Bukkit event
 * only when someone is listening.
 */
public final class BukkitEventBridge {

    private BukkitEventBridge() {}

    /** Wires the engine bus into the Bukkit event system. */
    public static void install(@NotNull EventBus events) {
        // Each pair must use the handler list of the same Bukkit class its lambda builds;
        // otherwise the listener check would look at the wrong list.
        mirror(events, MachineEvents.MACHINE_CREATE, MachineCreateEvent.getHandlerList(),
                event -> new MachineCreateEvent(event.machine()));
        mirror(events, MachineEvents.MACHINE_LOAD, MachineLoadEvent.getHandlerList(),
                event -> new MachineLoadEvent(event.machine()));
        mirror(events, MachineEvents.MACHINE_UNLOAD, MachineUnloadEvent.getHandlerList(),
                event -> new MachineUnloadEvent(event.machine()));
        mirror(events, MachineEvents.MACHINE_REMOVE, MachineRemoveEvent.getHandlerList(),
                event -> new MachineRemoveEvent(event.machine()));
        mirror(events, MachineEvents.PROCESS_START, MachineProcessStartEvent.getHandlerList(),
                event -> new MachineProcessStartEvent(event.machine(), event.process()));
        mirror(events, MachineEvents.PROCESS_COMPLETE, MachineProcessCompleteEvent.getHandlerList(),
                event -> new MachineProcessCompleteEvent(event.machine(), event.process()));
        mirror(events, MachineEvents.UPGRADE_CHANGE, MachineUpgradeChangeEvent.getHandlerList(),
                event -> new MachineUpgradeChangeEvent(event.machine(), event.upgrade(),
                        event.previous(), event.current()));
        mirror(events, EngineEvents.REGISTRY_RELOADED, MachineEngineReloadEvent.getHandlerList(),
                event -> new MachineEngineReloadEvent(event.registry(), event.accepted(), event.report()));
    }

    /**
     * The type parameter ties the engine event type to the converter's input, so each lambda's
     * accessors are checked against that event.
     */
    private static <E> void mirror(EventBus events, EventType<E> type, HandlerList handlers,
                                   Function<E, Event> bukkit) {
        events.subscribe(AddonId.MACHINE_ENGINE, type, EventPhase.POST, event -> {
            // The listener check runs on every event, so listeners registered after install are
            // still seen. When none are registered, no Bukkit event is built.
            if (handlers.getRegisteredListeners().length > 0) {
                // callEvent runs the Bukkit listeners on the current thread. Nothing is read back
                // from the Bukkit event afterwards, so its listeners cannot change what the engine
                // does with its own event.
                Bukkit.getPluginManager().callEvent(bukkit.apply(event));
            }
        });
    }
}
