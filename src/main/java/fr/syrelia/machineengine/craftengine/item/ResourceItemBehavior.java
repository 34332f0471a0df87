/*
 * Turns item config into a resource-holding behaviour and, when enabled, lets a click on a machine
 * pull that resource into the item. The energy factory fixes the resource to Energy.KEY and never
 * fills from machines, while the resource factory reads both from config; each rejects a
 * non-positive capacity through positive(). The getters hand these limits to ResourceItem and
 * MachineTool callers. use() finds the machine and resource type, works out how much the item can
 * take, then drains the first storage that holds that type, credits the item, wakes the machine
 * and reports the amount to the player.
 */
package fr.syrelia.machineengine.craftengine.item;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.item.MachineTool;
import fr.syrelia.machineengine.api.item.ResourceItem;
import fr.syrelia.machineengine.api.machine.MachineContext;
import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.api.paper.PaperItemBehavior;
import fr.syrelia.machineengine.api.paper.PaperItemResources;
import fr.syrelia.machineengine.api.paper.ResourceNames;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.resource.Energy;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.paper.Messages;

import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.momirealms.craftengine.core.item.behavior.ItemBehaviorFactory;
import net.momirealms.craftengine.core.plugin.config.ConfigSection;
import net.momirealms.craftengine.core.plugin.config.KnownResourceException;

import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

/**
 * Stores one resource in an item. With {@code fill-from-machines}, using the item on a machine fills it from
 * the machine's storage.
 */
public final class ResourceItemBehavior extends PaperItemBehavior implements ResourceItem, MachineTool {
    /**
     * The capacity comes from max-energy, and fillFromMachines is hard-coded false, so use() on an
     * energy item always returns false.
     */
    public static final ItemBehaviorFactory<ResourceItemBehavior> ENERGY_FACTORY = (pack, path, id, section) ->
            new ResourceItemBehavior(Energy.KEY, positive(section, "max-energy"),
                    section.getLong("max-input", Long.MAX_VALUE),
                    section.getLong("max-output", Long.MAX_VALUE), false);

    /**
     * fill-from-machines defaults to false, so a plain resource item only stores and never acts on
     * machines.
     */
    public static final ItemBehaviorFactory<ResourceItemBehavior> RESOURCE_FACTORY = (pack, path, id, section) ->
            new ResourceItemBehavior(Key.key(section.getNonEmptyString("resource")),
                    positive(section, "capacity"),
                    section.getLong("max-input", Long.MAX_VALUE),
                    section.getLong("max-output", Long.MAX_VALUE),
                    section.getBoolean("fill-from-machines", false));

    private final Key resource;
    private final long capacity;
    private final long maxInput;
    private final long maxOutput;
    private final boolean fillFromMachines;

    /**
     * Negative per-use limits are clamped to 0 rather than rejected; an item with max-input -5
     * gets 0 and its use() then always stops at the room check. Capacity is not checked here,
     * since the factories already required it to be above 0.
     */
    ResourceItemBehavior(@NotNull Key resource, long capacity, long maxInput, long maxOutput, boolean fillFromMachines) {
        this.resource = resource;
        this.capacity = capacity;
        this.maxInput = Math.max(0, maxInput);
        this.maxOutput = Math.max(0, maxOutput);
        this.fillFromMachines = fillFromMachines;
    }

    @Override
    @NotNull
    public Key resource() {
        return resource;
    }

    @Override
    public long baseCapacity() {
        return capacity;
    }

    @Override
    public long maxInput() {
        return maxInput;
    }

    @Override
    public long maxOutput() {
        return maxOutput;
    }

    @Override
    public boolean actsOnMachines() {
        return fillFromMachines;
    }

    /**
     * Returns true only when some amount actually moved into the item, so false covers every no-op
     * path.
     */
    @Override
    protected boolean use(@NotNull Use use) {
        Block block = use.block();
        if (!fillFromMachines || block == null) return false;
        MachineEngine engine = MachineEngine.get();
        // The machine is looked up at the clicked block's world key and coordinates; an empty
        // result becomes null.
        MachineInstance machine = engine.machineAt(WorldPosition.of(block.getWorld().getKey(),
                block.getX(), block.getY(), block.getZ())).orElse(null);
        // A resource key missing from the registry yields no type, and the use does nothing.
        ResourceType type = engine.registries().registry(Registries.RESOURCE_TYPE).get(resource).orElse(null);
        if (machine == null || type == null) return false;

        // Take no more than the item can still hold and accepts per use.
        long room = Math.min(maxInput, PaperItemResources.capacity(use.item(), resource)
                - PaperItemResources.amount(use.item(), resource));
        if (room <= 0) return false;

        MachineContext context = machine.context();
        // Only one storage is drained per use: the loop stops at the first one that gives a
        // positive amount, in the map's iteration order.
        for (var entry : machine.inspect().storages().entrySet()) {
            if (!holds(entry.getValue(), type)) continue;
            long taken;
            // Each storage is tried in its own outer transaction that is committed at once, so a
            // storage that yields nothing just moves the loop on.
            try (var transaction = context.transactions().openOuter()) {
                taken = context.storage(entry.getKey()).extract(type.variant(), room, transaction);
                transaction.commit();
            }
            if (taken <= 0) continue;
            PaperItemResources.add(use.item(), resource, taken);
            // The machine is woken with RESOURCE_EXTRACTED only after the amount has been added to
            // the item.
            machine.wake(WakeReason.RESOURCE_EXTRACTED);
            use.player().sendActionBar(Messages.message("machineengine.item.filled",
                    "\u00a7aFilled %s of %s", Component.text(taken),
                    MiniMessage.miniMessage().deserialize(ResourceNames.of(type.variant()))));
            return true;
        }
        return false;
    }

    /**
     * A storage qualifies when any of its views is non-empty and holds exactly this type, compared
     * by identity.
     */
    private static boolean holds(List<StorageView> views, ResourceType type) {
        return views.stream().anyMatch(view -> !view.isEmpty() && view.variant().type() == type);
    }

    /**
     * Reads a required long; for a value of 0 or less it throws with the assembled config path and
     * a message such as "0 (must be > 0)".
     */
    private static long positive(ConfigSection section, String key) {
        long value = section.getNonNullValue(key, "resource.argument.type.long").getAsLong();
        if (value <= 0) throw new KnownResourceException("resource.argument.parser.long",
                section.assemblePath(key), value + " (must be > 0)");
        return value;
    }
}
