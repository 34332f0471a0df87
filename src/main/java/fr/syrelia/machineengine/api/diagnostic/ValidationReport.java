package fr.syrelia.machineengine.api.diagnostic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The diagnostics of one startup or reload, in the order they were reported.
 *
 * @param diagnostics every diagnostic, errors and warnings alike
 */
public record ValidationReport(@NotNull List<Diagnostic> diagnostics) {

    /** A report of {@code diagnostics}, in their iteration order. */
    public static @NotNull ValidationReport of(@NotNull Collection<Diagnostic> diagnostics) {
        return new ValidationReport(List.copyOf(diagnostics));
    }

    /** This report's diagnostics followed by {@code other}'s. */
    public @NotNull ValidationReport merge(@NotNull ValidationReport other) {
        List<Diagnostic> all = new ArrayList<>(this.diagnostics);
        all.addAll(other.diagnostics);
        return new ValidationReport(all);
    }

    /** @return whether any diagnostic is an error */
    public boolean hasErrors() {
        return this.diagnostics.stream().anyMatch(Diagnostic::isError);
    }

    /** @return the errors */
    public @NotNull List<Diagnostic> errors() {
        return this.diagnostics.stream().filter(Diagnostic::isError).toList();
    }

    /** @return the warnings */
    public @NotNull List<Diagnostic> warnings() {
        return this.diagnostics.stream().filter(diagnostic -> !diagnostic.isError()).toList();
    }

    /** @return one formatted diagnostic per line */
    public @NotNull String format() {
        return this.diagnostics.stream().map(Diagnostic::format).collect(Collectors.joining("\n"));
    }
}
