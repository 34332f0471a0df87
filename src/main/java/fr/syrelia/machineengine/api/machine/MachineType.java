/*
 * Holds the immutable description shared by every instance of a machine type, assembled through
 * the nested Builder. The builder collects storages, ports, capability bindings, data keys,
 * actions and lists into mutable collections, and build() passes itself to the private
 * constructor. The constructor snapshots each collection into an unmodifiable copy, rejects a
 * missing behaviour factory, and adds the default upgrade action and list when the slot count is
 * positive. Lookups by id then go through storage, action and list, each answering with an
 * Optional.
 */
package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.upgrade.UpgradeActions;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * The blueprint shared by all instances of a machine: storages, ports, capabilities, upgrade slots,
 * data keys, actions, lists and the behaviour factory.
 */
public final class MachineType implements Keyed {

    private final Key key;
    private final List<StorageDefinition> storages;
    private final List<PortDefinition> ports;
    private final List<CapabilityBinding<?>> capabilities;
    private final List<MachineDataKey<?>> data;
    private final int upgradeSlots;
    private final Predicate<UpgradeType> acceptsUpgrade;
    private final MachineBehavior.Factory behavior;
    private final CatchUpPolicy catchUp;
    private final Map<String, MachineAction> actions;
    private final Map<String, MachineList> lists;

    private MachineType(Builder builder) {
        this.key = builder.key;
        // List.copyOf takes a snapshot, so adding to the builder after build() leaves this type
        // unchanged; it also throws NullPointerException if a null definition was added.
        this.storages = List.copyOf(builder.storages);
        this.ports = List.copyOf(builder.ports);
        this.capabilities = List.copyOf(builder.capabilities);
        this.data = List.copyOf(builder.data);
        this.upgradeSlots = builder.upgradeSlots;
        this.acceptsUpgrade = builder.acceptsUpgrade;
        // The only mandatory setting: build() fails here with NullPointerException when
        // behavior(...) was never called, since the builder field starts null.
        this.behavior = Objects.requireNonNull(builder.behavior, "behavior(...) is required");
        this.catchUp = builder.catchUp;
        // Mutable copies are needed so the defaults can be added below without touching the
        // builder's own maps.
        Map<String, MachineAction> actions = new LinkedHashMap<>(builder.actions);
        Map<String, MachineList> lists = new LinkedHashMap<>(builder.lists);
        // A machine with upgrade slots gets the upgrade action and list by default;
        // explicitly declared ones with the same id win.
        if (upgradeSlots > 0) {
            // With upgradeSlots(3, ...) and no action named upgrade, the built type exposes
            // UPGRADE under that id; a zero or negative slot count adds neither default.
            actions.putIfAbsent("upgrade", UpgradeActions.UPGRADE);
            lists.putIfAbsent("upgrades", UpgradeActions.UPGRADES);
        }
        // Map.copyOf does not keep the builder's insertion order, so iterating actions() or
        // lists() gives an unspecified order.
        this.actions = Map.copyOf(actions);
        this.lists = Map.copyOf(lists);
    }

    public static @NotNull Builder builder(@NotNull Key id) {
        return new Builder(id);
    }

    @Override
    public @NotNull Key key() {
        return key;
    }

    public @NotNull List<StorageDefinition> storages() {
        return storages;
    }

    /**
     * Linear scan over the declared storages; if two share an id, the one added first is returned.
     */
    public @NotNull Optional<StorageDefinition> storage(@NotNull String id) {
        return storages.stream().filter(storage -> storage.id().equals(id)).findFirst();
    }

    public @NotNull List<PortDefinition> ports() {
        return ports;
    }

    public @NotNull List<CapabilityBinding<?>> capabilities() {
        return capabilities;
    }

    public @NotNull List<MachineDataKey<?>> data() {
        return data;
    }

    public int upgradeSlots() {
        return upgradeSlots;
    }

    public boolean acceptsUpgrade(@NotNull UpgradeType type) {
        return acceptsUpgrade.test(type);
    }

    public @NotNull MachineBehavior.Factory behavior() {
        return behavior;
    }

    public @NotNull CatchUpPolicy catchUp() {
        return catchUp;
    }

    public @NotNull Map<String, MachineAction> actions() {
        return actions;
    }

    /**
     * An id with no declared action gives an empty Optional rather than null.
     */
    public @NotNull Optional<MachineAction> action(@NotNull String id) {
        return Optional.ofNullable(actions.get(id));
    }

    public @NotNull Map<String, MachineList> lists() {
        return lists;
    }

    public @NotNull Optional<MachineList> list(@NotNull String id) {
        return Optional.ofNullable(lists.get(id));
    }

    @Override
    public String toString() {
        return "MachineType[" + key.asString() + "]";
    }

    /** Assembles a {@link MachineType}. Only the behaviour is mandatory. */
    public static final class Builder {

        private final Key key;
        private final List<StorageDefinition> storages = new ArrayList<>();
        private final List<PortDefinition> ports = new ArrayList<>();
        private final List<CapabilityBinding<?>> capabilities = new ArrayList<>();
        private final List<MachineDataKey<?>> data = new ArrayList<>();
        private int upgradeSlots;
        /**
         * Until upgradeSlots(...) is called every upgrade type is accepted, and the slot count
         * stays zero.
         */
        private Predicate<UpgradeType> acceptsUpgrade = type -> true;
        private MachineBehavior.Factory behavior;
        private CatchUpPolicy catchUp = CatchUpPolicy.NONE;
        private final Map<String, MachineAction> actions = new LinkedHashMap<>();
        private final Map<String, MachineList> lists = new LinkedHashMap<>();

        private Builder(Key key) {
            this.key = Objects.requireNonNull(key);
        }

        public @NotNull Builder storage(@NotNull StorageDefinition definition) {
            this.storages.add(definition);
            return this;
        }

        public @NotNull Builder port(@NotNull PortDefinition definition) {
            this.ports.add(definition);
            return this;
        }

        public @NotNull Builder capability(@NotNull CapabilityBinding<?> binding) {
            this.capabilities.add(binding);
            return this;
        }

        public @NotNull Builder data(@NotNull MachineDataKey<?> key) {
            this.data.add(key);
            return this;
        }

        /**
         * The count is not range-checked here; the given predicate replaces the default one that
         * accepts everything.
         */
        public @NotNull Builder upgradeSlots(int slots, @NotNull Predicate<UpgradeType> accepts) {
            this.upgradeSlots = slots;
            this.acceptsUpgrade = Objects.requireNonNull(accepts);
            return this;
        }

        public @NotNull Builder behavior(@NotNull MachineBehavior.Factory behavior) {
            this.behavior = Objects.requireNonNull(behavior);
            return this;
        }

        public @NotNull Builder catchUp(@NotNull CatchUpPolicy policy) {
            this.catchUp = Objects.requireNonNull(policy);
            return this;
        }

        /** Declares an action under {@code id}. */
        public @NotNull Builder action(@NotNull String id, @NotNull MachineAction action) {
            // Declaring the same id twice keeps the later action, since put replaces the earlier
            // entry.
            this.actions.put(checkId(id, "action"), Objects.requireNonNull(action));
            return this;
        }

        /** Declares a list under {@code id}. */
        public @NotNull Builder list(@NotNull String id, @NotNull MachineList list) {
            this.lists.put(checkId(id, "list"), Objects.requireNonNull(list));
            return this;
        }

        /** Ids may contain only a-z, 0-9 and _. */
        private static String checkId(String id, String kind) {
            // String.matches needs the whole id to match, so open_gui passes while open-gui,
            // Upgrade or an empty id throw IllegalArgumentException.
            if (!id.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException(kind + " id must match [a-z0-9_]+: " + id);
            }
            return id;
        }

        /**
         * Each call builds a new, independent type from the builder's current contents, so one
         * builder can produce several types.
         */
        public @NotNull MachineType build() {
            return new MachineType(this);
        }
    }
}
