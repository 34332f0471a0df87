/*
 * Supplies the engine's built-in checks as method references: staticValidators returns eight
 * checks for the non-reloadable registries, five defined here and three in MachineValidators, and
 * reloadValidators picks the checks for one reloadable registry by its type. Each check reads
 * registries through the ValidationContext and reports Diagnostic objects rather than stopping at
 * a problem, so one pass collects every problem it finds. The shared unregistered helper builds
 * the UNREGISTERED_REFERENCE error that this class and MachineValidators both use, tagged with the
 * referring entry's owner and its registry type.
 */
package fr.syrelia.machineengine.core.resource;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.data.VersionedCodec;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.diagnostic.ValidationContext;
import fr.syrelia.machineengine.api.diagnostic.Validator;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.resource.Fluids;
import fr.syrelia.machineengine.api.resource.ResourceCategory;
import fr.syrelia.machineengine.api.resource.ResourceComponentType;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.convert.ResourceConverter;
import fr.syrelia.machineengine.api.resource.tag.ResourceTagContribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

/**
 * The built-in validators: definition-level and registry-shape checks. Each check is its own
 * {@link Validator} so a report attributes problems precisely.
 */
public final class BuiltInValidators {

    /** Namespaces an addon may not register under. */
    public static final Set<String> RESERVED_NAMESPACES = Set.of("machineengine", "minecraft");

    /**
     * Static holder only; the private constructor keeps it from being instantiated.
     */
    private BuiltInValidators() {}

    /** The validators that run over the non-reloadable registries. */
    public static List<Validator> staticValidators() {
        // Each check holds no state and only reads registries and reports, so no entry here
        // depends on another having run first.
        return List.of(
                BuiltInValidators::reservedNamespaces,
                BuiltInValidators::aliases,
                BuiltInValidators::resourceTypes,
                BuiltInValidators::converters,
                BuiltInValidators::codecs,
                MachineValidators::machineTypes,
                MachineValidators::upgradeTypes,
                MachineValidators::transportTypes);
    }

    /** The validators for the given reloadable registry. */
    public static List<Validator> reloadValidators(RegistryType<?> type) {
        // The registry type is matched with equals; any reloadable registry other than resource
        // tags and recipes gets an empty list, so it has no built-in checks.
        if (type.equals(Registries.RESOURCE_TAG)) {
            return List.of(BuiltInValidators::tags);
        }
        if (type.equals(Registries.RECIPE)) {
            return List.of(MachineValidators::recipes);
        }
        return List.of();
    }

    /**
     * An alias must point directly to a real entry: one level of indirection, no chains, no hits
     * on nothing.
     */
    private static void aliases(ValidationContext context) {
        // Reloadable registries are skipped because they have their own checks through
        // reloadValidators.
        for (RegistryType<?> type : context.registries().types()) {
            if (type.isReloadable()) {
                continue;
            }
            Registry<?> registry = context.registries().registry(type);
            for (Map.Entry<Key, Key> alias : registry.aliases().entrySet()) {
                Key from = alias.getKey();
                Key to = alias.getValue();
                String problem = null;
                // The chain test comes first, so an alias whose target is itself an alias is
                // reported as a chain even when that second alias resolves. For a to b to c, a
                // gets one error here, and b is checked on its own iteration.
                if (registry.aliases().containsKey(to)) {
                    problem = "The alias " + from.asString() + " points to another alias, "
                            + to.asString() + "; point it to the entry";
                } else if (!registry.keys().contains(to)) {
                    problem = "The alias " + from.asString() + " points to " + to.asString()
                            + ", which is not in " + type;
                }
                if (problem != null) {
                    // When the alias has no recorded owner, the source falls back to the engine's
                    // own id, so this diagnostic always carries a source.
                    context.report(Diagnostic.error(DiagnosticCodes.INVALID_ALIAS, problem)
                            .source(registry.owner(from).orElse(AddonId.MACHINE_ENGINE))
                            .subject(from)
                            .with("registry", type.toString())
                            .with("target", to.asString())
                            .build());
                }
            }
        }
    }

    /** An addon must not register under a namespace the engine reserves. */
    private static void reservedNamespaces(ValidationContext context) {
        // Only non-reloadable registries are scanned, as in aliases.
        for (RegistryType<?> type : context.registries().types()) {
            if (type.isReloadable()) {
                continue;
            }
            Registry<?> registry = context.registries().registry(type);
            // Aliases count too.
            List<Key> keys = new ArrayList<>(registry.keys());
            // keys() is copied into a fresh ArrayList first, so alias keys can be appended to that
            // list.
            keys.addAll(registry.aliases().keySet());
            for (Key key : keys) {
                AddonId owner = registry.owner(key).orElse(null);
                // Keys with no recorded owner and keys the engine owns are exempt. An addon-owned
                // minecraft:foo gives one error, while the same key owned by MachineEngine gives
                // none.
                if (owner == null || owner.equals(AddonId.MACHINE_ENGINE)) {
                    continue;
                }
                if (RESERVED_NAMESPACES.contains(key.namespace())) {
                    context.report(Diagnostic.error(DiagnosticCodes.RESERVED_NAMESPACE,
                                    "The '" + key.namespace()
                                            + "' namespace is reserved for MachineEngine; use your own namespace")
                            .source(owner)
                            .subject(key)
                            .with("registry", type.toString())
                            .build());
                }
            }
        }
    }

    /**
     * Resource types must point at a registered category and reference only registered
     * components; a type whose key looks like a fluid but is not in the fluid category gets a
     * warning.
     */
    private static void resourceTypes(ValidationContext context) {
        // The three registries are fetched once, and every resource type is checked against the
        // category and component registries.
        Registry<ResourceType> types = context.registries().registry(Registries.RESOURCE_TYPE);
        Registry<ResourceCategory> categories = context.registries().registry(Registries.RESOURCE_CATEGORY);
        Registry<ResourceComponentType<?>> components = context.registries().registry(Registries.RESOURCE_COMPONENT_TYPE);
        for (ResourceType type : types) {
            // The category object itself must be a registered value, not just share a key with
            // one.
            if (!categories.containsValue(type.category())) {
                context.report(unregistered(types, type, "category " + type.category().key().asString()));
            }
            // Each default component type is checked on its own, so a type with two unregistered
            // components gets two errors.
            for (ResourceComponentType<?> component : type.defaultComponents().types()) {
                if (!components.containsValue(component)) {
                    context.report(unregistered(types, type, "component type " + component.key().asString()));
                }
            }
            // The test looks only at the key path. mymod:fluid/oil outside the fluid category gets
            // a warning, while mymod:oil gets nothing whatever its category. This is a warning,
            // not an error.
            if (type.key().value().startsWith("fluid/") && !Fluids.isFluid(type)) {
                context.report(Diagnostic.warning(DiagnosticCodes.FLUID_OUTSIDE_CATEGORY,
                                type.key().asString() + " looks like a fluid but is in "
                                        + type.category().key().asString() + ", not "
                                        + Fluids.CATEGORY_KEY.asString()
                                        + "; fluid pipes and ports will not take it. Create it with "
                                        + "Fluids.create(key) or give it category "
                                        + Fluids.CATEGORY_KEY.asString())
                        .source(types.owner(type.key()).orElse(AddonId.MACHINE_ENGINE))
                        .subject(type.key())
                        .build());
            }
        }
    }

    /**
     * Checks that each converter's input and output types are registered, and that the converter
     * actually changes the type.
     */
    private static void converters(ValidationContext context) {
        Registry<ResourceConverter> converters = context.registries().registry(Registries.RESOURCE_CONVERTER);
        Registry<ResourceType> types = context.registries().registry(Registries.RESOURCE_TYPE);
        for (ResourceConverter converter : converters) {
            if (!types.containsValue(converter.from())) {
                context.report(unregistered(converters, converter, "input type " + converter.from().key().asString()));
            }
            if (!types.containsValue(converter.to())) {
                context.report(unregistered(converters, converter, "output type " + converter.to().key().asString()));
            }
            // This is a reference comparison, so a converter whose input and output are the same
            // ResourceType instance is an error even when that type is registered.
            if (converter.from() == converter.to()) {
                context.report(Diagnostic.error(DiagnosticCodes.INVALID_DEFINITION,
                                "A converter must change the resource type")
                        .source(converters.owner(converter.key()).orElse(null))
                        .subject(converter.key())
                        .build());
            }
        }
    }

    /** Every definition problem a registered storage codec reports becomes an error. */
    private static void codecs(ValidationContext context) {
        // Each registered storage codec is asked for its own definition problems.
        Registry<VersionedCodec<?>> codecs = context.registries().registry(Registries.STORAGE_CODEC);
        for (VersionedCodec<?> codec : codecs) {
            // Each problem string becomes its own error, and a codec with an empty problem list
            // reports nothing.
            for (String problem : codec.definitionProblems()) {
                context.report(Diagnostic.error(DiagnosticCodes.INVALID_CODEC,
                                "Codec " + codec.key().asString() + ": " + problem)
                        .source(codecs.owner(codec.key()).orElse(null))
                        .subject(codec.key())
                        .build());
            }
        }
    }

    /** Tag members must name registered resource types. */
    private static void tags(ValidationContext context) {
        // Runs on reload, and checks tag contributions against the current resource type registry.
        Registry<ResourceTagContribution> tags = context.registries().registry(Registries.RESOURCE_TAG);
        Registry<ResourceType> types = context.registries().registry(Registries.RESOURCE_TYPE);
        for (ResourceTagContribution contribution : tags) {
            // Each member is checked separately, so a contribution with three unregistered members
            // yields three errors, all with the contribution's key as subject.
            for (ResourceType member : contribution.members()) {
                if (!types.containsValue(member)) {
                    context.report(unregistered(tags, contribution,
                            "resource type " + member.key().asString()));
                }
            }
        }
    }

    /**
     * Shared with MachineValidators. The subject is the referring entry's key, not the missing
     * reference. A machine m that names an unregistered capability c reads "m references
     * capability type c, which is not registered". The source is the entry's owner, or null when
     * it has none.
     */
    static <T extends Keyed> Diagnostic unregistered(Registry<T> registry, T entry, String what) {
        return Diagnostic.error(DiagnosticCodes.UNREGISTERED_REFERENCE,
                        entry.key().asString() + " references " + what + ", which is not registered")
                .source(registry.owner(entry.key()).orElse(null))
                .subject(entry.key())
                .with("registry", registry.type().toString())
                .build();
    }
}
