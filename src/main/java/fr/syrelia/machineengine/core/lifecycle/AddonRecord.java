package fr.syrelia.machineengine.core.lifecycle;

import fr.syrelia.machineengine.api.addon.AddonDependency;
import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.diagnostic.Validator;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.registry.ReloadableProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.key.Keyed;

/**
 * Tracks an addon through the lifecycle: its registration, its validators and its providers.
 */
final class AddonRecord {

    /**
     * The validator and provider lists start empty and are filled through these fields by this
     * package.
     */
    final AddonRegistration registration;
    final List<Validator> validators = new ArrayList<>();
    final List<ProviderEntry<?>> providers = new ArrayList<>();

    AddonRecord(final AddonRegistration registration) {
        this.registration = registration;
    }

    /**
     * Identifier of the addon.
     *
     * @return addon id
     */
    AddonId id() {
        return this.registration.addon();
    }

    /**
     * Indicates whether the addon holds at least one hard dependency on one of the given ids.
     *
     * @param addons candidate ids
     * @return {@code true} when at least one hard dependency targets one of them
     */
    boolean requiresAny(final Set<AddonId> addons) {
        // Optional dependencies never count. Returns at the first matching hard dependency, and an
        // addon with no dependencies gives false.
        for (final AddonDependency dependency : this.registration.dependencies()) {
            if (!dependency.optional() && addons.contains(dependency.addon())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Provider paired with the registry where it is meant to publish.
     *
     * @param type     target registry
     * @param provider provider to apply
     * @param <T>      element type
     */
    record ProviderEntry<T extends Keyed>(RegistryType<T> type, ReloadableProvider<T> provider) {
    }
}
