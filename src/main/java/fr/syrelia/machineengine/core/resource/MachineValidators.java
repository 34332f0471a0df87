/*
 * Holds the machine, upgrade, transport and recipe checks that BuiltInValidators lists. The first
 * three run over non-reloadable registries, and recipes runs over the reloadable recipe registry.
 * Each check walks one registry. Structural problems go through a per-entry Reporter as
 * INVALID_DEFINITION errors, and references to unregistered types go through
 * BuiltInValidators.unregistered. No check stops at the first problem, so every problem of every
 * entry is reported in one pass.
 */
package fr.syrelia.machineengine.core.resource;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.capability.CapabilityType;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.diagnostic.ValidationContext;
import fr.syrelia.machineengine.api.machine.CapabilityBinding;
import fr.syrelia.machineengine.api.machine.MachineDataKey;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.machine.PortDefinition;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.machine.StorageDefinition;
import fr.syrelia.machineengine.api.network.NetworkType;
import fr.syrelia.machineengine.api.network.TransportType;
import fr.syrelia.machineengine.api.recipe.ProcessingRecipe;
import fr.syrelia.machineengine.api.recipe.Recipe;
import fr.syrelia.machineengine.api.recipe.RecipeType;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.match.ResourceMatcher;
import fr.syrelia.machineengine.api.upgrade.Modifier;
import fr.syrelia.machineengine.api.upgrade.ModifierType;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

/**
 * Built-in validators for machine, upgrade, transport, and recipe definitions, registered
 * through {@link BuiltInValidators}. Each collects (rather than throws) so a definition with
 * several problems reports all of them.
 *
 * <p>Machine type validation covers the structural invariants: unique storage/port/data ids,
 * ports attached to declared storages, exposed sides, positive rates, and data codec definition
 * problems.
 */
final class MachineValidators {

    private MachineValidators() {}

    static void machineTypes(ValidationContext context) {
        Registry<MachineType> machines = context.registries().registry(Registries.MACHINE_TYPE);
        Registry<CapabilityType<?>> capabilities = context.registries().registry(Registries.CAPABILITY_TYPE);
        for (MachineType type : machines) {
            // One Reporter per machine, so each message is prefixed with that machine's key and
            // attributed to its owner.
            Reporter report = new Reporter(context, machines, type);
            Set<String> storages = new HashSet<>();
            for (StorageDefinition storage : type.storages()) {
                // Set.add returning false marks a duplicate id. This same set is read by the port
                // loop below, so storages must be collected before ports are checked.
                if (!storages.add(storage.id())) {
                    report.error("storage '" + storage.id() + "' is defined twice");
                }
                // One storage can produce several errors at once, for example a duplicate id with
                // zero slots and zero capacity.
                if (storage.slots() < 1) {
                    report.error("storage '" + storage.id() + "' needs at least one slot");
                }
                if (storage.capacity() < 1L) {
                    report.error("storage '" + storage.id() + "' needs a positive capacity");
                }
            }
            Set<String> ports = new HashSet<>();
            for (PortDefinition port : type.ports()) {
                if (!ports.add(port.id())) {
                    report.error("port '" + port.id() + "' is defined twice");
                }
                // The port's storage is matched against the ids gathered above. A port naming
                // storage "out" when only "in" is declared gets an error.
                if (!storages.contains(port.storage())) {
                    report.error("port '" + port.id() + "' exposes unknown storage '" + port.storage() + "'");
                }
                // A DISABLED port may have an empty side set; any other direction with no sides is
                // reported.
                if (port.direction() != PortDirection.DISABLED && port.sides().isEmpty()) {
                    report.error("port '" + port.id() + "' is not exposed on any side");
                }
                // A zero or negative rate fails; the smallest accepted rate is 1 per tick.
                if (port.ratePerTick() < 1L) {
                    report.error("port '" + port.id() + "' needs a positive rate");
                }
            }
            Set<String> data = new HashSet<>();
            for (MachineDataKey<?> key : type.data()) {
                if (!data.add(key.id())) {
                    report.error("data '" + key.id() + "' is declared twice");
                }
                // Each problem the data codec reports becomes a separate error, prefixed with the
                // data id.
                key.codec().definitionProblems().forEach(problem ->
                        report.error("data '" + key.id() + "': " + problem));
            }
            for (CapabilityBinding<?> binding : type.capabilities()) {
                // Capability bindings use unregistered instead of the Reporter, so they carry
                // UNREGISTERED_REFERENCE rather than INVALID_DEFINITION.
                if (!capabilities.containsValue(binding.type())) {
                    context.report(BuiltInValidators.unregistered(machines, type,
                            "capability type " + binding.type().key().asString()));
                }
            }
            // Zero upgrade slots is allowed; only negative counts fail.
            if (type.upgradeSlots() < 0) {
                report.error("upgrade slots must not be negative");
            }
        }
    }

    static void upgradeTypes(ValidationContext context) {
        Registry<UpgradeType> upgrades = context.registries().registry(Registries.UPGRADE_TYPE);
        Registry<ModifierType> modifiers = context.registries().registry(Registries.MODIFIER_TYPE);
        for (UpgradeType upgrade : upgrades) {
            for (Modifier modifier : upgrade.modifiers()) {
                // Each modifier of an upgrade is checked, so one upgrade can report several
                // unregistered modifier types.
                if (!modifiers.containsValue(modifier.type())) {
                    context.report(BuiltInValidators.unregistered(upgrades, upgrade,
                            "modifier type " + modifier.type().key().asString()));
                }
            }
        }
    }

    static void transportTypes(ValidationContext context) {
        Registry<TransportType> transports = context.registries().registry(Registries.TRANSPORT_TYPE);
        Registry<NetworkType> networks = context.registries().registry(Registries.NETWORK_TYPE);
        for (TransportType transport : transports) {
            if (!networks.containsValue(transport.network())) {
                context.report(BuiltInValidators.unregistered(transports, transport,
                        "network type " + transport.network().key().asString()));
            }
            // A Reporter is built only here, because a transport has at most one structural error.
            if (transport.ratePerTick() < 1L) {
                new Reporter(context, transports, transport).error("rate must be positive");
            }
        }
    }

    /**
     * Recipe structure: registered recipe type, positive durations, positive amounts, known
     * resource types for outputs and per-tick costs.
     */
    static void recipes(ValidationContext context) {
        Registry<Recipe> recipes = context.registries().registry(Registries.RECIPE);
        Registry<RecipeType<?>> recipeTypes = context.registries().registry(Registries.RECIPE_TYPE);
        Registry<ResourceType> resourceTypes = context.registries().registry(Registries.RESOURCE_TYPE);
        for (Recipe recipe : recipes) {
            Reporter report = new Reporter(context, recipes, recipe);
            if (!recipeTypes.containsValue(recipe.type())) {
                context.report(BuiltInValidators.unregistered(recipes, recipe,
                        "recipe type " + recipe.type().key().asString()));
            }
            // Only ProcessingRecipe instances get duration, amount and resource checks; any other
            // recipe is checked only for a registered recipe type.
            if (recipe instanceof ProcessingRecipe processing) {
                if (processing.duration() < 1L) {
                    report.error("duration must be at least 1 tick");
                }
                for (ResourceMatcher input : processing.inputs()) {
                    // Inputs are matchers, so only their amount is checked here, not which
                    // resource types they accept.
                    if (input.amount() < 1L) {
                        report.error("every input needs a positive amount");
                    }
                }
                // Outputs and per-tick costs share one loop and one message, so an error does not
                // say which of the two lists held the bad stack.
                for (List<ResourceStack> stacks : List.of(processing.outputs(), processing.costPerTick())) {
                    for (ResourceStack stack : stacks) {
                        if (!resourceTypes.containsValue(stack.type())) {
                            context.report(BuiltInValidators.unregistered(recipes, recipe,
                                    "resource type " + stack.type().key().asString()));
                        }
                        if (stack.amount() < 1L) {
                            report.error("output and cost amounts must be positive");
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds a context, registry and entry, so that error can build an INVALID_DEFINITION
     * diagnostic with the key prefixed to the message, the owner as source, and the registry name.
     * For example: "mymod:press: port 'in' needs a positive rate".
     */
    private record Reporter(ValidationContext context, Registry<?> registry, Keyed entry) {

        void error(String message) {
            Key key = entry.key();
            context.report(Diagnostic.error(DiagnosticCodes.INVALID_DEFINITION, key.asString() + ": " + message)
                    .source(registry.owner(key).orElse(null))
                    .subject(key)
                    .with("registry", registry.type().toString())
                    .build());
        }
    }
}
