/*
 * Creates, loads, packs, restores, unloads and removes machine instances, and hands those
 * instances the shared services they need through MachineServices. create, load, restore and
 * restoreAs each end by calling loaded() on the instance they produce. unload and remove forward
 * to unloaded() and removed(). Every entry point accepts a LoadedMachine whose instance() is null
 * and then does nothing or returns an empty or unchanged result. pack() and restore() work as a
 * pair: pack captures an encoded state without transient keys, and restore decodes that state into
 * a new instance that replaces a freshly placed one.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.event.EventBus;
import fr.syrelia.machineengine.api.machine.MachineEvents;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.recipe.RecipeLookup;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.registry.ReloadableRegistry;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.transfer.TransactionManager;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.handoff.HandoffService;
import fr.syrelia.machineengine.core.network.CoreNetworks;
import fr.syrelia.machineengine.core.resource.ResourceCodecs;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

public final class CoreMachines implements MachineServices {
    private final RegistryAccess registries;
    private final TransactionManager transactions;
    private final Supplier<ResourceTags> tags;
    private final EventBus events;
    private final ResourceCodecs codecs;
    private final RecipeLookup recipes;
    private final HandoffService handoff = new HandoffService();
    private final CoreNetworks networks;
    private final Logger logger;

    public CoreMachines(
            @NotNull RegistryAccess registries,
            @NotNull TransactionManager transactions,
            @NotNull Supplier<ResourceTags> tags,
            @NotNull EventBus events,
            @NotNull ResourceCodecs codecs,
            @NotNull Logger logger
    ) {
        this.registries = registries;
        this.transactions = transactions;
        this.tags = tags;
        this.events = events;
        this.codecs = codecs;
        // The lookup re-indexes whenever the recipe registry's generation changes. The cast throws
        // ClassCastException if that registry is not a ReloadableRegistry.
        this.recipes = new CoreRecipeLookup((ReloadableRegistry) registries.registry(Registries.RECIPE));
        this.logger = logger;
        // Networks share the same transaction manager, tag supplier and logger as the machines.
        this.networks = new CoreNetworks(transactions, tags, logger);
    }

    public @NotNull MachineInstanceImpl create(
            @NotNull MachineType type,
            @NotNull WorldPosition position,
            @NotNull Direction facing,
            @NotNull MachineHost host
    ) {
        // Only types present in the MACHINE_TYPE registry can be created; any other type fails
        // before an instance is built.
        if (!this.registries.registry(Registries.MACHINE_TYPE).containsValue(type)) {
            throw new IllegalArgumentException(type + " is not registered");
        }
        MachineInstanceImpl machine = new MachineInstanceImpl(this, host, type, position, facing);
        // The order is: mark dirty, post MACHINE_CREATE, then loaded(). load() posts no create
        // event.
        machine.markDirty();
        machine.postLifecycle(MachineEvents.MACHINE_CREATE);
        machine.loaded();
        return machine;
    }

    public @NotNull LoadedMachine load(@NotNull DataMap data, @NotNull WorldPosition position, @NotNull MachineHost host) {
        // Decoding may produce a placeholder. In that case instance() is null, loaded() is skipped
        // and the placeholder is returned as is.
        LoadedMachine loaded = MachineCodec.decode(data, position, this, host);
        MachineInstanceImpl machine = loaded.instance();
        if (machine != null) {
            machine.loaded();
        }
        return loaded;
    }

    public @NotNull Optional<Packed> pack(@NotNull LoadedMachine machine) {
        MachineInstanceImpl instance = machine.instance();
        // Packing is refused for a placeholder, for an invalid instance, for one holding escrow,
        // or when holdsContents() is false.
        if (instance == null || !instance.isValid() || instance.hasEscrow() || !instance.holdsContents()) {
            return Optional.empty();
        }
        // Encodes the machine at its own game time and drops escrow, dedupe and savedAt. restore()
        // later sets savedAt again from the host's clock.
        DataMap state = MachineCodec.encode(instance, instance.gameTime())
                .without("escrow").without("dedupe").without("savedAt");
        // The contents come from instance.removed(), the same call remove() makes, so packing also
        // performs removal on the instance.
        return Optional.of(new Packed(instance.type().key(), state, instance.removed()));
    }

    public @NotNull LoadedMachine restore(@NotNull LoadedMachine fresh, @NotNull DataMap state, @NotNull MachineHost host) {
        MachineInstanceImpl instance = fresh.instance();
        // If the fresh machine is a placeholder, or the state's type string differs from the fresh
        // instance's type key, fresh is returned untouched and nothing is discarded.
        if (instance == null || !state.getString("type").orElse("").equals(instance.type().key().asString())) {
            return fresh;
        }
        // savedAt becomes the host's current game time in the target world. facing is taken from
        // the fresh instance, so the restored machine keeps the direction it was just placed with.
        // Locale.ROOT keeps the lower-case name from depending on the default locale.
        DataMap data = state.with("savedAt", DataValue.of(host.gameTime(fresh.position().world())))
                .with("facing", DataValue.of(instance.facing().name().toLowerCase(Locale.ROOT)));
        // The fresh instance is discarded before its replacement is decoded. Callers must use the
        // returned LoadedMachine from then on.
        instance.discarded();
        LoadedMachine restored = MachineCodec.decode(data, fresh.position(), this, host);
        MachineInstanceImpl machine = restored.instance();
        if (machine != null) {
            // Unlike load(), a restored machine is marked dirty, because its state now differs
            // from anything saved at this position.
            machine.markDirty();
            machine.loaded();
        }
        return restored;
    }

    public @NotNull LoadedMachine restoreAs(@NotNull LoadedMachine fresh, @NotNull DataMap state, @NotNull MachineHost host) {
        MachineInstanceImpl instance = fresh.instance();
        if (instance == null) {
            return fresh;
        }
        // Drops any in-progress process and rewrites the type to the fresh instance's type key, so
        // the type check in restore() always passes for a live instance.
        DataMap retyped = state.without("process")
                .with("type", DataValue.of(instance.type().key().asString()));
        return restore(fresh, retyped, host);
    }

    /**
     * The portable form of a packed machine: its type key, the encoded state, and the contents
     * returned when it was removed.
     */
    public record Packed(@NotNull Key type, @NotNull DataMap state, @NotNull List<ResourceStack> contents) {
        public @NotNull Key type() {
            return type;
        }

        public @NotNull DataMap state() {
            return state;
        }

        public @NotNull List<ResourceStack> contents() {
            return contents;
        }
    }

    public void unload(@NotNull LoadedMachine machine) {
        MachineInstanceImpl instance = machine.instance();
        if (instance != null) {
            instance.unloaded();
        }
    }

    public @NotNull List<ResourceStack> remove(@NotNull LoadedMachine machine) {
        MachineInstanceImpl instance = machine.instance();
        // A placeholder yields an empty list.
        return instance == null ? List.of() : instance.removed();
    }

    @Override
    public @NotNull TransactionManager transactions() {
        return this.transactions;
    }

    @Override
    public @NotNull ResourceTags tags() {
        // Read from the supplier on each call, so callers see whatever tag set the supplier
        // currently provides.
        return this.tags.get();
    }

    @Override
    public @NotNull RegistryAccess registries() {
        return this.registries;
    }

    @Override
    public @NotNull RecipeLookup recipes() {
        return this.recipes;
    }

    @Override
    public @NotNull EventBus events() {
        return this.events;
    }

    @Override
    public @NotNull ResourceCodecs resourceCodecs() {
        return this.codecs;
    }

    @Override
    public @NotNull HandoffService handoff() {
        return this.handoff;
    }

    @Override
    public @NotNull CoreNetworks networks() {
        return this.networks;
    }

    @Override
    public @NotNull Logger logger() {
        return this.logger;
    }
}
