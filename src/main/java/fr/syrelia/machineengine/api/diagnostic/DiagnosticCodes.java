package fr.syrelia.machineengine.api.diagnostic;

import fr.syrelia.machineengine.api.MachineEngineKeys;

import net.kyori.adventure.key.Key;

/**
 * The codes of the engine's own {@link Diagnostic diagnostics}, in the {@code machineengine} namespace.
 */
public final class DiagnosticCodes {

    /** Two addons registered under the same name. */
    public static final Key DUPLICATE_ADDON = MachineEngineKeys.key("duplicate_addon");
    /** An addon asks for an API version range this engine is outside of. */
    public static final Key INCOMPATIBLE_API = MachineEngineKeys.key("incompatible_api");
    /** A required addon is not installed. */
    public static final Key MISSING_DEPENDENCY = MachineEngineKeys.key("missing_dependency");
    /** A required addon is installed in a version outside the asked range. */
    public static final Key INCOMPATIBLE_DEPENDENCY = MachineEngineKeys.key("incompatible_dependency");
    /** Addons that depend on each other in a cycle. */
    public static final Key DEPENDENCY_CYCLE = MachineEngineKeys.key("dependency_cycle");
    /** A required addon is disabled. */
    public static final Key DEPENDENCY_DISABLED = MachineEngineKeys.key("dependency_disabled");
    /** An addon's registration callback threw. */
    public static final Key REGISTRATION_FAILED = MachineEngineKeys.key("registration_failed");
    /** A registration into a frozen registry. */
    public static final Key REGISTRY_FROZEN = MachineEngineKeys.key("registry_frozen");
    /** A key registered twice, or as both an entry and an alias. */
    public static final Key DUPLICATE_KEY = MachineEngineKeys.key("duplicate_key");
    /** A value that is not of the type its registry holds. */
    public static final Key WRONG_VALUE_TYPE = MachineEngineKeys.key("wrong_value_type");
    /** A registry that does not exist. */
    public static final Key UNKNOWN_REGISTRY = MachineEngineKeys.key("unknown_registry");
    /** A static registry used as a reloadable one, or the other way round. */
    public static final Key WRONG_REGISTRY_KIND = MachineEngineKeys.key("wrong_registry_kind");
    /** An alias that points nowhere or to another alias. */
    public static final Key INVALID_ALIAS = MachineEngineKeys.key("invalid_alias");
    /** A key in the namespace reserved for the engine. */
    public static final Key RESERVED_NAMESPACE = MachineEngineKeys.key("reserved_namespace");
    /** A fluid resource type outside the fluid category. */
    public static final Key FLUID_OUTSIDE_CATEGORY = MachineEngineKeys.key("fluid_outside_category");
    /** A storage codec whose definition has problems. */
    public static final Key INVALID_CODEC = MachineEngineKeys.key("invalid_codec");
    /** A definition that cannot work as registered. */
    public static final Key INVALID_DEFINITION = MachineEngineKeys.key("invalid_definition");
    /** An entry that references something not registered. */
    public static final Key UNREGISTERED_REFERENCE = MachineEngineKeys.key("unregistered_reference");
    /** A validator threw. */
    public static final Key VALIDATOR_FAILED = MachineEngineKeys.key("validator_failed");
    /** A reload whose content was rejected. */
    public static final Key RELOAD_FAILED = MachineEngineKeys.key("reload_failed");
    /** A definition entry left out because it could not be read. */
    public static final Key DEFINITION_SKIPPED = MachineEngineKeys.key("definition_skipped");

    private DiagnosticCodes() {
    }
}
