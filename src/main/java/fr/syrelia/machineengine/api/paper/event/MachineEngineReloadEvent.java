/*
 * Bukkit event reporting that a reload of one registry finished, whether it was accepted, and the
 * validation report that goes with it. It has no cancel flag, so listeners can only react to the
 * outcome.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.diagnostic.ValidationReport;
import fr.syrelia.machineengine.api.registry.RegistryType;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** A registry reload finished, accepted or not, with its validation report. */
public final class MachineEngineReloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final RegistryType<?> registry;
    private final boolean accepted;
    private final ValidationReport report;
    public MachineEngineReloadEvent(@NotNull RegistryType<?> registry, boolean accepted, @NotNull ValidationReport report) {
        // Async when fired off the main thread, so a reload that finishes on a worker thread can
        // still be called without Bukkit rejecting it.
        super(!Bukkit.isPrimaryThread());
        this.registry=registry;
        this.accepted=accepted;
        this.report=report;
    }
    public @NotNull RegistryType<?> getRegistry() {
        return registry;
    }
    public boolean isAccepted() {
        return accepted;
    }
    public @NotNull ValidationReport getReport() {
        return report;
    }
    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }
}
