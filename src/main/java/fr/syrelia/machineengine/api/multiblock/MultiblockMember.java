package fr.syrelia.machineengine.api.multiblock;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.capability.Capabilities;
import fr.syrelia.machineengine.api.config.BlockOptions;
import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.VersionedCodec;
import fr.syrelia.machineengine.api.machine.MachineBehavior;
import fr.syrelia.machineengine.api.machine.MachineContext;
import fr.syrelia.machineengine.api.machine.MachineDataKey;
import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.transfer.TransactionContext;
import fr.syrelia.machineengine.api.transfer.Transfers;
import fr.syrelia.machineengine.api.world.RelativeSide;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The role of a machine that is one part of a multiblock: every member machine opts into
 * it, the controller included.
 *
 * <p>Each member machine detects the structure it belongs to from its position and forms
 * it; the anchor re-checks it periodically. The roles offered:</p>
 * <ul>
 *   <li>{@link Builder#frame()} / {@link Builder#frame(AnchorTask, long)}: the anchor
 *       detects, forms and optionally runs periodic logic on the structure;</li>
 *   <li>{@link Builder#valve(List, boolean)} / {@link Builder#valve(List, List)}: the
 *       member re-exposes the structure's storages as its own handler — insertion goes
 *       to {@code insertInto}, extraction comes from {@code extractFrom}, insertion
 *       optionally exclusive — so neighbors connect to a wall like to any block;</li>
 *   <li>{@link Builder#modal(List, Map)}: insertion goes to {@code insertInto}, while
 *       extraction and outward pushing are scoped by the current port mode to the
 *       {@code pushes[mode]} storages;</li>
 *   <li>{@link Builder#port(String, ToLongFunction)} (and its
 *       {@link PortRate}-budget variant for dynamic rates): bound to a single storage;
 *       it accepts insertion while its port mode is {@code "input"}, and allows
 *       extraction and pushes to neighbors only while the mode is {@code "output"}.</li>
 * </ul>
 */
public final class MultiblockMember implements MachineBehavior {

    /** The mode a {@link Builder#port port} is in: {@code "input"} or {@code "output"}. */
    public static final MachineDataKey<String> PORT_MODE = MachineDataKey.of("port_mode",
            VersionedCodec.builder(MachineEngineKeys.key("port_mode"), Codecs.STRING).build(), "input");

    private static final long RECHECK_TICKS = 100L;

    private final List<MultiblockType> types;
    private final List<String> storages;
    private final List<String> insertInto;
    private final List<String> extractFrom;
    private final boolean exclusive;
    private final @Nullable PortRate outputRate;
    private final @Nullable AnchorTask task;
    private final long taskTicks;
    private final MachineDataKey<String> portMode;
    /** Storages per port mode — non-null on modal members. */
    private @Nullable Map<String, List<String>> pushes;

    private MultiblockMember(List<MultiblockType> types, List<String> insertInto,
            List<String> extractFrom, boolean exclusive, @Nullable PortRate outputRate,
            @Nullable AnchorTask task, long taskTicks, MachineDataKey<String> portMode) {
        this.types = List.copyOf(types);
        this.insertInto = List.copyOf(insertInto);
        this.extractFrom = List.copyOf(extractFrom);
        LinkedHashSet<String> all = new LinkedHashSet<>(insertInto);
        all.addAll(extractFrom);
        this.storages = List.copyOf(all);
        this.exclusive = exclusive;
        this.outputRate = outputRate;
        this.task = task;
        this.taskTicks = taskTicks;
        this.portMode = portMode;
    }

    /** A builder for members of the given types. */
    public static @NotNull Builder of(@NotNull List<MultiblockType> types) {
        return new Builder(List.copyOf(types));
    }

    /** Periodic logic run by the anchor of a formed structure. */
    public interface AnchorTask {

        void run(@NotNull MachineContext anchor, @NotNull MultiblockStructure structure);
    }

    /** A member role factory. */
    public static final class Builder {

        private final List<MultiblockType> types;
        private MachineDataKey<String> portMode = PORT_MODE;

        private Builder(List<MultiblockType> types) {
            this.types = types;
        }

        /**
         * Overrides the data key a {@link #port port} reads its mode from.
         *
         * @param key the mode key, a {@code String} data key with
         *            {@code "input"}/{@code "output"} values
         * @return this builder
         */
        public @NotNull Builder portMode(@NotNull MachineDataKey<String> key) {
            this.portMode = key;
            return this;
        }

        /** A pure frame: forms the structure and re-checks it, nothing more. */
        public @NotNull MachineBehavior.Factory frame() {
            return type -> new MultiblockMember(types, List.of(), List.of(), false, null, null,
                    RECHECK_TICKS, portMode);
        }

        /** A frame too: the anchor runs {@code task} every {@code periodTicks}. */
        public @NotNull MachineBehavior.Factory frame(@NotNull AnchorTask task, long periodTicks) {
            return type -> new MultiblockMember(types, List.of(), List.of(), false, null, task,
                    periodTicks, portMode);
        }

        /** A valve exposing {@code storages} for both directions. */
        public @NotNull MachineBehavior.Factory valve(@NotNull List<String> storages,
                boolean exclusive) {
            return type -> new MultiblockMember(types, storages, storages, exclusive, null, null,
                    RECHECK_TICKS, portMode);
        }

        /**
         * A valve addressing inserts to {@code insertInto} and extractions to
         * {@code extractFrom}, e.g. power flowing in while water flows out.
         */
        public @NotNull MachineBehavior.Factory valve(@NotNull List<String> insertInto,
                @NotNull List<String> extractFrom) {
            return type -> new MultiblockMember(types, insertInto, extractFrom, false, null,
                    null, RECHECK_TICKS, portMode);
        }

        /**
         * A modal member: insertion from its side goes only to {@code insertInto}, while
         * extraction and outward pushing are scoped by the current port mode to
         * {@code pushes.get(mode)} — e.g. {@code "input"} (internal use), {@code "output"}
         * (pushing products outward), {@code "passive"} (pushing nothing).
         *
         * @param insertInto the inserted storages
         * @param pushes the extraction storages per port mode
         * @return the factory
         */
        public @NotNull MachineBehavior.Factory modal(@NotNull List<String> insertInto,
                @NotNull Map<String, List<String>> pushes) {
            return type -> {
                List<String> all = new java.util.ArrayList<>();
                pushes.values().forEach(all::addAll);
                MultiblockMember behavior = new MultiblockMember(types, insertInto, all, false,
                        null, null, RECHECK_TICKS, portMode);
                behavior.pushes = Map.copyOf(pushes);
                return behavior;
            };
        }

        /** A port whose per-operation budget depends only on the structure. */
        public @NotNull MachineBehavior.Factory port(@NotNull String storage,
                @NotNull ToLongFunction<MultiblockStructure> outputRate) {
            return port(storage, (structure, options) -> outputRate.applyAsLong(structure));
        }

        /**
         * A port bound to {@code storage} on both sides: it accepts insertion while its
         * port mode is {@code "input"} (the default); while it is {@code "output"} it
         * allows extraction and pushes its content to neighbors, with a per-operation
         * budget from the block options.
         */
        public @NotNull MachineBehavior.Factory port(@NotNull String storage,
                @NotNull PortRate outputRate) {
            return type -> new MultiblockMember(types, List.of(storage), List.of(storage),
                    false, outputRate, null, RECHECK_TICKS, portMode);
        }
    }

    /** Computes a port's per-operation output budget, from the block options. */
    @FunctionalInterface
    public interface PortRate {

        long of(@NotNull MultiblockStructure structure, @NotNull BlockOptions options);
    }

    @Override
    public void onLoad(@NotNull MachineContext context) {
        if (!storages.isEmpty()) {
            context.exposeHandler(new PassThrough(context));
        }
        context.wakeIn(1);
    }

    @Override
    public void tick(@NotNull MachineContext context) {
        WorldPosition here = context.machine().position();
        MultiblockStructure structure = Multiblocks.containing(here);
        if (structure == null) {
            structure = detect(context, here);
        }
        if (structure != null && structure.anchor().equals(here)) {
            MultiblockStructure again = detect(context, here);
            if (again == null) {
                Multiblocks.unform(structure);
                structure = null;
            } else {
                structure = again;
                Multiblocks.form(again);
                again.type().sizes().of(again, context.options())
                        .forEach(context::setStorageCapacity);
                if (task != null) {
                    task.run(context, again);
                }
            }
            context.wakeIn(taskTicks);
        }
        if (pushes != null) {
            // Modal push member: drain the storages authorized by the current port mode;
            // idle (slept) when the mode extracts nothing.
            String mode = context.get(portMode);
            context.world().setBlockProperty("mode", mode);
            context.setActive(!"input".equals(mode));
            List<String> pushed = pushes.getOrDefault(mode, List.of());
            if (structure != null && !pushed.isEmpty()) {
                for (String storage : pushed) {
                    pushOut(context, structure, storage, Long.MAX_VALUE);
                }
                context.wakeIn(5);
            } else if (structure == null || !structure.anchor().equals(here)) {
                context.sleep();
            }
            return;
        }
        // A port pushes outward only when flipped to output; the rate is a budget shared
        // across every side.
        boolean output = outputRate != null && "output".equals(context.get(portMode));
        context.setActive(structure != null && (outputRate == null || output));
        if (output && structure != null) {
            push(context, structure);
            context.wakeIn(1);
        } else if (structure == null || !structure.anchor().equals(here)) {
            context.sleep();
        }
    }

    /** Detects the structure under any of the member types, forming it and waking the anchor. */
    private @Nullable MultiblockStructure detect(MachineContext context, WorldPosition here) {
        MultiblockStructure found = null;
        for (MultiblockType type : types) {
            found = Multiblocks.detect(context, here, type);
            if (found != null) {
                break;
            }
        }
        if (found == null) {
            return null;
        }
        Multiblocks.form(found);
        if (!found.anchor().equals(here)) {
            context.machines().wake(found.anchor());
        }
        return found;
    }

    /** A port's per-tick extraction: its storage into the neighbor on each side. */
    private void push(MachineContext context, MultiblockStructure structure) {
        pushOut(context, structure, storages.getFirst(),
                outputRate.of(structure, context.options()));
    }

    /**
     * Pushes up to {@code budget} of the given structure storage into the foreign
     * neighbors on every side — used by ports and by modal push-members.
     */
    private static void pushOut(MachineContext context, MultiblockStructure structure,
            String storage, long budget) {
        ResourceHandler source = context.machines().storage(structure.anchor(), storage)
                .orElse(null);
        if (source == null) {
            return;
        }
        for (RelativeSide side : RelativeSide.values()) {
            if (budget <= 0) {
                return;
            }
            ResourceHandler target = context.neighbor(side, Capabilities.RESOURCE_HANDLER)
                    .orElse(null);
            if (target == null) {
                continue;
            }
            // Never push back into the same structure (another wall).
            if (Multiblocks.containing(neighborPosition(context, side)) == structure) {
                continue;
            }
            try (Transaction transaction = context.transactions().openOuter()) {
                budget -= Transfers.move(source, target, variant -> true, budget, transaction)
                        .moved();
                transaction.commit();
            }
        }
    }

    /** The absolute position on a relative side of the machine, for the self-wall check. */
    private static WorldPosition neighborPosition(MachineContext context, RelativeSide side) {
        return context.machine().position()
                .relative(side.toAbsolute(context.machine().facing()));
    }

    @Override
    public void onRemove(@NotNull MachineContext context) {
        MultiblockStructure structure = Multiblocks.containing(context.machine().position());
        if (structure == null) {
            return;
        }
        Multiblocks.unform(structure);
        context.machines().wake(structure.anchor());
    }

    @Override
    public void onWake(@NotNull MachineContext context, @NotNull WakeReason reason) {
        // The next scheduled detect/push run handles every reason.
    }

    /**
     * Exposes the structure's storages as this machine's own handler: the storages owned
     * by the anchor are resolved at call time, so a shape change is followed instantly.
     */
    private final class PassThrough implements ResourceHandler {

        private final MachineContext context;

        private PassThrough(MachineContext context) {
            this.context = context;
        }

        private List<ResourceHandler> targets() {
            return targets(MultiblockMember.this.storages);
        }

        private List<ResourceHandler> targets(List<String> storages) {
            MultiblockStructure structure = Multiblocks.containing(context.machine().position());
            if (structure == null) {
                return List.of(); // not formed
            }
            List<ResourceHandler> targets = new java.util.ArrayList<>();
            for (String storage : storages) {
                context.machines().storage(structure.anchor(), storage).ifPresent(targets::add);
            }
            return targets;
        }

        /** Whether this port is currently in output mode. */
        private boolean output() {
            return outputRate != null && "output".equals(context.get(portMode));
        }

        @Override
        public long insert(@NotNull ResourceVariant variant, long maxAmount,
                @NotNull TransactionContext transaction) {
            if (output()) {
                return 0; // an output port accepts no insertion
            }
            List<ResourceHandler> targets = targets(insertInto);
            for (ResourceHandler target : targets) {
                if (exclusive && othersHold(targets, target)) {
                    continue;
                }
                long inserted = target.insert(variant, maxAmount, transaction);
                if (inserted > 0) {
                    return inserted;
                }
            }
            return 0;
        }

        /** Whether a resource is already present in some target other than {@code target}. */
        private boolean othersHold(List<ResourceHandler> targets, ResourceHandler target) {
            for (ResourceHandler other : targets) {
                if (other == target) {
                    continue;
                }
                if (other.views().stream().anyMatch(view -> !view.isEmpty())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public long extract(@NotNull ResourceVariant variant, long maxAmount,
                @NotNull TransactionContext transaction) {
            if (outputRate != null && !output()) {
                return 0;
            }
            // Modal: only the current mode's storages can be extracted from; other members
            // keep their declared extract storages.
            List<String> from = pushes == null ? extractFrom
                    : pushes.getOrDefault(context.get(portMode), List.of());
            long extracted = 0;
            for (ResourceHandler target : targets(from)) {
                extracted += target.extract(variant, maxAmount - extracted, transaction);
                if (extracted >= maxAmount) {
                    break;
                }
            }
            return extracted;
        }

        @Override
        public @NotNull List<StorageView> views() {
            List<StorageView> views = new java.util.ArrayList<>();
            for (ResourceHandler target : targets()) {
                views.addAll(target.views());
            }
            return views;
        }
    }
}
