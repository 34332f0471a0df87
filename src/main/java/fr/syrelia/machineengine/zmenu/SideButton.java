package fr.syrelia.machineengine.zmenu;

import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.button.DefaultButtonValue;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.loader.ButtonLoader;
import fr.maxlego08.menu.api.utils.Placeholders;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.machine.PortDefinition;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.world.RelativeSide;
import fr.syrelia.machineengine.core.machine.LoadedMachine;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A button that configures one face of a machine for one port group.
 *
 * <p>A click cycles <em>input → output → input &amp; output → none</em>, skipping
 * states the group's ports cannot take, and applies the result to every port of the
 * group at the same time.</p>
 */
final class SideButton extends Button {

    private final ZMenuMachineMenus menus;
    private final RelativeSide side;
    private final String group;

    private SideButton(ZMenuMachineMenus menus, RelativeSide side, String group) {
        this.menus = menus;
        this.side = side;
        this.group = group;
    }

    /** What a face does for a group's ports: nothing, or a mix of inputs and outputs. */
    enum State {
        /**
         * The declaration order is the click cycle, since onClick steps through values() by
         * ordinal; reordering the constants changes what a click does.
         */
        INPUT("Input"),
        OUTPUT("Output"),
        BOTH("Input & output"),
        NONE("None");

        private final String label;

        State(String label) {
            this.label = label;
        }

        boolean inputs() {
            return this == INPUT || this == BOTH;
        }

        boolean outputs() {
            return this == OUTPUT || this == BOTH;
        }
    }

    @Override
    public boolean checkPermission(@NotNull Player player, @NotNull InventoryEngine inventoryEngine, @NotNull Placeholders placeholders) {
        // Returning false hides the button, so a machine without this port group shows no face for
        // it.
        LoadedMachine machine = this.menus.machineOf(player);
        // the faces of a group that does not exist on this machine are not offered at all
        return super.checkPermission(player, inventoryEngine, placeholders)
                && machine != null && machine.instance() != null
                && hasGroup(machine.instance().type(), this.group);
    }

    public boolean isClickable() {
        return true;
    }

    @Override
    public void onClick(@NotNull Player player, @NotNull InventoryClickEvent event, @NotNull InventoryEngine inventoryEngine, int slot, @NotNull Placeholders placeholders) {
        super.onClick(player, event, inventoryEngine, slot, placeholders);
        MachineInstanceImpl machine = this.menus.ownedMachineOf(player);
        if (machine == null || !hasGroup(machine.type(), this.group)) {
            return;
        }

        // what the group's ports can do at all: an output-only port cannot receive items
        boolean canIn = false, canOut = false;
        for (PortDefinition port : ports(machine.type(), this.group)) {
            PortDirection direction = machine.context().portDirection(port.id());
            canIn |= direction.allowsInsertion();
            canOut |= direction.allowsExtraction();
        }

        // The do-while always advances at least once. NONE meets neither condition, so the loop
        // ends within one full cycle. For a group that can only receive, INPUT goes straight to
        // NONE, skipping OUTPUT and BOTH.
        State next = state(machine, this.group, this.side);
        State[] states = State.values();
        do {
            next = states[(next.ordinal() + 1) % states.length];
        } while ((next.inputs() && !canIn) || (next.outputs() && !canOut));

        // configure every port of the group on this face, so they always change together
        for (PortDefinition port : ports(machine.type(), this.group)) {
            PortDirection direction = machine.context().portDirection(port.id());
            // A port is put on this face only for a direction it supports. With BOTH, an
            // output-only port is added for output and an input-only port for input.
            boolean wanted = (direction.allowsInsertion() && next.inputs())
                    || (direction.allowsExtraction() && next.outputs());

            // A new set is built and then written back, so the set returned by portSides is never
            // modified.
            Set<RelativeSide> sides = EnumSet.noneOf(RelativeSide.class);
            sides.addAll(machine.context().portSides(port.id()));
            if (wanted) {
                sides.add(this.side);
            } else {
                sides.remove(this.side);
            }
            machine.context().setPortSides(port.id(), sides);
        }
        // Runs only when the sides really were rewritten; the early return above skips it.
        this.menus.changed(player, machine.position());
    }

    /** The ports of a group. */
    static List<PortDefinition> ports(MachineType type, String group) {
        return type.ports().stream().filter(port -> group.equals(port.group())).toList();
    }

    /** Whether a machine type has a port of a group. */
    static boolean hasGroup(MachineType type, String group) {
        return type.ports().stream().anyMatch(port -> group.equals(port.group()));
    }

    /** The face state of a group: whether any of its ports reaches this side for in- or output. */
    static State state(MachineInstanceImpl machine, String group, RelativeSide side) {
        boolean in = false, out = false;
        for (PortDefinition port : ports(machine.type(), group)) {
            if (!machine.context().portSides(port.id()).contains(side)) {
                continue;
            }
            PortDirection direction = machine.context().portDirection(port.id());
            in |= direction.allowsInsertion();
            out |= direction.allowsExtraction();
        }
        // The state is the union over every port of the group on this side, so one input port and
        // one output port together read as BOTH.
        return in && out ? State.BOTH : in ? State.INPUT : out ? State.OUTPUT : State.NONE;
    }

    /**
     * Resolves {@code side_<group>_<side>} to the label of that face and
     * {@code side_<group>_<side>_mode} to its state name. {@code null} for anything else,
     * so other placeholder users simply fall through.
     */
    @Nullable
    static String placeholder(MachineInstanceImpl machine, String key) {
        if (!key.startsWith("side_")) {
            return null;
        }
        String rest = key.substring("side_".length());
        // "_mode" is removed before the side is split off, so it is never parsed as a side name.
        boolean mode = rest.endsWith("_mode");
        if (mode) {
            rest = rest.substring(0, rest.length() - "_mode".length());
        }
        // The last underscore separates the side, so a group may contain underscores:
        // "side_item_in_top_mode" gives group "item_in" and side TOP. A result of 0 or less means
        // the group part would be empty.
        int split = rest.lastIndexOf('_');
        if (split <= 0) {
            return null;
        }
        RelativeSide side = parseSide(rest.substring(split + 1));
        if (side == null) {
            return null;
        }
        String group = rest.substring(0, split);
        // an unknown group will never have faces: the empty face is shown instead of
        // leaving a placeholder the player cannot resolve
        if (mode) {
            // Mode gives the lower-case constant name, for example "both"; the label form gives
            // "Input & output".
            return (hasGroup(machine.type(), group) ? state(machine, group, side) : State.NONE)
                    .name().toLowerCase(Locale.ROOT);
        }
        return hasGroup(machine.type(), group) ? state(machine, group, side).label : "-";
    }

    /** The side with this name in any case, or {@code null} when it is not one. */
    @Nullable
    static RelativeSide parseSide(String name) {
        try {
            // Upper-casing makes the name case-insensitive, so "Front" and "front" both parse.
            return RelativeSide.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    static final class Loader extends ButtonLoader {

        private final Plugin owner;
        private final ZMenuMachineMenus menus;

        Loader(Plugin owner, ZMenuMachineMenus menus) {
            super(owner, "machineengine_side");
            this.owner = owner;
            this.menus = menus;
        }

        @Nullable
        public Button load(@NotNull YamlConfiguration configuration, @NotNull String path, @NotNull DefaultButtonValue defaultButtonValue) {
            // A missing or unknown side or a missing group leaves this button out of the menu,
            // with a warning.
            RelativeSide side = parseSide(configuration.getString(path + "side", ""));
            String group = configuration.getString(path + "group");
            if (side == null || group == null) {
                this.owner.getLogger().warning("The machineengine_side button at " + path
                        + " needs 'side: front|back|left|right|top|bottom' and 'group: <port group>'");
                return null;
            }
            return new SideButton(this.menus, side, group);
        }
    }
}
