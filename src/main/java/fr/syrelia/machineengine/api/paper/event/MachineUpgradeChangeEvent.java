/*
 * Bukkit event fired when a machine's tier for one upgrade type changes, carrying the old tier and
 * the new one.
 */
package fr.syrelia.machineengine.api.paper.event;

import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Upgrade tier changed. */
public final class MachineUpgradeChangeEvent extends MachineEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Tiers are stored as given with no range or order check, so previous 2 and current 1
     * describes a downgrade, and equal values are accepted too.
     */
    private final UpgradeType upgrade; private final int previous, current;
    public MachineUpgradeChangeEvent(@NotNull MachineInstance machine, @NotNull UpgradeType upgrade, int previous, int current) {
        super(machine); this.upgrade=upgrade; this.previous=previous; this.current=current;
    }
    public @NotNull UpgradeType getUpgrade() { return upgrade; }
    public int getPrevious() { return previous; }
    public int getCurrent() { return current; }
    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
}
