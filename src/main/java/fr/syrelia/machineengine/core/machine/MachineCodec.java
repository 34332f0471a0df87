package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.data.StorageCodec;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.machine.MachineDataKey;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.machine.SchedulerState;
import fr.syrelia.machineengine.api.process.ProcessBinding;
import fr.syrelia.machineengine.api.process.ProcessStatus;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;
import fr.syrelia.machineengine.api.world.BlockPosition;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.RelativeSide;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.handoff.DedupeEntry;
import fr.syrelia.machineengine.core.machine.handoff.Escrow;
import fr.syrelia.machineengine.core.machine.handoff.Route;
import fr.syrelia.machineengine.core.machine.handoff.TransferId;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.key.Key;

/**
 * The on-disk form of one machine block entity.
 * <p>
 * Slot data is stored by slot index; slots beyond what the current type declares are kept and
 * written back out. Every resource goes through the stack codec from the services' resource codecs.
 * <p>
 * <b>Decoding never discards data.</b> Content that no longer resolves (an unknown storage, data key,
 * upgrade, port or an unreadable process or escrow entry) is kept verbatim and written back out on the
 * next save. The format version is recorded with every machine.
 */
final class MachineCodec {

    /**
     * The current format. Records with a newer format load as placeholders.
     */
    static final int FORMAT = 1;

    static final String FORMAT_FIELD = "format";
    static final String TYPE = "type";
    static final String FACING = "facing";
    static final String SAVED_AT = "savedAt";
    static final String SINCE_TICK = "sinceTick";
    static final String SCHEDULER = "scheduler";
    static final String STORAGES = "storages";
    static final String DATA = "data";
    static final String PROCESS = "process";
    static final String UPGRADES = "upgrades";
    static final String ESCROW = "escrow";
    static final String SEQUENCE = "sequence";
    static final String RANDOM = "random";
    static final String DEDUPE = "dedupe";
    static final String SIDES = "sides";
    static final String CAPACITIES = "capacities";

    private MachineCodec() {
    }

    /**
     * Serialises a machine.
     * <p>
     * {@code gameTime} is the current game time. The file records when it was written, how long it had
     * been since the machine last ticked and when the scheduler was due to wake, relative to that time.
     */
    static DataMap encode(MachineInstanceImpl machine, long gameTime) {
        // One stack codec is fetched once and shared by slots, the process and escrow, so every
        // resource in a record uses the same encoding.
        StorageCodec<ResourceStack> stacks = machine.services.resourceCodecs().stack();
        // The scheduler's wake time is saved relative to gameTime. For example, wakeAt 1200 at
        // gameTime 1000 gives wakeIn 200. A negative wakeAt is saved as -1, and an overdue wake is
        // clamped to 0.
        DataMap.Builder out = DataMap.builder()
                .put(FORMAT_FIELD, (long) FORMAT)
                .put(TYPE, machine.type.key().asString())
                .put(FACING, machine.facing().name().toLowerCase(Locale.ROOT))
                .put(SAVED_AT, gameTime)
                .put(SINCE_TICK, Math.max(0L, gameTime - machine.lastTick))
                .put("active", machine.active)
                .put(SCHEDULER, DataMap.builder()
                        .put("state", machine.state.name())
                        .put("wakeIn", machine.wakeAt < 0L ? -1L : Math.max(0L, machine.wakeAt - gameTime))
                        .build());

        DataMap.Builder storages = DataMap.builder();
        // For a storage the type still declares, any stored overflow list is appended after the
        // declared slots, so slot indexes stay where they were.
        machine.storages.forEach((id, storage) -> {
            List<DataValue> slots = new ArrayList<>();
            for (MachineSlot slot : storage.slots()) {
                slots.add(encodeSlot(slot, stacks));
            }
            // Slots a newer version added live beyond this one's declared count; what a developer left
            // in them must survive a round trip through an older install.
            DataValue extra = machine.unknownStorages.get(id);
            if (extra instanceof DataValue.DataList l) {
                slots.addAll(l.values());
            }
            storages.put(id, DataValue.list(slots));
        });
        // Storages the type no longer declares are written back raw. Known ids are skipped here
        // because their overflow was already appended above.
        machine.unknownStorages.forEach((id, raw) -> {
            if (!machine.storages.containsKey(id)) storages.put(id, raw);
        });
        out.put(STORAGES, storages.build());

        DataMap.Builder data = DataMap.builder();
        machine.data.forEach((key, value) -> data.put(key.id(), encodeData(key, value)));
        machine.unknownData.forEach(data::put);
        out.put(DATA, data.build());

        // A live process wins over a kept unreadable one. The raw process is written only while
        // nothing has been loaded or started.
        ProcessState process = machine.process.get();
        if (process != null) {
            out.put(PROCESS, encodeProcess(process, stacks));
        } else if (machine.unknownProcess != null) {
            // The saved process could not be restored; writing it back unchanged keeps it for a
            // version that can.
            out.put(PROCESS, machine.unknownProcess);
        }

        List<DataValue> upgrades = new ArrayList<>();
        machine.upgrades.forEach((upgrade, count) ->
                upgrades.add(DataMap.builder()
                        .put(TYPE, upgrade.key().asString())
                        .put("count", count.intValue())
                        .build()));
        upgrades.addAll(machine.unknownUpgrades);
        out.put(UPGRADES, DataValue.list(upgrades));

        List<DataValue> escrow = new ArrayList<>();
        // The escrow holder must have a loaded map by save time; a null here throws rather than
        // writing a record without escrow.
        for (Escrow held : Objects.requireNonNull(machine.escrow.get()).values()) {
            escrow.add(encodeEscrow(held, stacks));
        }
        escrow.addAll(machine.unknownEscrow);
        out.put(ESCROW, DataValue.list(escrow));

        out.put(SEQUENCE, machine.sequence);
        // The random state is saved so rolls continue the same sequence after a reload.
        out.put(RANDOM, machine.random.state());

        List<DataValue> dedupe = new ArrayList<>();
        for (DedupeEntry entry : Objects.requireNonNull(machine.dedupe.get())) {
            dedupe.add(DataMap.builder()
                    .put("transfer", encodeTransfer(entry.id()))
                    .put("accepted", Codecs.list(Codecs.LONG).encode(entry.accepted()))
                    .build());
        }
        out.put(DEDUPE, DataValue.list(dedupe));

        // The capacities map is omitted entirely when there is nothing to write, and decode treats
        // its absence as no overrides.
        if (!machine.capacities.isEmpty() || !machine.unknownCapacities.isEmpty()) {
            DataMap.Builder capacities = DataMap.builder();
            machine.unknownCapacities.forEach(capacities::put);
            machine.capacities.forEach(capacities::put);
            out.put(CAPACITIES, capacities.build());
        }

        // The side configuration is saved too, including ports this version does not declare.
        Map<String, Set<RelativeSide>> configured = machine.configuredSides();
        // Like capacities, sides are only written when at least one port, known or unknown, has a
        // configuration.
        if (!configured.isEmpty() || !machine.unknownSides.isEmpty()) {
            DataMap.Builder sides = DataMap.builder();
            machine.unknownSides.forEach(sides::put);
            configured.forEach((port, set) ->
                    sides.put(port, DataValue.list(set.stream()
                            .map(side -> DataValue.of(side.name().toLowerCase(Locale.ROOT)))
                            .toList())));
            out.put(SIDES, sides.build());
        }

        return out.build();
    }

    /**
     * An empty slot is written as an empty map, which loadSlot skips, so the slot keeps its
     * freshly built empty state.
     */
    private static DataValue encodeSlot(MachineSlot slot, StorageCodec<ResourceStack> stacks) {
        // A slot still waiting to be read serialises back out exactly as it arrived. Normalising it
        // to "empty" would tell the next load that the slot held nothing, silently deleting a stack
        // that only the registry it was filled in needed to make sense of.
        if (slot.lockedData() != null) return DataMap.builder().put("locked", slot.lockedData()).build();
        StorageView view = slot.view();
        if (view.isEmpty()) return DataMap.EMPTY;
        return DataMap.builder()
                .put("stack", stacks.encode(view.variant().stack(view.amount())))
                .build();
    }

    /**
     * The cast holds because each value in machine.data was put there under its own key, by
     * decodeData or the machine itself.
     */
    @SuppressWarnings("unchecked")
    private static <T> DataValue encodeData(MachineDataKey<T> key, Object value) {
        return key.codec().encode((T) value);
    }

    private static DataMap encodeProcess(ProcessState process, StorageCodec<ResourceStack> stacks) {
        StorageCodec<List<ResourceStack>> list = Codecs.list(stacks);
        DataMap.Builder binding = DataMap.builder()
                .put("inputs", Codecs.list(Codecs.STRING).encode(process.binding().inputs()))
                .put("output", process.binding().output());
        // Empty cost and extra output lists are left out; decodeBinding reads a missing field as
        // an empty list.
        if (!process.binding().costs().isEmpty()) {
            binding.put("costs", Codecs.list(Codecs.STRING).encode(process.binding().costs()));
        }
        if (!process.binding().extraOutputs().isEmpty()) {
            binding.put("extraOutputs", Codecs.list(Codecs.STRING).encode(process.binding().extraOutputs()));
        }
        // This "costs" holds the per-tick cost stacks. The binding's "costs" holds storage names,
        // and the two are kept apart by nesting.
        return DataMap.builder()
                .put("recipe", process.recipe().asString())
                .put("status", process.status().name())
                .put("progress", process.progress())
                .put("duration", process.duration())
                .put("inFlight", list.encode(process.inFlight()))
                .put("outputs", list.encode(process.outputs()))
                .put("costs", list.encode(process.costPerTick()))
                .put("binding", binding.build())
                .build();
    }

    private static DataMap encodeEscrow(Escrow escrow, StorageCodec<ResourceStack> stacks) {
        return DataMap.builder()
                .put("transfer", encodeTransfer(escrow.id()))
                .put("target", encodePosition(escrow.route().target()))
                .put("side", escrow.route().side().name().toLowerCase(Locale.ROOT))
                .put("storage", escrow.storage())
                .put("stacks", Codecs.list(stacks).encode(escrow.stacks()))
                .put("returning", escrow.returning())
                .build();
    }

    private static DataMap encodeTransfer(TransferId id) {
        // A transfer id is the source position map with a "sequence" field added at the same
        // level, matching decodeTransfer.
        return encodePosition(id.source()).with("sequence", DataValue.of(id.sequence()));
    }

    static DataMap encodePosition(WorldPosition position) {
        return DataMap.builder()
                .put("world", position.world().asString())
                .put("x", position.position().x())
                .put("y", position.position().y())
                .put("z", position.position().z())
                .build();
    }

    // ---- decode ------------------------------------------------------------

    /**
     * Rebuilds a machine from disk, or a {@link PlaceholderMachine} when its type, format or type key
     * cannot be used. Either way the data is preserved.
     */
    static LoadedMachine decode(DataMap data, WorldPosition position, MachineServices services, MachineHost host) {
        // With no readable type key there is no registry entry to look up, so the placeholder gets
        // a fixed key and the whole record is kept.
        Result<Key> type = data.getString(TYPE).flatMap(Codecs::parseKey);
        if (type.isErr()) {
            return new PlaceholderMachine(position, Key.key("machineengine", "unknown"), data, type.error());
        }

        // A missing format field is also a placeholder, not a guess. Equal or older formats are
        // decoded here.
        Result<Integer> version = data.getInt(FORMAT_FIELD);
        if (version.isErr() || version.value() > FORMAT) {
            return new PlaceholderMachine(position, type.value(), data,
                    MachineError.SerializationError.at(FORMAT_FIELD, version.isErr()
                            ? version.error().message() : "data format " + version.value() + " is newer than " + FORMAT));
        }

        MachineType found = services.registries().registry(Registries.MACHINE_TYPE)
                .get(type.value()).orElse(null);
        if (found == null) {
            return new PlaceholderMachine(position, type.value(), data,
                    new MachineError.MissingResource(Registries.MACHINE_TYPE.key(), type.value()));
        }

        // A missing or unknown facing falls back to NORTH instead of failing the load.
        Direction facing = data.getString(FACING).flatMap(MachineCodec::parseDirection).orElse(Direction.NORTH);
        MachineInstanceImpl machine = new MachineInstanceImpl(services, host, found, position, facing);
        List<MachineError> problems = new ArrayList<>();
        StorageCodec<ResourceStack> stacks = services.resourceCodecs().stack();

        // Upgrades first: they refresh the machine's modifiers before anything else is loaded.
        data.getList(UPGRADES).ifOk(list -> decodeUpgrades(machine, list, services));

        // Capacities before contents; those of storages the machine does not have are kept as they are.
        data.getMap(CAPACITIES).ifOk(map -> map.entries().forEach((id, value) -> {
            if (!machine.storages.containsKey(id)) {
                machine.unknownCapacities.put(id, value);
            } else if (value instanceof DataValue.DataLong amount) {
                machine.capacities.put(id, amount.value());
            }
        }));

        data.getMap(STORAGES).ifOk(map -> decodeStorages(machine, map, stacks));
        data.getMap(DATA).ifOk(map -> decodeData(machine, map, problems));

        // The process after the storages: its binding is checked against the storages the machine has.
        data.get(PROCESS).ifPresent(raw -> decodeProcess(raw, stacks)
                .flatMap(process -> storagesExist(machine, process))
                .ifOk(machine.process::load)
                .ifErr(error -> {
                    machine.unknownProcess = raw;
                    problems.add(error);
                }));

        data.getList(ESCROW).ifOk(list -> decodeEscrow(machine, list, stacks, problems));

        // Taking the max means the counter never drops below what the new instance already holds.
        // For example, 5 in memory and 3 saved keeps 5.
        machine.sequence = Math.max(machine.sequence, data.getLong(SEQUENCE).orElse(0L));
        data.getLong(RANDOM).ifOk(machine.random::setState);

        // A missing or non-boolean flag leaves the machine inactive.
        machine.active = data.getBool("active").toOptional().orElse(false);
        data.getList(DEDUPE).ifOk(list -> decodeDedupe(machine, list));

        // Ports the machine does not declare are kept verbatim so the next save writes them back.
        data.getMap(SIDES).ifOk(map -> map.entries().forEach((port, raw) -> {
            if (!machine.hasPort(port)) {
                machine.unknownSides.put(port, raw);
                return;
            }
            if (raw instanceof DataValue.DataList list) {
                Set<RelativeSide> sides = EnumSet.noneOf(RelativeSide.class);
                for (DataValue value : list.values()) {
                    if (value instanceof DataValue.DataString side) {
                        try {
                            sides.add(RelativeSide.valueOf(side.value().toUpperCase(Locale.ROOT)));
                        } catch (IllegalArgumentException ignored) {
                            // A side name this version does not know is skipped.
                        }
                    }
                }
                machine.loadSides(port, sides);
                return;
            }
        }));

        // When no scheduler data is present, the machine starts ACTIVE with no pending wake (-1)
        // and no recorded downtime.
        Result<DataMap> scheduler = data.getMap(SCHEDULER);
        SchedulerState state = scheduler.flatMap(s -> s.getString("state"))
                .flatMap(MachineCodec::parseState)
                .orElse(SchedulerState.ACTIVE);
        long wakeIn = scheduler.flatMap(s -> s.getLong("wakeIn")).orElse(-1L);
        long unloadedFor = data.getLong(SINCE_TICK).orElse(0L);
        machine.restoreSchedule(state, wakeIn, unloadedFor);

        // The catch-up covers the game time the host reports as elapsed since the save, capped by the
        // type's limit. Without a save time there is nothing to catch up.
        if (found.catchUp().catchesUp()) {
            // A missing save time makes the subtraction negative for any non-negative game time,
            // so no catch-up is set. For example, saved at 1000 and loaded at 1600 gives 600,
            // which a maxTicks of 200 cuts to 200.
            long absentFor = host.gameTime(position.world()) - data.getLong(SAVED_AT).orElse(Long.MAX_VALUE);
            if (absentFor > 0L) {
                machine.pendingCatchUp = Math.min(absentFor, found.catchUp().maxTicks());
            }
        }

        // Only the first problem is reported, once every field has been read.
        if (!problems.isEmpty()) machine.context().error(problems.getFirst());
        return machine;
    }

    /**
     * A storage id the type lacks, or a value that is not a list, is kept raw under its id.
     */
    private static void decodeStorages(MachineInstanceImpl machine, DataMap map, StorageCodec<ResourceStack> stacks) {
        map.entries().forEach((id, raw) -> {
            MachineStorage storage = machine.storages.get(id);
            if (storage == null || !(raw instanceof DataValue.DataList slots)) {
                machine.unknownStorages.put(id, raw);
                return;
            }
            List<DataValue> overflow = new ArrayList<>();
            // If 5 slots were saved and the type declares 3, slots 0 to 2 load and 3 to 4 become
            // the overflow list. With fewer saved slots, the remaining declared slots are left
            // untouched.
            for (int i = 0; i < slots.values().size(); i++) {
                DataValue slot = slots.values().get(i);
                if (i >= storage.slots().size()) {
                    // Slots beyond this version's count are kept so the next save writes them back.
                    overflow.add(slot);
                    continue;
                }
                loadSlot(storage.slots().get(i), slot, stacks);
            }
            if (!overflow.isEmpty()) machine.unknownStorages.put(id, DataValue.list(overflow));
        });
    }

    private static void loadSlot(MachineSlot slot, DataValue data, StorageCodec<ResourceStack> stacks) {
        // A non-map or empty entry leaves the slot as constructed, which is how encodeSlot's empty
        // slot round-trips.
        if (!(data instanceof DataMap map) || map.size() == 0) return;

        // A locked slot is decoded again, in case what it needed has been registered since.
        if (map.has("locked")) {
            // The locked value is the map that failed to decode, holding "stack". It is re-locked
            // as is, not wrapped again, so nesting stays one level deep across saves.
            DataValue raw = map.get("locked").orElseThrow();
            Result<ResourceStack> retried = raw instanceof DataMap m
                    ? m.getMap("stack").flatMap(stacks::decode) : null;
            if (retried != null && retried.isOk()) {
                slot.load(retried.value().variant(), retried.value().amount());
            } else {
                // Still unreadable: the slot stays locked with the same data.
                slot.lock(raw);
            }
            return;
        }

        Result<ResourceStack> decoded = map.getMap("stack").flatMap(stacks::decode);
        if (decoded.isOk()) {
            ResourceStack stack = decoded.value();
            // An empty decoded stack loads with a null variant.
            slot.load(stack.isEmpty() ? null : stack.variant(), stack.amount());
        } else {
            // Content that no longer decodes is KEPT. Clearing the slot here is what would delete a
            // player's machine when they remove the mod that registered its contents.
            slot.lock(map);
        }
    }

    private static void decodeData(MachineInstanceImpl machine, DataMap map, List<MachineError> problems) {
        // Only ids of keys already present in machine.data are recognised. Any other id is kept
        // raw.
        Map<String, MachineDataKey<?>> known = new LinkedHashMap<>();
        machine.data.keySet().forEach(key -> known.put(key.id(), key));

        map.entries().forEach((id, raw) -> {
            MachineDataKey<?> key = known.get(id);
            if (key == null) {
                machine.unknownData.put(id, raw);
                return;
            }
            // On a decode failure, the raw value is kept for the next save and the key's current
            // value is left in place.
            Result<?> value = key.codec().decode(raw);
            if (value.isOk()) {
                machine.data.put(key, value.value());
            } else {
                machine.unknownData.put(id, raw);
                problems.add(value.error());
            }
        });
    }

    private static Result<ProcessState> decodeProcess(DataValue raw, StorageCodec<ResourceStack> stacks) {
        if (!(raw instanceof DataMap map)) {
            return Result.err(MachineError.SerializationError.at(PROCESS, "expected a map"));
        }
        StorageCodec<List<ResourceStack>> list = Codecs.list(stacks);
        Result<Key> recipe = map.getString("recipe").flatMap(Codecs::parseKey);
        Result<ProcessStatus> status = map.getString("status").flatMap(s -> parseEnum(ProcessStatus.class, s));
        Result<Long> progress = map.getLong("progress");
        Result<Long> duration = map.getLong("duration");
        Result<List<ResourceStack>> inFlight = map.require("inFlight").flatMap(list::decode);
        Result<List<ResourceStack>> outputs = map.require("outputs").flatMap(list::decode);
        Result<List<ResourceStack>> costs = map.require("costs").flatMap(list::decode);
        Result<fr.syrelia.machineengine.api.process.ProcessBinding> binding =
                map.getMap("binding").flatMap(MachineCodec::decodeBinding);

        // The first failing field in this order is the error reported, and the whole process is
        // rejected.
        for (Result<?> part : List.of(recipe, status, progress, duration, inFlight, outputs, costs, binding)) {
            if (part.isErr()) return Result.err(part.error());
        }
        return Result.ok(new ProcessState(
                recipe.value(), status.value(), progress.value(), duration.value(),
                inFlight.value(), outputs.value(), costs.value(), binding.value()));
    }

    /**
     * A restored process only resumes when every storage its binding names still exists on the
     * machine. Otherwise it is kept unloaded and written back unchanged on the next save.
     */
    private static Result<ProcessState> storagesExist(MachineInstanceImpl machine, ProcessState process) {
        ProcessBinding binding = process.binding();
        // The output and every cost and extra output storage are checked too, not only inputs.
        List<String> used = new ArrayList<>(binding.inputs());
        used.add(binding.output());
        used.addAll(binding.costs());
        used.addAll(binding.extraOutputs());
        for (String storage : used) {
            if (!machine.storages.containsKey(storage)) {
                return Result.err(MachineError.SerializationError.at(PROCESS, "bound to the storage '" + storage
                        + "', which " + machine.type().key().asString() + " no longer has"));
            }
        }
        return Result.ok(process);
    }

    private static Result<fr.syrelia.machineengine.api.process.ProcessBinding> decodeBinding(DataMap map) {
        Result<List<String>> inputs = map.require("inputs").flatMap(Codecs.list(Codecs.STRING)::decode);
        Result<String> output = map.getString("output");
        if (inputs.isErr()) return Result.err(inputs.error());
        if (output.isErr()) return Result.err(output.error());
        // Costs are read either as a single string or as a list.
        List<String> costs = map.getString("costs")
                .map(List::of)
                .toOptional()
                .or(() -> map.getList("costs").flatMap(Codecs.list(Codecs.STRING)::decode).toOptional())
                .orElse(List.of());
        // Extra outputs that are missing or unreadable are read as none, without recording a
        // problem.
        List<String> extra = map.getList("extraOutputs")
                .flatMap(Codecs.list(Codecs.STRING)::decode)
                .toOptional().orElse(List.of());
        return Result.ok(new fr.syrelia.machineengine.api.process.ProcessBinding(inputs.value(), output.value(), costs, extra));
    }

    private static void decodeUpgrades(MachineInstanceImpl machine, DataValue.DataList list, MachineServices services) {
        Registry<UpgradeType> types = services.registries().registry(Registries.UPGRADE_TYPE);
        for (DataValue entry : list.values()) {
            if (!(entry instanceof DataMap map)) {
                machine.unknownUpgrades.add(entry);
                continue;
            }
            UpgradeType type = map.getString("type")
                    .flatMap(Codecs::parseKey)
                    .toOptional()
                    .flatMap(types::get)
                    .orElse(null);
            Result<Integer> count = map.getInt("count");
            // A count below 1 counts as unusable, like an unknown type, and the entry is kept raw.
            if (type == null || count.isErr() || count.value() < 1) {
                // An upgrade that cannot be used is kept as it is and written back on the next save.
                machine.unknownUpgrades.add(entry);
                continue;
            }
            // Merge rather than overwrite: two entries naming the same type add up.
            machine.upgrades.merge(type, count.value(), Integer::sum);
        }
        // Modifiers are refreshed even when every entry was kept raw, so they reflect exactly what
        // loaded.
        machine.refreshModifiers();
    }

    /**
     * An entry is kept raw, with a problem recorded, when it is not a map or any field fails.
     */
    private static void decodeEscrow(MachineInstanceImpl machine, DataValue.DataList list,
                                     StorageCodec<ResourceStack> stacks, List<MachineError> problems) {
        Map<Route, Escrow> restored = new LinkedHashMap<>();
        for (DataValue entry : list.values()) {
            Result<Escrow> decoded = entry instanceof DataMap map
                    ? decodeEscrowEntry(map, stacks)
                    : Result.<Escrow>err(MachineError.SerializationError.at(ESCROW, "expected a map"));
            if (decoded.isOk()) {
                restored.put(decoded.value().route(), decoded.value());
            } else {
                machine.unknownEscrow.add(entry);
                problems.add(decoded.error());
            }
        }
        machine.escrow.load(Map.copyOf(restored));
    }

    private static Result<Escrow> decodeEscrowEntry(DataMap map, StorageCodec<ResourceStack> stacks) {
        Result<TransferId> id = map.getMap("transfer").flatMap(MachineCodec::decodeTransfer);
        Result<WorldPosition> target = map.getMap("target").flatMap(MachineCodec::decodePosition);
        Result<Direction> side = map.getString("side").flatMap(MachineCodec::parseDirection);
        Result<String> storage = map.getString("storage");
        Result<List<ResourceStack>> contents = map.require("stacks").flatMap(Codecs.list(stacks)::decode);
        Result<Boolean> returning = map.getBool("returning");
        for (Result<?> part : List.of(id, target, side, storage, contents, returning)) {
            if (part.isErr()) return Result.err(part.error());
        }
        return Result.ok(new Escrow(id.value(),
                new Route(target.value(), side.value()),
                storage.value(), contents.value(), returning.value()));
    }

    private static void decodeDedupe(MachineInstanceImpl machine, DataValue.DataList list) {
        List<DedupeEntry> entries = new ArrayList<>();
        for (DataValue raw : list.values()) {
            // Entries that are not maps or fail to parse are left out of the loaded list, and no
            // problem is recorded.
            if (!(raw instanceof DataMap map)) continue;
            Result<TransferId> id = map.getMap("transfer").flatMap(MachineCodec::decodeTransfer);
            Result<List<Long>> accepted = map.require("accepted").flatMap(Codecs.list(Codecs.LONG)::decode);
            if (id.isOk() && accepted.isOk()) entries.add(new DedupeEntry(id.value(), accepted.value()));
        }
        machine.dedupe.load(List.copyOf(entries));
    }

    private static Result<TransferId> decodeTransfer(DataMap map) {
        // The sequence is read from the same map as the position fields, matching encodeTransfer.
        return decodePosition(map).flatMap(source ->
                map.getLong("sequence").map(sequence -> new TransferId(source, sequence)));
    }

    static Result<WorldPosition> decodePosition(DataMap map) {
        Result<Key> world = map.getString("world").flatMap(Codecs::parseKey);
        Result<Integer> x = map.getInt("x");
        Result<Integer> y = map.getInt("y");
        Result<Integer> z = map.getInt("z");
        for (Result<?> part : List.of(world, x, y, z)) {
            if (part.isErr()) return Result.err(part.error());
        }
        return Result.ok(new WorldPosition(world.value(), new BlockPosition(x.value(), y.value(), z.value())));
    }

    static Result<Direction> parseDirection(String text) {
        return parseEnum(Direction.class, text);
    }

    private static Result<SchedulerState> parseState(String text) {
        return parseEnum(SchedulerState.class, text);
    }

    private static <E extends Enum<E>> Result<E> parseEnum(Class<E> type, String text) {
        try {
            // Names are upper-cased with Locale.ROOT, so both the lower-case names encode writes
            // for facing and sides and upper-case name() values parse.
            return Result.ok(Enum.valueOf(type, text.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            // The path is empty because the field name is only known to the caller.
            return Result.err(MachineError.SerializationError.at("", "unknown " + type.getSimpleName() + " '" + text + "'"));
        }
    }
}
