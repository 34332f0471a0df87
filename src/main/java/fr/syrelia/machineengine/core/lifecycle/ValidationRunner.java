package fr.syrelia.machineengine.core.lifecycle;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.diagnostic.ValidationContext;
import fr.syrelia.machineengine.api.diagnostic.Validator;
import fr.syrelia.machineengine.api.registry.RegistryAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Runs each owned validator in list order against the same registries and gathers what they report
 * into one list. Each validator gets its own ValidationContext, which credits any diagnostic
 * without a source to that validator's owner. A RuntimeException from a validator is logged at
 * SEVERE and becomes a VALIDATOR_FAILED error sourced to the owner, and the loop then goes on to
 * the next validator. Diagnostics that the failing validator reported before it threw stay in the
 * list.
 */
final class ValidationRunner {
    private ValidationRunner() {
    }

    static @NotNull List<Diagnostic> run(
            @NotNull RegistryAccess registries,
            @NotNull List<OwnedValidator> validators,
            @NotNull Logger logger
    ) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (OwnedValidator owned : validators) {
            ValidationContext context = new ValidationContext() {
                @Override
                public @NotNull RegistryAccess registries() {
                    return registries;
                }

                @Override
                public void report(@NotNull Diagnostic diagnostic) {
                    // An explicit source is kept. The owner is added only when the source is null.
                    diagnostics.add(diagnostic.source() == null ? diagnostic.withSource(owned.owner()) : diagnostic);
                }
            };
            try {
                owned.validator().validate(context);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "A validator of " + owned.owner() + " failed", e);
                diagnostics.add(Diagnostic
                        .error(DiagnosticCodes.VALIDATOR_FAILED, "A validator threw "
                                + e.getClass().getSimpleName() + ": " + e.getMessage())
                        .source(owned.owner()).build());
            }
        }
        return diagnostics;
    }

    /**
     * Pairs a validator with the addon that is credited for its diagnostics and its failures.
     */
    record OwnedValidator(@NotNull AddonId owner, @NotNull Validator validator) {

        public @NotNull AddonId owner() {
            return owner;
        }

        public @NotNull Validator validator() {
            return validator;
        }
    }
}
