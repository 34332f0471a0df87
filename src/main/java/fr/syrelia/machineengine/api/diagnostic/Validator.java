package fr.syrelia.machineengine.api.diagnostic;

import org.jetbrains.annotations.NotNull;

/**
 * Checks the registries once they are filled and reports every problem it finds.
 */
@FunctionalInterface
public interface Validator {

    /**
     * @param context the registries to check and the place to report to
     */
    void validate(@NotNull ValidationContext context);
}
