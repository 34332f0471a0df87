package fr.syrelia.machineengine.api.lifecycle;

/**
 * The lifecycle phase of a registry or engine.
 */
public enum LifecyclePhase {
    /** Engine construction. */
    BOOTSTRAP,
    /** Registries are being created. */
    REGISTRY_CREATION,
    /** Dependencies are being resolved. */
    DEPENDENCY_RESOLUTION,
    /** Contents are being registered. */
    REGISTRATION,
    /** The registered contents are being validated. */
    VALIDATION,
    /** Contents are frozen. */
    FROZEN,
    /** The engine is running. */
    RUNTIME,
    /** The engine is shutting down. */
    SHUTDOWN
}
