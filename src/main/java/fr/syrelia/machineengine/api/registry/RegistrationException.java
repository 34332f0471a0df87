package fr.syrelia.machineengine.api.registry;

import fr.syrelia.machineengine.api.diagnostic.Diagnostic;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a registration fails. Carries the {@link Diagnostic} describing the failure.
 */
public final class RegistrationException extends RuntimeException {

    /**
     * Transient keeps the diagnostic out of Java serialization. A deserialized exception has null
     * here, but its message survives through super.
     */
    private final transient Diagnostic diagnostic;

    /** @param diagnostic the diagnostic describing the failure */
    public RegistrationException(@NotNull Diagnostic diagnostic) {
        // The diagnostic's message becomes the exception message, so logs and stack traces show
        // it.
        super(diagnostic.message());
        this.diagnostic = diagnostic;
    }

    /** @return the diagnostic describing the failure */
    @NotNull
    public Diagnostic diagnostic() {
        return this.diagnostic;
    }
}
