/*
 * Static glue between the machine engine and CraftEngine. `registerBehaviors` binds each factory
 * to a key built by `MachineEngineKeys.key` and translated by `CraftEngineKeys.toCraftEngine`.
 * `isMachineBlock` and `unboundContent` then inspect CraftEngine content for those behaviors.
 * `unboundContent` collects readable messages instead of throwing, so every problem is reported at
 * once. It reads CraftEngine's currently loaded blocks and items, so its result reflects only
 * content loaded at the time of the call.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.item.ResourceItem;
import fr.syrelia.machineengine.api.item.UpgradeItem;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.craftengine.item.ResourceItemBehavior;
import fr.syrelia.machineengine.craftengine.item.ResourceLoreProcessor;
import fr.syrelia.machineengine.craftengine.item.StorageReaderBehavior;
import fr.syrelia.machineengine.craftengine.item.UpgradeItemBehavior;
import fr.syrelia.machineengine.craftengine.item.WrenchBehavior;

import java.util.ArrayList;
import java.util.List;

import net.momirealms.craftengine.bukkit.api.CraftEngineBlocks;
import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.behavior.BlockBehaviors;
import net.momirealms.craftengine.core.item.ItemDefinition;
import net.momirealms.craftengine.core.item.behavior.ItemBehaviors;
import net.momirealms.craftengine.core.item.processor.ItemProcessors;
import net.momirealms.craftengine.core.loot.function.LootFunctions;

import org.jetbrains.annotations.NotNull;

/**
 * CraftEngine registration entry points: block and item behaviors, item processors and loot
 * functions, plus a check of loaded content against the registries.
 */
public final class CraftEngineIntegration {

    /**
     * Static members only; never instantiated.
     */
    private CraftEngineIntegration() {
    }

    /** Registers every MachineEngine CraftEngine behavior, item processor and loot function. */
    public static void registerBehaviors() {
        // Blocks configured with the `machine` key carry `MachineBlockBehavior`, the type
        // `isMachineBlock` and `unboundContent` search for.
        BlockBehaviors.register(CraftEngineKeys.toCraftEngine(MachineEngineKeys.key("machine")),
                MachineBlockBehavior.FACTORY);

        // `TransportBlockBehavior` is the second block type `unboundContent` checks.
        BlockBehaviors.register(CraftEngineKeys.toCraftEngine(MachineEngineKeys.key("transport")),
                TransportBlockBehavior.FACTORY);

        // Two item keys share `ResourceItemBehavior` and differ only in the factory used.
        ItemBehaviors.register(CraftEngineKeys.toCraftEngine(MachineEngineKeys.key("energy_item")),
                ResourceItemBehavior.ENERGY_FACTORY);
        ItemBehaviors.register(CraftEngineKeys.toCraftEngine(MachineEngineKeys.key("resource_item")),
                ResourceItemBehavior.RESOURCE_FACTORY);
        ItemBehaviors.register(CraftEngineKeys.toCraftEngine(MachineEngineKeys.key("storage_reader")),
                StorageReaderBehavior.FACTORY);
        ItemBehaviors.register(CraftEngineKeys.toCraftEngine(MachineEngineKeys.key("wrench")),
                WrenchBehavior.FACTORY);
        ItemBehaviors.register(CraftEngineKeys.toCraftEngine(MachineEngineKeys.key("upgrade")),
                UpgradeItemBehavior.FACTORY);

        // The processor is registered through `ItemProcessors`, separately from the item
        // behaviors.
        ItemProcessors.register(CraftEngineKeys.toCraftEngine(MachineEngineKeys.key("resource_lore")),
                ResourceLoreProcessor.FACTORY);

        // Loot functions have their own registry; `keep_contents` is bound to
        // `KeepContentsFunction`.
        LootFunctions.register(CraftEngineKeys.toCraftEngine(MachineEngineKeys.key("keep_contents")),
                KeepContentsFunction.FACTORY);
    }

    /** Whether a block state has MachineEngine's machine behavior. */
    public static boolean isMachineBlock(@NotNull ImmutableBlockState state) {
        // A null result from `getFirst` means the state has no machine behavior.
        return state.behavior().getFirst(MachineBlockBehavior.class) != null;
    }

    /**
     * Checks the loaded machine and transport blocks and resource and upgrade items against the
     * registries, returning one line per problem.
     */
    public static @NotNull List<String> unboundContent(@NotNull RegistryAccess registries) {
        // An empty list means every checked block and item resolved.
        List<String> problems = new ArrayList<>();
        for (BlockDefinition block : CraftEngineBlocks.loadedBlocks().values()) {
            // Only each block's default state is inspected.
            var behavior = block.defaultState().behavior().getFirst(MachineBlockBehavior.class);
            // A null `resolve` result counts as unregistered; one block can add both a machine and
            // a transport message.
            if (behavior != null && behavior.resolve(registries) == null) {
                problems.add("CraftEngine block " + block.id().asString()
                        + " refers to machine type " + behavior.machineKey().asString()
                        + ", which is not registered");
            }
            var transport = block.defaultState().behavior().getFirst(TransportBlockBehavior.class);
            if (transport != null && transport.resolve(registries) == null) {
                problems.add("CraftEngine block " + block.id().asString()
                        + " refers to transport type " + transport.transportKey().asString()
                        + ", which is not registered");
            }
        }
        for (ItemDefinition item : CraftEngineItems.loadedItems().values()) {
            // For items whose behavior provides `ResourceItem`, the held resource key is looked up
            // in the resource-type registry, and an empty result is reported.
            item.behavior().let(ResourceItem.class, holder -> {
                if (registries.registry(Registries.RESOURCE_TYPE)
                        .get(holder.resource()).isEmpty()) {
                    problems.add("CraftEngine item " + item.id().asString()
                            + " holds resource type " + holder.resource().asString()
                            + ", which is not registered");
                }
            });
            // Same check for upgrade items against the upgrade-type registry; one item can add
            // both messages.
            item.behavior().let(UpgradeItem.class, upgrade -> {
                if (registries.registry(Registries.UPGRADE_TYPE)
                        .get(upgrade.upgrade()).isEmpty()) {
                    problems.add("CraftEngine item " + item.id().asString()
                            + " installs upgrade type " + upgrade.upgrade().asString()
                            + ", which is not registered");
                }
            });
        }
        // Block messages come before item messages, each group in CraftEngine's iteration order.
        return problems;
    }
}
