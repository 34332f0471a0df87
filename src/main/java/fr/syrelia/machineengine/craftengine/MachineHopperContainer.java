/*
 * Presents a machine's storage slots to CraftEngine's hopper and container logic as a sided
 * container. Each call rebuilds the exposed slot list from the machine's enabled ports. Slot ids
 * therefore follow the current machine, and the container looks empty when the machine is invalid
 * or owned by another thread. Id 2i inserts into exposed slot i, and id 2i+1 shows and takes one
 * unit of it; face checks find the port by turning its relative sides into absolute ones with the
 * machine's facing. Writes run in committed outer transactions, and whatever does not fit is
 * dropped at the machine's position.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.machine.PortDefinition;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.world.RelativeSide;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;
import fr.syrelia.machineengine.core.machine.MachineSlot;
import fr.syrelia.machineengine.core.machine.MachineStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.momirealms.craftengine.bukkit.util.ItemStackUtils;
import net.momirealms.craftengine.bukkit.world.BukkitContainer;
import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.plugin.CraftEngine;
import net.momirealms.craftengine.core.util.Direction;
import net.momirealms.craftengine.core.world.WorldPosition;
import net.momirealms.craftengine.core.world.WorldlyContainer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

// Each exposed machine slot maps to two container slots: even ids insert, odd ids extract.
final class MachineHopperContainer implements BukkitContainer, WorldlyContainer {
    private static final int[] NONE = {};
    private final MachineBlockEntityController controller;
    /**
     * Platform container wrapping this object; null until the first vanilla() call, then cached.
     */
    private @Nullable Object nms;

    MachineHopperContainer(MachineBlockEntityController controller) {
        this.controller = controller;
    }

    Object vanilla() {
        // Created once on first use; later calls return the same wrapper.
        if (nms == null) nms = CraftEngine.instance().platform().createContainer(this);
        return nms;
    }

    /**
     * Pairs one storage slot with every enabled port of its storage, so all slots of one storage
     * share the same port list.
     */
    private record Exposed(MachineSlot slot, List<PortDefinition> ports) {}

    /**
     * The order here defines slot ids: storages in the order their first port appears in the type,
     * then each storage's slots in slots() order. Returns an empty list when machine() is null.
     */
    private List<Exposed> exposed() {
        MachineInstanceImpl machine = machine();
        if (machine == null) return List.of();
        List<Exposed> exposed = new ArrayList<>();
        // Group the enabled ports by the storage they expose.
        Map<String, List<PortDefinition>> byStorage = new LinkedHashMap<>();
        for (PortDefinition port : machine.type().ports()) {
            if (port.direction() != PortDirection.DISABLED)
                byStorage.computeIfAbsent(port.storage(), id -> new ArrayList<>()).add(port);
        }
        byStorage.forEach((storageId, ports) -> {
            ResourceHandler handler = machine.context().storage(storageId);
            // A handler that is not a MachineStorage adds no slots, even though it has ports.
            if (!(handler instanceof MachineStorage storage)) return;
            for (MachineSlot slot : storage.slots()) exposed.add(new Exposed(slot, ports));
        });
        return exposed;
    }

    private @Nullable MachineInstanceImpl machine() {
        MachineInstanceImpl machine = controller.instance();
        CraftEngineMachineHost host = CraftEngineMachineHost.current();
        // Only hand out the machine to the thread that owns its position.
        return machine == null || !machine.isValid() || host == null
                || !host.isOwnedByCurrentThread(machine.position()) ? null : machine;
    }

    private @Nullable Exposed at(int slot) {
        List<Exposed> exposed = exposed();
        // Two ids per exposed slot, so slot 5 gives index 2 on its take side; the slot >= 0 check
        // is needed because -1 >> 1 is still -1.
        int index = slot >> 1;
        return slot >= 0 && index < exposed.size() ? exposed.get(index) : null;
    }

    private static boolean isTake(int slot) {
        return (slot & 1) == 1;
    }

    /**
     * Returns the first port in the list that allows the requested direction and has a relative
     * side that maps onto the given face under the machine's facing. The CraftEngine direction is
     * matched to the API direction by its upper-cased name.
     */
    private @Nullable PortDefinition port(Exposed exposed, Direction face, boolean insert) {
        MachineInstanceImpl machine = machine();
        if (machine == null) return null;
        fr.syrelia.machineengine.api.world.Direction side =
                fr.syrelia.machineengine.api.world.Direction.valueOf(face.name().toUpperCase(Locale.ROOT));
        for (PortDefinition port : exposed.ports()) {
            if (insert ? !port.direction().allowsInsertion() : !port.direction().allowsExtraction()) continue;
            for (RelativeSide relative : port.sides())
                if (relative.toAbsolute(machine.facing()) == side) return port;
        }
        return null;
    }

    @Override
    public int[] getSlotsForFace(Direction face) {
        List<Exposed> exposed = exposed();
        if (exposed.isEmpty()) return NONE;
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < exposed.size(); i++) {
            if (port(exposed.get(i), face, true) != null) slots.add(i << 1);
            if (port(exposed.get(i), face, false) != null) slots.add((i << 1) | 1);
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, Item stack, Direction face) {
        Exposed exposed = at(slot);
        if (exposed == null || isTake(slot) || stack.isEmpty()) return false;
        PortDefinition port = port(exposed, face, true);
        MachineInstanceImpl machine = machine();
        if (port == null || machine == null) return false;
        ResourceStack offered = resource(stack);
        if (!port.filter().test(offered.variant(), machine.services().tags())) return false;
        // Simulated insert: the transaction is closed without a commit.
        @SuppressWarnings("resource")
        Transaction simulation = machine.services().transactions().openOuter();
        try (simulation) { return exposed.slot().insert(offered.variant(), offered.amount(), simulation) == offered.amount(); }
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, Item stack, Direction face) {
        Exposed exposed = at(slot);
        if (exposed == null || !isTake(slot) || exposed.slot().isEmpty()) return false;
        PortDefinition port = port(exposed, face, false);
        MachineInstanceImpl machine = machine();
        return port != null && machine != null && port.filter().test(exposed.slot().variant(), machine.services().tags());
    }

    @Override public int containerSize() {
        // Two ids per exposed slot.
        return exposed().size() * 2;
    }

    @Override public boolean isEmpty() {
        // A slot whose variant has no item form counts as empty here, matching what getItem shows.
        for (Exposed exposed : exposed()) if (!exposed.slot().isEmpty() && item(exposed.slot().variant(), 1) != null) return false;
        return true;
    }

    @Override public Item getItem(int slot) {
        Exposed exposed = at(slot);
        // Insert ids always read as empty; a take id shows a single unit of the slot's content,
        // whatever amount is stored.
        if (exposed == null || !isTake(slot) || exposed.slot().isEmpty()) return Item.empty();
        Item item = item(exposed.slot().variant(), 1);
        return item == null ? Item.empty() : item;
    }

    /**
     * Takes at most one unit whatever count is asked for. The one-item stack is returned only if
     * the extraction actually moved it.
     */
    @Override public Item removeItem(int slot, int count) {
        Exposed exposed = at(slot);
        if (exposed == null || !isTake(slot) || count <= 0 || exposed.slot().isEmpty()) return Item.empty();
        ResourceVariant variant = exposed.slot().variant();
        Item item = item(variant, 1);
        if (item == null) return Item.empty();
        long taken = change(exposed.slot(), variant, -1);
        return taken == 0 ? Item.empty() : item;
    }

    @Override public Item removeItemNoUpdate(int slot) {
        return removeItem(slot, 1);
    }

    /**
     * Unknown ids drop a non-empty item at the machine. Insert ids add the whole stack and drop
     * the remainder: 16 offered with 10 inserted drops 6.
     */
    @Override public void setItem(int slot, Item item) {
        Exposed exposed = at(slot);
        if (exposed == null) {
            if (!item.isEmpty()) spill(item);
            return;
        }
        if (!isTake(slot)) {
            if (item.isEmpty()) return;
            ResourceStack offered = resource(item);
            long inserted = change(exposed.slot(), offered.variant(), offered.amount());
            if (inserted < offered.amount()) spill(item.copyWithCount((int) (offered.amount() - inserted)));
            return;
        }
        // On a take id the caller writes back what it now holds in place of the one shown unit.
        // The difference between the two is applied to the slot.
        boolean shown = !exposed.slot().isEmpty() && item(exposed.slot().variant(), 1) != null;
        // An empty write means the shown unit was taken, so one unit is extracted.
        if (item.isEmpty()) {
            if (shown) change(exposed.slot(), exposed.slot().variant(), -1);
            return;
        }
        ResourceStack now = resource(item);
        // Writing 3 iron over a shown iron gives shownCount 1 and delta 2, which are inserted.
        // Writing 2 gold over shown iron first extracts the iron, then inserts 2 gold.
        long shownCount = shown && exposed.slot().variant().equals(now.variant()) ? 1 : 0;
        if (shown && shownCount == 0) change(exposed.slot(), exposed.slot().variant(), -1);
        long delta = now.amount() - shownCount;
        if (delta > 0) {
            long inserted = change(exposed.slot(), now.variant(), delta);
            if (inserted < delta) spill(item.copyWithCount((int) (delta - inserted)));
        } else if (delta < 0) {
            change(exposed.slot(), now.variant(), delta);
        }
    }

    /**
     * A positive amount inserts and a negative one extracts its absolute value, committed in its
     * own outer transaction. Returns the amount moved, or 0 when machine() is null.
     */
    private long change(MachineSlot slot, ResourceVariant variant, long amount) {
        MachineInstanceImpl machine = machine();
        if (machine == null) return 0;
        @SuppressWarnings("resource")
        Transaction transaction = machine.services().transactions().openOuter();
        try (transaction) {
            long moved = amount > 0 ? slot.insert(variant, amount, transaction) : slot.extract(variant, -amount, transaction);
            transaction.commit();
            return moved;
        }
    }

    /**
     * Uses controller.instance() directly, so validity and thread ownership are not checked.
     * Nothing is dropped when the host or instance is null.
     */
    private void spill(Item item) {
        CraftEngineMachineHost host = CraftEngineMachineHost.current();
        MachineInstanceImpl machine = controller.instance();
        if (host != null && machine != null) host.dropResources(machine.position(), List.of(resource(item)));
    }

    /**
     * Matches the single unit shown per take slot.
     */
    @Override public int maxStackSize() {
        return 1;
    }

    @Override public void setMaxStackSize(int maxStackSize) {}

    @Override public void setChanged() {}

    @Override public boolean stillValid(Player player) {
        return false;
    }

    @Override public void clearContent() {}

    /**
     * Built through getItem, so insert ids appear empty and take ids hold at most one unit.
     */
    @Override public List<Item> contents() {
        List<Item> contents = new ArrayList<>();
        for (int slot = 0; slot < containerSize(); slot++) contents.add(getItem(slot));
        return contents;
    }

    @Override public @Nullable WorldPosition position() {
        return null;
    }

    @Override public void onOpen(HumanEntity player) {}
    @Override public void onClose(HumanEntity player) {}
    @Override public List<HumanEntity> getViewers() { return List.of(); }
    @Override public @Nullable InventoryHolder getOwner() { return null; }

    /**
     * Converts through the Bukkit stack to a variant with an amount.
     */
    private static ResourceStack resource(Item item) {
        return PaperItems.toResource(ItemStackUtils.getBukkitStack(item));
    }

    /**
     * Null when the variant has no item form.
     */
    private static @Nullable Item item(ResourceVariant variant, int amount) {
        ItemStack stack = PaperItems.toItemStack(variant, amount);
        return stack == null ? null : ItemStackUtils.wrap(ItemStackUtils.unwrap(stack));
    }
}
