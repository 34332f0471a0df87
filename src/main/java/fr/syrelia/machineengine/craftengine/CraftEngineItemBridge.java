/*
 * Bridges CraftEngine custom items into MachineEngine. Constructing it installs static id and
 * stack hooks into PaperItems. item() turns a key into a resource variant, trying a CraftEngine
 * custom item first and then a vanilla material, while contains() answers tag membership from a
 * per-tag cache filled lazily from CraftEngine's item manager. A CraftEngine reload event marks
 * items as loaded and empties that cache. It then reloads three registries on the engine scheduler
 * through the supplier given to attach(), logs error reports and notifies the block host. The
 * ready flag and tag cache are read by lookups and written by the event, so they live in a
 * volatile field and a concurrent map.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.core.definition.DefinitionCompiler;
import fr.syrelia.machineengine.core.lifecycle.CoreMachineEngine;
import fr.syrelia.machineengine.core.resource.ItemTagSource;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;
import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.bukkit.item.BukkitItemManager;
import net.momirealms.craftengine.core.util.UniqueKey;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves and reloads CraftEngine items for MachineEngine.
 *
 * <p>Items are resolved through {@link #item(Key)} and item tags through
 * {@link #contains(Key, Key)}, both keyed by the adventure {@link Key} (namespace + value).
 *
 * <p>When CraftEngine reloads, item tags, resource tags and recipes are reloaded on the engine
 * scheduler and the block host re-reads its block configurations.
 */
public final class CraftEngineItemBridge implements DefinitionCompiler.ItemResolver, ItemTagSource, Listener {

    private final Plugin plugin;
    /**
     * Maps a tag key to the item keys it holds; an entry is computed on the first contains() for
     * that tag and all entries are dropped on each reload, so a set stays as computed until the
     * next CraftEngine reload.
     */
    private final Map<Key, Set<Key>> tags = new ConcurrentHashMap<>();
    /**
     * Becomes true at construction if CraftEngine already has items, and on every reload event;
     * nothing sets it back to false.
     */
    private volatile boolean loaded;
    /**
     * The default supplier returns null, so a reload event before attach() reloads nothing and
     * skips the host notification.
     */
    private volatile Supplier<@Nullable CoreMachineEngine> engine = () -> null;

    public CraftEngineItemBridge(final @NotNull Plugin plugin) {
        this.plugin = plugin;
        // Covers a bridge created after CraftEngine has already loaded its items, when ready()
        // would otherwise wait for a reload event.
        this.loaded = !CraftEngineItems.loadedItems().isEmpty();
        // Let PaperItems resolve ids and build stacks through CraftEngine's custom items.
        PaperItems.setIdResolver(CraftEngineItemBridge::idOf);
        PaperItems.setItemFactory(CraftEngineItemBridge::stackOf);
    }

    /** Wires the bridge to the running engine. */
    public void attach(final @NotNull Supplier<@Nullable CoreMachineEngine> engine) {
        this.engine = engine;
    }

    /** The canonical reference of {@code stack}: its custom-item id, else its vanilla material. */
    public static @NotNull Key idOf(final @NotNull ItemStack stack) {
        final var custom = CraftEngineItems.getCustomItemId(stack);
        // A custom id is rebuilt as an adventure key; a plain stack falls back to its material
        // key, for example minecraft:stone.
        return custom != null
                ? Key.key(custom.namespace(), custom.value())
                : stack.getType().getKey();
    }

    /** The item stack behind the canonical {@code id} — custom first, then vanilla material. */
    public static @Nullable ItemStack stackOf(final @NotNull Key id) {
        final var custom = CraftEngineItems.byId(net.momirealms.craftengine.core.util.Key.of(
                id.namespace(), id.value()));
        if (custom != null) return custom.buildBukkitItem();
        // Materials that are air or not items yield null rather than a stack.
        final var material = Material.matchMaterial(id.asString());
        return material != null && material.isItem() && !material.isAir() ? new ItemStack(material) : null;
    }

    @Override
    public boolean ready() {
        return loaded;
    }

    @Override
    public @NotNull Result<ResourceVariant> item(final @NotNull Key id) {
        final var custom = CraftEngineItems.byId(net.momirealms.craftengine.core.util.Key.of(id.namespace(), id.value()));
        if (custom != null) {
            final var stack = custom.buildBukkitItem();
            // The custom branch hands the requested id to toResource together with the built
            // stack; the vanilla branch below passes only the stack.
            return Result.ok(PaperItems.toResource(stack, id).variant());
        }
        final var material = Material.matchMaterial(id.asString());
        if (material != null && material.isItem() && !material.isAir()) {
            return Result.ok(PaperItems.toResource(new ItemStack(material)).variant());
        }
        // An id matching neither a custom item nor a usable material yields an error result with
        // the DEFINITION_SKIPPED code instead of throwing.
        return Result.err(MachineError.of(DiagnosticCodes.DEFINITION_SKIPPED,
                "'" + id.asString() + "' is neither a CraftEngine nor a vanilla item"));
    }

    @Override
    public boolean contains(final @NotNull Key tag, final @NotNull Key item) {
        // The first query for a tag fills the cache and later queries reuse that immutable set; an
        // unknown tag or absent item gives false.
        return tags.computeIfAbsent(tag, CraftEngineItemBridge::lookup).contains(item);
    }

    private static Set<Key> lookup(final Key tag) {
        // Any RuntimeException from the item manager yields an empty set, which computeIfAbsent
        // caches like a real result until the next reload.
        try {
            return Set.copyOf(BukkitItemManager.instance()
                    .itemIdsByTag(net.momirealms.craftengine.core.util.Key.of(tag.namespace(), tag.value()))
                    .stream()
                    .map(UniqueKey::key)
                    .map(key -> Key.key(key.namespace(), key.value()))
                    .collect(Collectors.toUnmodifiableSet()));
        } catch (final RuntimeException exception) {
            return Set.of();
        }
    }

    @EventHandler
    public void onCraftEngineReload(final CraftEngineReloadEvent event) {
        loaded = true;
        // Clearing happens at once, before the scheduled work, so contains() calls after the event
        // query CraftEngine afresh.
        tags.clear();
        // Registry reloads run later as a task on the engine scheduler rather than inside the
        // event handler.
        MachineEngine.scheduler(plugin).run(() -> {
            final var running = engine.get();
            if (running == null) return;
            // Item tags, then resource tags, then recipes are reloaded in that order; an error
            // report for one type is logged and does not stop the remaining types.
            for (final var type : List.<RegistryType<? extends Keyed>>of(
                    Registries.ITEM_TAG, Registries.RESOURCE_TAG, Registries.RECIPE)) {
                final var report = running.reload(type);
                if (report.hasErrors()) {
                    Logger.warn("[craftengine]", "Reload of %type% after CraftEngine loaded:\n%report%",
                            Placeholder.of("type", type.key().asString(), "report", report.format()));
                }
            }
            // The count is the size of the recipe registry after the reloads above.
            Logger.info("[craftengine]", "Recipes and tags reloaded with CraftEngine's items (%count% recipes)",
                    Placeholder.of("count", String.valueOf(running.registries().registry(Registries.RECIPE).size())));
            // Let the block host re-read the CraftEngine block configurations.
            final var host = CraftEngineMachineHost.current();
            // With no current block host the notification is skipped.
            if (host != null) host.blockConfigsReloaded();
        });
    }
}
