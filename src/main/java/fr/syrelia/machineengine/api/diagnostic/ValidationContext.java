package fr.syrelia.machineengine.api.diagnostic;

import fr.syrelia.machineengine.api.registry.RegistryAccess;

import org.jetbrains.annotations.NotNull;

/**
 * Handed to a {@link Validator}: the registries to check and the place to report problems.
 */
public interface ValidationContext {

    /**
     * @return a registry access for reads
     */
    @NotNull
    RegistryAccess registries();

    /**
     * Records a problem found by the validator.
     *
     * @param diagnostic the problem
     */
    void report(@NotNull Diagnostic diagnostic);
}
