/*
 * Builds and runs the machine engine. A static start method creates the built-in registries,
 * resolves and registers addons, validates their static content, freezes it, loads the reloadable
 * families, then switches to RUNTIME and posts REGISTRIES_FROZEN. Addons that fail registration or
 * validation are dropped together with the addons that require them, and validation repeats on the
 * remaining set until a round has no error traced to an enabled addon. Reloadable families are
 * built as fresh snapshots from addon providers and validated against the live registries with the
 * candidate put in. A snapshot is swapped in only when it is free of errors, and tag families also
 * rebuild the shared tag pool.
 */
package fr.syrelia.machineengine.core.lifecycle;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.capability.Capabilities;
import fr.syrelia.machineengine.api.definition.BuiltInBehaviors;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.diagnostic.ValidationReport;
import fr.syrelia.machineengine.api.event.EngineEvents;
import fr.syrelia.machineengine.api.event.EventBus;
import fr.syrelia.machineengine.api.event.EventPhase;
import fr.syrelia.machineengine.api.event.EventType;
import fr.syrelia.machineengine.api.item.Items;
import fr.syrelia.machineengine.api.lifecycle.LifecyclePhase;
import fr.syrelia.machineengine.api.machine.MachineEvents;
import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.player.PlayerDataStorage;
import fr.syrelia.machineengine.api.player.PlayerEvents;
import fr.syrelia.machineengine.api.registry.RegistrationException;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.registry.ReloadContext;
import fr.syrelia.machineengine.api.resource.BuiltInResources;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.convert.ResourceConverterLookup;
import fr.syrelia.machineengine.api.resource.tag.ResourceTagContribution;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.transfer.TransactionManager;
import fr.syrelia.machineengine.api.upgrade.ModifierType;
import fr.syrelia.machineengine.api.upgrade.StandardModifiers;
import fr.syrelia.machineengine.api.version.Version;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.event.CoreEventBus;
import fr.syrelia.machineengine.core.machine.CoreMachines;
import fr.syrelia.machineengine.core.player.CorePlayers;
import fr.syrelia.machineengine.core.registry.RegistrySet;
import fr.syrelia.machineengine.core.registry.SimpleRegistry;
import fr.syrelia.machineengine.core.resource.BuiltInValidators;
import fr.syrelia.machineengine.core.resource.CoreConverterLookup;
import fr.syrelia.machineengine.core.resource.ItemTagSource;
import fr.syrelia.machineengine.core.resource.ResourceCodecs;
import fr.syrelia.machineengine.core.resource.TagSnapshot;
import fr.syrelia.machineengine.core.resource.fluid.BuiltInFluidTypes;
import fr.syrelia.machineengine.core.transfer.CoreTransactionManager;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * The engine implementation.
 *
 * <p>Bootstrap runs inline, one phase at a time: resolver → registration
 * (per-addon callbacks) → static validation → freeze. Addon content
 * that fails validation disables the failing addons and their dependents, then the
 * whole pass re-runs on the kept set until stable — so disabling converges.
 */
public final class CoreMachineEngine implements MachineEngine {

    private final Logger logger;
    private final RegistrySet registries = new RegistrySet();
    /**
     * Addons whose registration callback succeeded, keyed by id in registration order. Validation
     * failures remove entries. Validator lists and snapshot builds iterate this map in that order.
     */
    private final Map<AddonId, AddonRecord> enabled = new LinkedHashMap<>();
    /**
     * Every addon id passed to start, kept sorted. disabledAddons is derived as this set minus the
     * keys of enabled.
     */
    private final Set<AddonId> submitted = new TreeSet<>();
    private final CoreEventBus events;
    private final CoreTransactionManager transactions;
    /**
     * Collects diagnostics from resolution, registration, static validation, freeze and initial
     * reload loading. The LinkedHashSet keeps first-seen order and drops equal duplicates, which
     * matters because a failing round's errors are added again before each retry.
     */
    private final Set<Diagnostic> startupDiagnostics = new LinkedHashSet<>();

    /**
     * Volatile, so threads calling phase() see the latest step written during start.
     */
    private volatile LifecyclePhase phase = LifecyclePhase.BOOTSTRAP;
    /**
     * Replaced whole by rebuildTags and never mutated in place. Being volatile, readers see either
     * the previous complete snapshot or the new one, starting from the empty one.
     */
    private volatile ResourceTags tags = ResourceTags.EMPTY;
    private ItemTagSource itemTagSource = ItemTagSource.NONE;
    /**
     * These four are assigned in freeze. start returns the engine only after freeze, so callers
     * outside this class see them set.
     */
    private ResourceConverterLookup converters;
    private ResourceCodecs resourceCodecs;
    private CoreMachines machines;
    private CorePlayers players;
    /**
     * The default returns null for every position, which machineAt turns into an empty Optional.
     */
    private volatile Function<WorldPosition, MachineInstance> machineLookup = position -> null;

    private CoreMachineEngine(Logger logger) {
        this.logger = logger;
        // The event bus and the transaction manager share the engine's logger.
        this.events = new CoreEventBus(logger);
        this.transactions = new CoreTransactionManager(logger);
    }

    /**
     * Runs bootstrap and freeze with no platform item tags and no player-storage types.
     */
    static CoreMachineEngine start(List<AddonRegistration> registrations, Version apiVersion,
                                   Logger logger) {
        // Delegates with ItemTagSource.NONE and an empty storage list, so the engine itself adds
        // no PLAYER_STORAGE entries.
        return start(registrations, apiVersion, logger, ItemTagSource.NONE, List.of());
    }

    /**
     * The main entry, carrying the platform's item tag source
     * and the player-storage types. The tags feed the
     * item-tag pool; the storage types are registered in the
     * {@link Registries#PLAYER_STORAGE} registry before addons
     * register.
     */
    static CoreMachineEngine start(List<AddonRegistration> registrations, Version apiVersion, Logger logger,
            ItemTagSource itemTags, List<PlayerDataStorage.Type> playerStorages) {
        CoreMachineEngine engine = new CoreMachineEngine(logger);
        // Set before any tag rebuild, because loadReloadables can reach rebuildTags, which reads
        // this field.
        engine.itemTagSource = itemTags;
        engine.createBuiltInRegistries();
        // Storage types are registered under MACHINE_ENGINE after the registry exists and before
        // any addon callback runs.
        playerStorages.forEach(storage -> engine.registries.staticRegistry(Registries.PLAYER_STORAGE)
                .register(AddonId.MACHINE_ENGINE, storage));
        // The order is required. validate works on the enabled set that register fills, freeze
        // locks the static content validated just before it, and loadReloadables needs the frozen
        // services and the enabled addons' providers.
        engine.register(registrations, apiVersion);
        engine.validate();
        engine.freeze();
        engine.loadReloadables();
        // RUNTIME is set before the frozen event is posted, so a listener calling phase() already
        // sees RUNTIME.
        engine.phase = LifecyclePhase.RUNTIME;
        engine.events.post(EngineEvents.REGISTRIES_FROZEN, EventPhase.POST, new EngineEvents.Frozen(engine.registries));
        // The report covers everything gathered during start. Errors do not abort start; they only
        // produce a warning listing the disabled addons.
        ValidationReport report = engine.startupReport();
        if (report.hasErrors()) {
            logger.logWarn("[core]", "MachineEngine started with errors; disabled addons: %addons%\n%report%",
                    Placeholder.of("addons", String.valueOf(engine.disabledAddons()),
                            "report", report.format()));
        }
        return engine;
    }

    private void createBuiltInRegistries() {
        phase = LifecyclePhase.REGISTRY_CREATION;
        // Each listed type is created with owner MACHINE_ENGINE. loadReloadables later walks
        // registries.types(), which its own comment describes as creation order, so this list sets
        // the order in which reloadable families first load.
        for (RegistryType<?> type : List.of(
                Registries.RESOURCE_CATEGORY, Registries.RESOURCE_TYPE, Registries.RESOURCE_COMPONENT_TYPE,
                Registries.RESOURCE_CONVERTER, Registries.STORAGE_CODEC, Registries.EVENT_TYPE,
                Registries.CAPABILITY_TYPE, Registries.MACHINE_TYPE, Registries.RECIPE_TYPE,
                Registries.MODIFIER_TYPE, Registries.UPGRADE_TYPE, Registries.NETWORK_TYPE,
                Registries.TRANSPORT_TYPE, Registries.MULTIBLOCK_TYPE, Registries.BEHAVIOR_TYPE,
                Registries.FLUID_EFFECT_TYPE, Registries.FLUID_REACTION_TYPE,
                Registries.FLUID_TEXTURE_TYPE,
                // the player layer
                Registries.PLAYER_DATA, Registries.PLAYER_SETTING, Registries.PLAYER_STORAGE,
                // the recipe family
                Registries.RECIPE,
                // the resource-tag source
                Registries.RESOURCE_TAG,
                // item tags
                Registries.ITEM_TAG
        )) {
            registries.create(AddonId.MACHINE_ENGINE, type);
        }
        // the built-in fluid types, registered before any addon
        BuiltInFluidTypes.register(registries);
        registries.staticRegistry(Registries.CAPABILITY_TYPE)
                .register(AddonId.MACHINE_ENGINE, Capabilities.RESOURCE_HANDLER);
        // the three built-in behaviors, in load order
        registries.staticRegistry(Registries.BEHAVIOR_TYPE).register(AddonId.MACHINE_ENGINE, BuiltInBehaviors.PROCESSING);
        registries.staticRegistry(Registries.BEHAVIOR_TYPE).register(AddonId.MACHINE_ENGINE, BuiltInBehaviors.STORAGE);
        registries.staticRegistry(Registries.BEHAVIOR_TYPE).register(AddonId.MACHINE_ENGINE, BuiltInBehaviors.MULTIBLOCK_MEMBER);
        // the built-in item namespace, registered with owner MACHINE_ENGINE
        registries.staticRegistry(Registries.RESOURCE_CATEGORY).register(AddonId.MACHINE_ENGINE, Items.CATEGORY);
        registries.staticRegistry(Registries.RESOURCE_COMPONENT_TYPE).register(AddonId.MACHINE_ENGINE, Items.DATA);
        registries.staticRegistry(Registries.RESOURCE_TYPE).register(AddonId.MACHINE_ENGINE, Items.ITEM);
        // the built-in energy and fluid resources
        BuiltInResources.Built resources = BuiltInResources.get();
        registries.staticRegistry(Registries.RESOURCE_CATEGORY).register(AddonId.MACHINE_ENGINE, resources.energyCategory());
        registries.staticRegistry(Registries.RESOURCE_TYPE).register(AddonId.MACHINE_ENGINE, resources.energy());
        registries.staticRegistry(Registries.RESOURCE_CATEGORY).register(AddonId.MACHINE_ENGINE, resources.fluidCategory());
        registries.staticRegistry(Registries.RESOURCE_TYPE).register(AddonId.MACHINE_ENGINE, resources.water());
        registries.staticRegistry(Registries.RESOURCE_TYPE).register(AddonId.MACHINE_ENGINE, resources.lava());
        // the standard modifiers
        for (ModifierType modifier : List.of(
                StandardModifiers.PROCESS_DURATION, StandardModifiers.PROCESS_COST, StandardModifiers.TRANSFER_RATE,
                StandardModifiers.PROCESSES_PER_TICK, StandardModifiers.processCost(resources.energyCategory()))) {
            registries.staticRegistry(Registries.MODIFIER_TYPE).register(AddonId.MACHINE_ENGINE, modifier);
        }
        // the system events register here so that addon / player listeners can bind them
        for (EventType<?> event : List.of(
                MachineEvents.MACHINE_CREATE, MachineEvents.MACHINE_LOAD, MachineEvents.MACHINE_UNLOAD,
                MachineEvents.MACHINE_REMOVE, MachineEvents.PROCESS_START, MachineEvents.PROCESS_COMPLETE,
                MachineEvents.UPGRADE_CHANGE, MachineEvents.ACTION, MachineEvents.RESOURCES_CHANGED,
                EngineEvents.REGISTRIES_FROZEN, EngineEvents.REGISTRY_RELOADED,
                PlayerEvents.SETTING_CHANGED)) {
            // Registering event types under MACHINE_ENGINE before addons register means addon
            // callbacks can bind listeners to them.
            registries.staticRegistry(Registries.EVENT_TYPE).register(AddonId.MACHINE_ENGINE, event);
        }
    }

    private void register(List<AddonRegistration> registrations, Version apiVersion) {
        phase = LifecyclePhase.DEPENDENCY_RESOLUTION;
        // Every submitted id is recorded first, including ids the resolver later drops, so
        // disabledAddons can report them.
        registrations.forEach(registration -> submitted.add(registration.addon()));
        AddonResolver.Resolution resolution = AddonResolver.resolve(registrations, apiVersion);
        startupDiagnostics.addAll(resolution.diagnostics());

        phase = LifecyclePhase.REGISTRATION;
        // disabled starts as every submitted id minus those the resolver ordered. For example,
        // submitted {a, b, c} with ordered [a, b] gives disabled {c} before any callback runs.
        Set<AddonId> disabled = new HashSet<>(submitted);
        resolution.ordered().forEach(registration -> disabled.remove(registration.addon()));
        for (AddonRegistration registration : resolution.ordered()) {
            AddonRecord record = new AddonRecord(registration);
            // The check runs against the addons disabled so far. A required addon's failure
            // reaches this record only if that addon was handled earlier in the resolved order.
            if (record.requiresAny(disabled)) {
                disabled.add(record.id());
                startupDiagnostics.add(Diagnostic.error(DiagnosticCodes.DEPENDENCY_DISABLED,
                        record.id() + " requires an addon that failed to register")
                        .source(record.id())
                        .build());
                // A skipped addon never runs its callback and never enters enabled.
                continue;
            }
            if (runCallback(record)) {
                enabled.put(record.id(), record);
            } else {
                disabled.add(record.id());
                // The failing addon's id goes into disabled so later dependents are skipped, and
                // the registry set is asked to remove content owned by that id.
                registries.removeOwnedBy(Set.of(record.id()));
            }
        }
    }

    private boolean runCallback(AddonRecord record) {
        // The context gets the record, the live registry set, the startup diagnostic sink and the
        // event bus. It is closed in finally on success and on both failure paths.
        RegistrationContextImpl context = new RegistrationContextImpl(
                record, registries, startupDiagnostics::add, events);
        try {
            record.registration.callback().accept(context);
            return true;
        } catch (RegistrationException e) {
            Diagnostic diagnostic = e.diagnostic();
            // A diagnostic without a source is attributed to this addon, so the report and later
            // filtering by source can name it.
            startupDiagnostics.add(diagnostic.source() == null
                    ? diagnostic.withSource(record.id()) : diagnostic);
            return false;
        } catch (RuntimeException e) {
            logger.logError("[core]", "Registration of %addon% failed", e,
                    Placeholder.of("addon", String.valueOf(record.id())));
            startupDiagnostics.add(Diagnostic.error(DiagnosticCodes.REGISTRATION_FAILED,
                    "Registration callback threw " + e.getClass().getSimpleName() + ": " + e.getMessage())
                    .source(record.id())
                    .build());
            return false;
        } finally {
            context.close();
        }
    }

    private void validate() {
        phase = LifecyclePhase.VALIDATION;
        // The loop ends when a round has no error sourced to a currently enabled addon. Each retry
        // removes at least one id from enabled, so with finitely many addons the loop terminates.
        while (true) {
            List<Diagnostic> round = ValidationRunner.run(registries, staticValidators(), logger);
            Set<AddonId> failed = new TreeSet<>();
            for (Diagnostic diagnostic : round) {
                // Errors with no source, or whose source is not in enabled, never trigger
                // disabling. A round containing only such errors is accepted as final, and those
                // errors are kept.
                if (diagnostic.isError() && diagnostic.source() != null
                        && enabled.containsKey(diagnostic.source())) {
                    failed.add(diagnostic.source());
                }
            }
            if (failed.isEmpty()) {
                // Only the accepted round contributes its warnings. Earlier rounds contribute
                // their errors alone.
                startupDiagnostics.addAll(round);
                return;
            }
            round.stream().filter(Diagnostic::isError).forEach(startupDiagnostics::add);
            disableWithDependents(failed);
        }
    }

    private void disableWithDependents(Set<AddonId> failed) {
        // A fixed-point loop. Each pass adds any enabled addon that requires something already in
        // disabling, repeating until a pass adds nothing, so whole chains are caught. For example,
        // if c requires b and b requires the failed a, b is added and c follows in the same pass
        // or the next one.
        Set<AddonId> disabling = new TreeSet<>(failed);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (AddonRecord record : enabled.values()) {
                if (!disabling.contains(record.id()) && record.requiresAny(disabling)) {
                    disabling.add(record.id());
                    startupDiagnostics.add(Diagnostic.error(DiagnosticCodes.DEPENDENCY_DISABLED,
                            record.id() + " requires an addon whose content was disabled")
                            .source(record.id()).build());
                    changed = true;
                }
            }
        }
        // Removal from enabled happens after the loop, so enabled.values() is not modified while
        // it is being iterated.
        disabling.forEach(enabled::remove);
        registries.removeOwnedBy(disabling);
    }

    /**
     * Built-in validators are owned by MACHINE_ENGINE and come first, followed by each enabled
     * addon's validators in enabled order. The list is rebuilt each round, so a disabled addon's
     * validators drop out.
     */
    private List<ValidationRunner.OwnedValidator> staticValidators() {
        List<ValidationRunner.OwnedValidator> validators = new ArrayList<>();
        BuiltInValidators.staticValidators().forEach(v ->
                validators.add(new ValidationRunner.OwnedValidator(AddonId.MACHINE_ENGINE, v)));
        enabled.values().forEach(record -> record.validators.forEach(v ->
                validators.add(new ValidationRunner.OwnedValidator(record.id(), v))));
        return validators;
    }

    private void freeze() {
        // Static registries are frozen before the derived services are built, so those services
        // are built over the final static content.
        registries.freezeStatic();
        converters = new CoreConverterLookup(registries.registry(Registries.RESOURCE_CONVERTER));
        resourceCodecs = new ResourceCodecs(registries);
        // Machines receive this::tags rather than the current value, so they read whichever tag
        // snapshot rebuildTags published most recently.
        machines = new CoreMachines(registries, transactions, this::tags, events, resourceCodecs, logger);
        players = new CorePlayers(registries, events, MachineEngine::config, logger);
        // Player problems are recorded as DUPLICATE_KEY warnings, not errors, so they never
        // disable an addon.
        for (String problem : players.problems()) {
            startupDiagnostics.add(Diagnostic.warning(DiagnosticCodes.DUPLICATE_KEY, problem).build());
        }
        phase = LifecyclePhase.FROZEN;
    }

    // ----- reloadables -----

    private void loadReloadables() {
        // the reloadable families load in registry creation order
        for (RegistryType<?> type : List.copyOf(registries.types())) {
            if (type.isReloadable()) {
                loadInitial(type);
            }
        }
    }

    private <T extends Keyed> void loadInitial(RegistryType<T> type) {
        // Addons excluded here are left out of this family's later attempts only. They stay
        // enabled and still take part in other families.
        Set<AddonId> excluded = new HashSet<>();
        while (true) {
            SnapshotBuild<T> build = buildSnapshot(type, excluded);
            // Validators see the live registries with only this family replaced by the candidate
            // snapshot.
            build.diagnostics.addAll(validate(type, excluded, registries.withSnapshots(Map.of(type, build.snapshot))));
            Set<AddonId> failed = new TreeSet<>();
            for (Diagnostic diagnostic : build.diagnostics) {
                AddonId source = diagnostic.source();
                // Only errors from a not-yet-excluded addon that actually provides this family
                // cause an exclusion, so each retry excludes at least one new provider. Other
                // errors are kept, and the snapshot still publishes.
                if (diagnostic.isError() && source != null
                        && !excluded.contains(source) && providesTo(source, type)) {
                    failed.add(source);
                }
            }
            if (failed.isEmpty()) {
                startupDiagnostics.addAll(build.diagnostics);
                publish(type, build.snapshot);
                return;
            }
            // Errors of each rejected attempt are kept; warnings are kept only from the attempt
            // that publishes.
            build.diagnostics.stream().filter(Diagnostic::isError).forEach(startupDiagnostics::add);
            excluded.addAll(failed);
        }
    }

    private boolean providesTo(AddonId addon, RegistryType<?> type) {
        AddonRecord record = enabled.get(addon);
        // An addon that is no longer enabled counts as providing nothing.
        return record != null && record.providers.stream().anyMatch(entry -> entry.type().equals(type));
    }

    /**
     * Pairs a candidate registry with the diagnostics from building it. Validation results are
     * later appended to the same list.
     */
    private record SnapshotBuild<T extends Keyed>(SimpleRegistry<T> snapshot, List<Diagnostic> diagnostics) {
    }

    private <T extends Keyed> SnapshotBuild<T> buildSnapshot(RegistryType<T> type, Set<AddonId> excluded) {
        // The snapshot is a new registry filled in enabled order, then in provider order within
        // each addon. When two providers use one key, the earlier one wins and the later one's
        // provider fails with a duplicate error.
        SimpleRegistry<T> snapshot = new SimpleRegistry<>(type);
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (AddonRecord record : enabled.values()) {
            if (excluded.contains(record.id())) {
                continue;
            }
            for (AddonRecord.ProviderEntry<?> entry : record.providers) {
                if (!entry.type().equals(type)) {
                    continue;
                }
                // The unchecked cast is backed by the type equality check just above.
                runProvider(record.id(), snapshot, (AddonRecord.ProviderEntry<T>) entry, diagnostics);
            }
        }
        return new SnapshotBuild<>(snapshot, diagnostics);
    }

    /**
     * Runs the reload validators of {@code type} and those of every addon not excluded over
     * {@code view}, the live families with the candidates being checked put in.
     */
    private List<Diagnostic> validate(RegistryType<?> type, Set<AddonId> excluded, RegistryAccess view) {
        // Includes the built-in reload validators for this type plus all validators of every addon
        // that is not excluded. Addon validators are not filtered by family.
        List<ValidationRunner.OwnedValidator> validators = new ArrayList<>();
        BuiltInValidators.reloadValidators(type).forEach(v ->
                validators.add(new ValidationRunner.OwnedValidator(AddonId.MACHINE_ENGINE, v)));
        enabled.values().forEach(record -> {
            if (!excluded.contains(record.id())) {
                record.validators.forEach(v -> validators.add(new ValidationRunner.OwnedValidator(record.id(), v)));
            }
        });
        return ValidationRunner.run(view, validators, logger);
    }

    private <T extends Keyed> void runProvider(AddonId addon, SimpleRegistry<T> snapshot,
                                               AddonRecord.ProviderEntry<T> entry,
                                               List<Diagnostic> diagnostics) {
        // Values go into staged first and reach the snapshot only if the provider returns
        // normally. A provider that throws therefore contributes nothing rather than a partial
        // set.
        Map<Key, T> staged = new LinkedHashMap<>();
        ReloadContext<T> context = new ReloadContext<>() {
            @Override
            @NotNull
            public AddonId addon() {
                return addon;
            }

            @Override
            @NotNull
            public RegistryAccess registries() {
                return CoreMachineEngine.this.registries;
            }

            @Override
            public void report(@NotNull Diagnostic diagnostic) {
                diagnostics.add(diagnostic.source() == null ? diagnostic.withSource(addon) : diagnostic);
            }

            @Override
            @NotNull
            public <V extends T> V register(@NotNull V value) {
                Key key = value.key();
                // Duplicates are checked against both this provider's staged values and the
                // snapshot filled by earlier providers. The named owner falls back to this addon
                // when the clash is within its own staged values.
                if (staged.containsKey(key) || snapshot.contains(key)) {
                    String first = snapshot.owner(key).map(AddonId::name).orElse(addon.name());
                    throw new RegistrationException(Diagnostic.error(DiagnosticCodes.DUPLICATE_KEY,
                            key.asString() + " is already registered in " + entry.type()
                                    + " by " + first)
                            .source(addon).subject(key).build());
                }
                // Rejects values that are not instances of the family's declared value type.
                if (!entry.type().valueType().isInstance(value)) {
                    throw new RegistrationException(Diagnostic.error(DiagnosticCodes.WRONG_VALUE_TYPE,
                            key.asString() + " is not a " + entry.type().valueType().getName())
                            .source(addon).subject(key).build());
                }
                staged.put(key, value);
                return value;
            }
        };
        try {
            entry.provider().provide(context);
        } catch (RegistrationException e) {
            diagnostics.add(e.diagnostic().source() == null
                    ? e.diagnostic().withSource(addon) : e.diagnostic());
            return;
        } catch (RuntimeException e) {
            // Any other RuntimeException is logged with its stack trace and becomes a
            // RELOAD_FAILED error sourced to this addon.
            logger.logError("[core]", "A %type% provider of %addon% failed", e,
                    Placeholder.of("type", String.valueOf(entry.type()), "addon", String.valueOf(addon)));
            diagnostics.add(Diagnostic.error(DiagnosticCodes.RELOAD_FAILED,
                    "A " + entry.type() + " provider threw " + e.getClass().getSimpleName()
                            + ": " + e.getMessage())
                    .source(addon)
                    .build());
            return;
        }
        // Staged values are registered in the order the provider registered them.
        staged.values().forEach(value -> snapshot.register(addon, value));
    }

    private <T extends Keyed> void publish(RegistryType<T> type, SimpleRegistry<T> snapshot) {
        // The live family is replaced by the snapshot. Either tag family triggers a full rebuild
        // of the tag pool from the current registries.
        registries.reloadableRegistry(type).swap(snapshot);
        if (type.equals(Registries.RESOURCE_TAG) || type.equals(Registries.ITEM_TAG)) {
            rebuildTags();
        }
    }

    private void rebuildTags() {
        // Contributions that share a tag key are merged into one set, in registry order. For
        // example, contributions t {water} and t {lava} give t → {water, lava}.
        Map<Key, Set<ResourceType>> tags = new LinkedHashMap<>();
        for (ResourceTagContribution contribution : registries.registry(Registries.RESOURCE_TAG)) {
            tags.computeIfAbsent(contribution.tag(), tag -> new LinkedHashSet<>())
                    .addAll(contribution.members());
        }
        // Member sets are wrapped read-only before they are handed to the snapshot.
        tags.replaceAll((tag, members) -> Collections.unmodifiableSet(members));
        // The item-tag family is passed only if it exists, otherwise an empty list. The new
        // TagSnapshot replaces the old one in a single volatile write.
        this.tags = new TagSnapshot(tags, registries.exists(Registries.ITEM_TAG)
                ? registries.registry(Registries.ITEM_TAG) : List.of(), itemTagSource);
    }

    // ----- MachineEngine -----

    @Override
    @NotNull
    public LifecyclePhase phase() {
        return phase;
    }

    @Override
    @NotNull
    public RegistryAccess registries() {
        return registries;
    }

    @Override
    @NotNull
    public EventBus events() {
        return events;
    }

    @Override
    @NotNull
    public TransactionManager transactions() {
        return transactions;
    }

    @Override
    @NotNull
    public ResourceConverterLookup converters() {
        return converters;
    }

    @Override
    @NotNull
    public ResourceTags tags() {
        return tags;
    }

    /** The resource codecs built at freeze. */
    @NotNull
    public ResourceCodecs resourceCodecs() {
        return resourceCodecs;
    }

    @Override
    @NotNull
    public Optional<MachineInstance> machineAt(@NotNull WorldPosition position) {
        // A null from the installed lookup becomes an empty Optional.
        return Optional.ofNullable(machineLookup.apply(position));
    }

    /**
     * Installs the position→machine lookup; the default lookup finds no machine.
     */
    public void setMachineLookup(@NotNull Function<WorldPosition, MachineInstance> lookup) {
        // A volatile write, so machineAt on other threads picks up the new lookup. It replaces the
        // previous lookup rather than chaining to it.
        this.machineLookup = lookup;
    }

    @Override
    @NotNull
    public CorePlayers players() {
        return players;
    }

    /** The machine controller built at freeze. */
    @NotNull
    public CoreMachines machines() {
        return machines;
    }

    @Override
    @NotNull
    public Set<AddonId> enabledAddons() {
        // Returns a copy in enabled order, so later changes to enabled do not show through a
        // returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(enabled.keySet()));
    }

    @Override
    @NotNull
    public Set<AddonId> disabledAddons() {
        // Sorted, because it starts from the TreeSet of submitted ids. It includes addons dropped
        // by the resolver, skipped for dependencies, failing their callback, or disabled during
        // validation.
        Set<AddonId> disabled = new TreeSet<>(submitted);
        disabled.removeAll(enabled.keySet());
        return Collections.unmodifiableSet(disabled);
    }

    @Override
    @NotNull
    public ValidationReport startupReport() {
        // Built fresh from the collected diagnostics on each call.
        return ValidationReport.of(startupDiagnostics);
    }

    @Override
    @NotNull
    public synchronized ValidationReport reload(@NotNull RegistryType<?> type) {
        // Rejects families that are not reloadable or do not exist. Being synchronized on the
        // engine, it never interleaves with reloadTogether.
        if (!type.isReloadable() || !registries.exists(type)) {
            throw new IllegalArgumentException(type + " is not a reloadable registry");
        }
        return reloadTyped(type);
    }

    /**
     * Rebuilds and validates several reload families AS ONE UNIT: every requested
     * snapshot is built and validated before ANY is published, so a rejection
     * installs nothing — live never pairs an old family with a new one. Only
     * existing reloadable families are accepted.
     */
    @NotNull
    public synchronized ValidationReport reloadTogether(@NotNull List<RegistryType<?>> types) {
        // All types are checked before any build, so one bad type leaves nothing built.
        for (RegistryType<?> type : types) {
            if (!type.isReloadable() || !registries.exists(type)) {
                throw new IllegalArgumentException(type + " is not a reloadable registry");
            }
        }
        List<Runnable> publishes = new ArrayList<>();
        Map<RegistryType<?>, Registry<?>> pending = new LinkedHashMap<>();
        ValidationReport report = ValidationReport.of(List.of());
        for (RegistryType<?> type : types) {
            // prepare builds each snapshot without publishing it, and build diagnostics accumulate
            // in report. A type listed twice is built twice: the later snapshot replaces the
            // earlier one in pending, and both queued publishes run, the later one last.
            report = report.merge(prepare(type, publishes, pending));
        }
        // Every family is built with nothing published yet, then validated with all the requested
        // families at their pending snapshots, so a candidate is checked against the others' new
        // content, not their live, old one.
        for (RegistryType<?> type : types) {
            // No addon is excluded here, unlike loadInitial. Any error from any family rejects the
            // whole unit instead of triggering a retry.
            report = report.merge(ValidationReport.of(validate(type, Set.of(), registries.withSnapshots(pending))));
        }
        if (report.hasErrors()) {
            // reject the whole unit: nothing was published, so live keeps every
            // family's previous snapshot
            logger.logWarn("[core]",
                    "Reload of %type% rejected; the previous snapshots stay live\n%report%",
                    Placeholder.of("type", String.valueOf(types), "report", report.format()));
            // The returned report adds one RELOAD_FAILED error naming all the types, and every
            // requested family gets its own failure event carrying that report.
            ValidationReport rejected = report.merge(new ValidationReport(List.of(
                    Diagnostic.error(DiagnosticCodes.RELOAD_FAILED,
                            "Reload of " + types + " was rejected; the previous snapshots stay live").build())));
            for (RegistryType<?> type : types) {
                events.post(EngineEvents.REGISTRY_RELOADED, EventPhase.POST,
                        new EngineEvents.Reloaded(type, false, rejected));
            }
            return rejected;
        }
        // accepted: publish all the snapshots together, then fire the events
        publishes.forEach(Runnable::run);
        for (RegistryType<?> type : types) {
            events.post(EngineEvents.REGISTRY_RELOADED, EventPhase.POST,
                    new EngineEvents.Reloaded(type, true, report));
        }
        return report;
    }

    /** Builds one family's snapshot WITHOUT publishing it; adds it to {@code pending} and queues
     *  the publish (which rebuilds the tag pool when the family is a tag source). */
    private <T extends Keyed> ValidationReport prepare(RegistryType<T> type, List<Runnable> publishes,
                                                       Map<RegistryType<?>, Registry<?>> pending) {
        // Built with no exclusions.
        SnapshotBuild<T> build = buildSnapshot(type, Set.of());
        pending.put(type, build.snapshot);
        // The lambda captures this build's snapshot, so running it later installs exactly what was
        // validated.
        publishes.add(() -> publish(type, build.snapshot));
        return ValidationReport.of(build.diagnostics);
    }

    private <T extends Keyed> ValidationReport reloadTyped(RegistryType<T> type) {
        // This is a single attempt with no retry, unlike loadInitial. Any error, including one not
        // sourced to a provider, rejects the whole build.
        SnapshotBuild<T> build = buildSnapshot(type, Set.of());
        build.diagnostics.addAll(validate(type, Set.of(), registries.withSnapshots(Map.of(type, build.snapshot))));
        ValidationReport report = ValidationReport.of(build.diagnostics);
        if (report.hasErrors()) {
            // reject the whole build; the previous snapshot stays live
            logger.logWarn("[core]",
                    "Reload of %type% rejected; the previous snapshot stays live\n%report%",
                    Placeholder.of("type", String.valueOf(type), "report", report.format()));
            // The extra RELOAD_FAILED error carries the family key as its subject, and the failure
            // event carries the full report.
            ValidationReport rejected = report.merge(new ValidationReport(List.of(
                    Diagnostic.error(DiagnosticCodes.RELOAD_FAILED,
                            "Reload of " + type + " was rejected; the previous snapshot stays live")
                            .subject(type.key()).build())));
            events.post(EngineEvents.REGISTRY_RELOADED, EventPhase.POST,
                    new EngineEvents.Reloaded(type, false, rejected));
            return rejected;
        }
        // On success the snapshot goes live, and tags are rebuilt if needed, before the success
        // event is posted, so listeners already see the new content.
        publish(type, build.snapshot);
        events.post(EngineEvents.REGISTRY_RELOADED, EventPhase.POST, new EngineEvents.Reloaded(type, true, report));
        return report;
    }
}
