package fr.syrelia.machineengine.api.upgrade;

import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.item.ItemData;
import fr.syrelia.machineengine.api.item.Items;
import fr.syrelia.machineengine.api.machine.MachineAction;
import fr.syrelia.machineengine.api.machine.MachineContext;
import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.machine.MachineList;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.jetbrains.annotations.NotNull;

/**
 * The click vocabulary owned by upgrades: installing a held upgrade item (right click: one, otherwise the stack),
 * taking upgrades back out (one per click, shift click: all) and listing every upgrade the machine accepts,
 * followed by any other upgrade it has installed. An installed upgrade with no item to give back stays in the
 * machine.
 *
 * @see UpgradeType
 */
public final class UpgradeActions {

    /**
     * The action key the upgrades are clicked under.
     */
    public static final String ACTION = "upgrade";

    /**
     * The list key naming every upgrade the machine accepts, for the GUI listing widget.
     */
    public static final String LIST = "upgrades";

    private UpgradeActions() { }

    /**
     * The click on an upgrade row, as {@link MachineAction} behaviour: install the held item (right click: one),
     * or take one back out (shift click: all).
     */
    public static final MachineAction UPGRADE = UpgradeActions::run;

    /**
     * Every upgrade as a row, in {@link #rows} order, with its installed count (0 when absent).
     */
    public static final MachineList UPGRADES = context -> {
        // Rows come from the same rows(context) that run resolves clicks against, so a row's
        // position is the index a click reports.
        List<Map<String, String>> rows = new ArrayList<>();
        for (UpgradeType upgrade : rows(context)) {
            int count = installed(context.machine(), upgrade);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("id", upgrade.key().asString());
            row.put("namespace", upgrade.key().namespace());
            row.put("value", upgrade.key().value());
            row.put("count", Integer.toString(count));
            row.put("max", Integer.toString(upgrade.maxStack()));
            row.put("installed", Boolean.toString(count > 0));
            ResourceVariant item = UpgradeItems.itemOf(upgrade);
            ItemData data = item == null ? null : item.components().get(Items.DATA);
            // An empty string means no item gives this upgrade back.
            row.put("item", data == null ? "" : data.item().asString());
            rows.add(row);
        }
        return rows;
    };

    /**
     * Holding an item always means installing, whatever row was clicked. A right click installs
     * one, and any other kind installs as many as there is room for.
     */
    private static MachineAction.Outcome run(MachineContext context, MachineAction.Click click) {
        if (click.held() != null) {
            return install(context, click.held(), click.kind() == MachineAction.ClickKind.RIGHT);
        }
        if (click.kind() == MachineAction.ClickKind.INSERT) {
            return MachineAction.Outcome.nothing(); // nothing held to insert.
        }
        List<UpgradeType> rows = rows(context);
        // Indices past the end can occur when the upgrade list shrinks between display and click.
        // Such clicks do nothing.
        if (click.index() >= rows.size()) {
            return MachineAction.Outcome.nothing();
        }
        // Integer.MAX_VALUE stands for "all installed", and removeUpgrade returns the number
        // actually removed.
        return take(context.machine(), rows.get(click.index()),
                click.kind() == MachineAction.ClickKind.SHIFT ? Integer.MAX_VALUE : 1);
    }

    /**
     * Installs the held upgrade item, <code>one</code> at a time or as much of the stack as the machine has room for.
     */
    public static @NotNull MachineAction.Outcome install(@NotNull MachineContext context, @NotNull ResourceStack held,
                                                         boolean one) {
        UpgradeType upgrade = UpgradeItems.upgradeOf(held.variant(),
                context.registries().registry(Registries.UPGRADE_TYPE));
        if (upgrade == null) {
            return MachineAction.Outcome.refused(Component.text("That is not an upgrade", NamedTextColor.RED));
        }
        MachineInstance machine = context.machine();
        Result<Integer> room = machine.upgradeRoom(upgrade);
        if (room.isErr()) {
            return MachineAction.Outcome.refused(Component.text(room.error().message(), NamedTextColor.RED));
        }
        // The count is bounded by the int room, so the cast cannot overflow. A zero or negative
        // room ends at the check below.
        int count = (int) Math.min(room.value().intValue(), one ? 1L : held.amount());
        if (count <= 0) {
            return MachineAction.Outcome.nothing();
        }
        Result<InstalledUpgrade> installed = machine.installUpgrade(upgrade, count);
        if (installed.isErr()) {
            return MachineAction.Outcome.refused(Component.text(installed.error().message(), NamedTextColor.RED));
        }
        // The count reported as used is the amount taken from the held stack.
        return MachineAction.Outcome.used(count);
    }

    /**
     * Gives back up to <code>count</code> items of an installed upgrade. An upgrade with no item registered to
     * give it back stays in the machine: the action is refused rather than silently destroying it.
     */
    public static @NotNull MachineAction.Outcome take(@NotNull MachineInstance machine, @NotNull UpgradeType upgrade,
                                                      int count) {
        // This is checked before the item lookup, so the "stays in the machine" refusal only
        // appears for upgrades that are actually installed.
        if (installed(machine, upgrade) == 0) {
            return MachineAction.Outcome.nothing();
        }
        ResourceVariant item = UpgradeItems.itemOf(upgrade);
        if (item == null) {
            return MachineAction.Outcome.refused(Component.text("No item installs " + upgrade.key().asString()
                    + "; it stays in the machine", NamedTextColor.RED));
        }
        int removed = machine.removeUpgrade(upgrade, count);
        // The stack given back uses the amount actually removed, which may be less than requested.
        return removed <= 0 ? MachineAction.Outcome.nothing()
                : MachineAction.Outcome.give(new ResourceStack(item, removed));
    }

    /**
     * Every upgrade the machine accepts in registry order, then every other upgrade the machine has installed:
     * the rows' indices are these positions, resolved back identically when clicked.
     */
    static @NotNull List<UpgradeType> rows(@NotNull MachineContext context) {
        Registry<UpgradeType> registry = context.registries().registry(Registries.UPGRADE_TYPE);
        // The set keeps the first-seen order and drops installed upgrades that are already listed
        // as accepted, so each upgrade has exactly one row.
        Set<UpgradeType> rows = new LinkedHashSet<>();
        for (UpgradeType upgrade : registry.values()) {
            if (context.type().acceptsUpgrade(upgrade)) {
                rows.add(upgrade);
            }
        }
        context.machine().upgrades().forEach(installed -> rows.add(installed.type()));
        return List.copyOf(rows);
    }

    private static int installed(@NotNull MachineInstance machine, @NotNull UpgradeType upgrade) {
        // Only the first entry for a type is counted, so one installed entry per type is assumed.
        return machine.upgrades().stream().filter(u -> u.type().equals(upgrade))
                .mapToInt(InstalledUpgrade::count).findFirst().orElse(0);
    }

}
