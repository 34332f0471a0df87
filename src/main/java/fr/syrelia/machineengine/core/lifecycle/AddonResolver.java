/*
 * Turns the submitted addon registrations into a loading order plus error diagnostics. resolve
 * keeps the first registration per id, then checks each kept addon's API range and its declared
 * dependencies, collecting rejected ids in a sorted set. topologicalOrder then orders every kept
 * addon, rejected or not, with Kahn's algorithm and rejects whatever a cycle leaves unplaced.
 * Finally it walks that order to exclude hard dependents of rejected addons. Ties between addons
 * that become ready together resolve by id order.
 */
package fr.syrelia.machineengine.core.lifecycle;

import fr.syrelia.machineengine.api.addon.AddonDependency;
import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.version.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves the loading order of the addons from the registrations and the declared dependencies.
 *
 * <p>Failures become diagnostics (duplicate registration, incompatible API, missing or
 * incompatible dependency, dependency cycle): an addon carrying such a diagnostic is excluded from
 * the resolution and the addons hard-depending on it with it, by propagation.</p>
 */
final class AddonResolver {

    /**
     * Resolution result: ordered list of kept addons plus the diagnostics of the excluded ones.
     *
     * @param ordered     kept addons, in loading order
     * @param diagnostics diagnostics gathered during resolution
     */
    record Resolution(@NotNull List<AddonRegistration> ordered, @NotNull List<Diagnostic> diagnostics) {
    }

    /**
     * Holds static logic only; never instantiated.
     */
    private AddonResolver() {
    }

    /**
     * Resolves the loading order.
     *
     * @param registrations submitted registrations
     * @param apiVersion    current API version of MachineEngine
     * @return resolution result
     */
    static @NotNull Resolution resolve(final @NotNull Collection<AddonRegistration> registrations, final @NotNull Version apiVersion) {
        final List<Diagnostic> diagnostics = new ArrayList<>();
        // Insertion-ordered, so later steps see addons in submission order; putIfAbsent keeps the
        // first registration and reports each later one with the same id.
        final Map<AddonId, AddonRegistration> byId = new LinkedHashMap<>();

        for (final AddonRegistration registration : registrations) {
            if (byId.putIfAbsent(registration.addon(), registration) != null) {
                diagnostics.add(Diagnostic.error(DiagnosticCodes.DUPLICATE_ADDON,
                        "Addon " + registration.addon() + " submitted its registration twice; the second one is ignored")
                        .source(registration.addon()).build());
            }
        }

        // Sorted by AddonId's natural order; filled here and extended in place by
        // topologicalOrder.
        final Set<AddonId> rejected = new TreeSet<>();

        // Checks continue on an addon after one of them fails, so a single addon can collect
        // several diagnostics, for instance an API mismatch and a missing dependency.
        for (final AddonRegistration registration : byId.values()) {
            if (!registration.apiRange().contains(apiVersion)) {
                rejected.add(registration.addon());
                diagnostics.add(Diagnostic.error(DiagnosticCodes.INCOMPATIBLE_API,
                        registration.addon() + " requires MachineEngine API " + registration.apiRange()
                                + " but this is API " + apiVersion)
                        .source(registration.addon()).build());
            }
            for (final AddonDependency dependency : registration.dependencies()) {
                final AddonRegistration target = byId.get(dependency.addon());
                if (target == null) {
                    // A missing optional dependency is skipped without any diagnostic.
                    if (!dependency.optional()) {
                        rejected.add(registration.addon());
                        diagnostics.add(Diagnostic.error(DiagnosticCodes.MISSING_DEPENDENCY,
                                registration.addon() + " requires " + dependency.addon() + " " + dependency.versions()
                                        + ", which is not installed")
                                .source(registration.addon()).build());
                    }
                    continue;
                }
                // This also applies to optional dependencies: an installed optional target outside
                // the range still rejects the dependent. Example: range [1.0.0,2.0.0) against
                // installed 2.1.0 fails the upper bound and yields INCOMPATIBLE_DEPENDENCY.
                if (!dependency.versions().contains(target.version())) {
                    rejected.add(registration.addon());
                    diagnostics.add(Diagnostic.error(DiagnosticCodes.INCOMPATIBLE_DEPENDENCY,
                            registration.addon() + " requires " + dependency.addon() + " " + dependency.versions()
                                    + " but version " + target.version() + " is installed")
                            .source(registration.addon()).build());
                }
            }
        }

        final List<AddonRegistration> ordered = topologicalOrder(byId, rejected, diagnostics);
        return new Resolution(ordered, diagnostics);
    }

    /**
     * Orders the addons so that every dependency comes before its dependents (Kahn), then
     * propagates the exclusions: an addon whose hard dependency is excluded is excluded in turn,
     * and every addon left unplaced by a cycle is excluded.
     */
    private static List<AddonRegistration> topologicalOrder(
            final Map<AddonId, AddonRegistration> byId,
            final Set<AddonId> rejected,
            final List<Diagnostic> diagnostics) {
        // Edges cover both hard and optional dependencies that are installed, so an optional
        // dependency still loads first; a dependency on an absent addon adds no edge.
        final Map<AddonId, Set<AddonId>> requirements = new LinkedHashMap<>();
        for (final AddonRegistration registration : byId.values()) {
            final Set<AddonId> before = new LinkedHashSet<>();
            for (final AddonDependency dependency : registration.dependencies()) {
                if (byId.containsKey(dependency.addon())) {
                    before.add(dependency.addon());
                }
            }
            requirements.put(registration.addon(), before);
        }

        final List<AddonRegistration> ordered = new ArrayList<>();
        final Set<AddonId> placed = new LinkedHashSet<>();
        // pollFirst takes the smallest ready id, so among addons freed at the same time the order
        // follows id order.
        final TreeSet<AddonId> ready = new TreeSet<>();
        requirements.forEach((addon, before) -> {
            if (before.isEmpty()) {
                ready.add(addon);
            }
        });
        while (!ready.isEmpty()) {
            final AddonId next = ready.pollFirst();
            placed.add(next);
            ordered.add(byId.get(next));
            // Rescans every addon after each placement, which is quadratic in the addon count, and
            // marks ready those whose requirements are now all placed.
            requirements.forEach((addon, before) -> {
                if (!placed.contains(addon) && !ready.contains(addon) && placed.containsAll(before)) {
                    ready.add(addon);
                }
            });
        }

        // An unplaced addon either sits in a cycle or waits on one; an addon listing itself as a
        // dependency never becomes ready and also ends up here.
        final Set<AddonId> cyclic = new TreeSet<>(requirements.keySet());
        cyclic.removeAll(placed);
        for (final AddonId addon : cyclic) {
            rejected.add(addon);
            diagnostics.add(Diagnostic.error(DiagnosticCodes.DEPENDENCY_CYCLE,
                    addon + " is part of (or depends on) a dependency cycle among " + cyclic)
                    .source(addon).build());
        }

        final List<AddonRegistration> result = new ArrayList<>();
        // Walking in topological order records a dependency's rejection before its dependents are
        // visited. A chain A <- B <- C with A rejected therefore excludes B and then C in a single
        // pass.
        for (final AddonRegistration registration : ordered) {
            if (rejected.contains(registration.addon())) {
                continue;
            }
            // Only hard dependencies propagate exclusion, and the diagnostic names just the first
            // disabled one found.
            final AddonId disabledDependency = registration.dependencies().stream()
                    .filter(dependency -> !dependency.optional() && rejected.contains(dependency.addon()))
                    .map(AddonDependency::addon).findFirst().orElse(null);
            if (disabledDependency != null) {
                rejected.add(registration.addon());
                diagnostics.add(Diagnostic.error(DiagnosticCodes.DEPENDENCY_DISABLED,
                        registration.addon() + " requires " + disabledDependency + ", which is disabled")
                        .source(registration.addon()).build());
                continue;
            }
            result.add(registration);
        }
        return result;
    }
}
