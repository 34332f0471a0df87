/*
 * Acts for one addon's AddonRecord while that addon registers, writing into the shared
 * RegistrySet. Static registries are reached through a Writable wrapper, new registries go through
 * RegistrySet.create, and reloadable providers and validators are appended to the record's own
 * lists. Each call that changes registries or the record runs checkOpen first, so after close()
 * any such call throws RegistrationException with REGISTRY_FROZEN. This includes calls on a
 * Writable obtained earlier. registry() and reloadable() refuse each other's kind of registry with
 * WRONG_REGISTRY_KIND.
 */
package fr.syrelia.machineengine.core.lifecycle;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.addon.RegistrationContext;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.diagnostic.Validator;
import fr.syrelia.machineengine.api.event.EventBus;
import fr.syrelia.machineengine.api.registry.RegistrationException;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.registry.ReloadableProvider;
import fr.syrelia.machineengine.api.registry.WritableRegistry;
import fr.syrelia.machineengine.core.registry.RegistrySet;
import fr.syrelia.machineengine.core.registry.SimpleRegistry;

import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

final class RegistrationContextImpl implements RegistrationContext {
    private final AddonRecord record;
    private final RegistrySet registries;
    private final Consumer<Diagnostic> reports;
    /**
     * Starts true and is only ever set to false, by close(); nothing sets it back.
     */
    private boolean open = true;
    private final EventBus events;

    RegistrationContextImpl(AddonRecord record, RegistrySet registries, Consumer<Diagnostic> reports, EventBus events) {
        this.record = record;
        this.registries = registries;
        this.reports = reports;
        this.events = events;
    }

    @Override
    public @NotNull EventBus events() {
        return this.events;
    }

    @Override
    public void report(@NotNull Diagnostic diagnostic) {
        // A diagnostic that already names a source keeps it. Only one without a source is credited
        // to this addon. This path does not check open.
        this.reports.accept(diagnostic.source() == null ? diagnostic.withSource(this.addon()) : diagnostic);
    }

    @Override
    public @NotNull AddonId addon() {
        return this.record.id();
    }

    @Override
    public @NotNull RegistryAccess registries() {
        // Returns the whole set for reading. Unlike the writing methods, it does not check open.
        return this.registries;
    }

    @Override
    public <T extends Keyed> @NotNull WritableRegistry<T> registry(@NotNull RegistryType<T> type) {
        // The checks run in this order: closed, then unknown registry, then wrong kind. A closed
        // context therefore reports REGISTRY_FROZEN even for a type that does not exist.
        this.checkOpen();
        this.requireExisting(type);
        if (type.isReloadable()) {
            throw new RegistrationException(Diagnostic
                    .error(DiagnosticCodes.WRONG_REGISTRY_KIND, type + " is reloadable; contribute to it with reloadable(...)")
                    .source(this.addon()).subject(type.key()).build());
        }
        // The wrapper credits each register and alias to this addon and checks open again on every
        // call.
        return new Writable<>(this.registries.staticRegistry(type));
    }

    @Override
    public <T extends Keyed> void createRegistry(@NotNull RegistryType<T> type) {
        this.checkOpen();
        // This does not call requireExisting; whether the type may be created is left to
        // RegistrySet.create.
        this.registries.create(this.addon(), type);
    }

    @Override
    public <T extends Keyed> void reloadable(@NotNull RegistryType<T> type, @NotNull ReloadableProvider<T> provider) {
        this.checkOpen();
        this.requireExisting(type);
        if (!type.isReloadable()) {
            throw new RegistrationException(Diagnostic
                    .error(DiagnosticCodes.WRONG_REGISTRY_KIND, type + " is static; register into it with registry(...)")
                    .source(this.addon()).subject(type.key()).build());
        }
        // The provider is only recorded on the addon's record here; this method does not call it.
        this.record.providers.add(new AddonRecord.ProviderEntry(type, Objects.requireNonNull(provider)));
    }

    @Override
    public void validator(@NotNull Validator validator) {
        this.checkOpen();
        this.record.validators.add(Objects.requireNonNull(validator));
    }

    /**
     * Once this runs, every later write through this context or its Writable wrappers throws.
     */
    void close() {
        this.open = false;
    }

    private void requireExisting(RegistryType<?> type) {
        // The message points at a missing dependency, because a registry created by another addon
        // only exists if that addon has already registered.
        if (!this.registries.exists(type)) {
            throw new RegistrationException(Diagnostic
                    .error(DiagnosticCodes.UNKNOWN_REGISTRY, "Registry " + type
                            + " does not exist; is the addon creating it a dependency of " + this.addon() + "?")
                    .source(this.addon())
                    .subject(type.key())
                    .build()
            );
        }
    }

    private void checkOpen() {
        if (!this.open) {
            throw new RegistrationException(Diagnostic
                    .error(DiagnosticCodes.REGISTRY_FROZEN, "The registration context of " + this.addon()
                            + " is closed; register from inside the callback")
                    .source(this.addon()).build());
        }
    }

    private final class Writable<T extends Keyed> implements WritableRegistry<T> {
        private final SimpleRegistry<T> registry;

        private Writable(SimpleRegistry<T> registry) {
            this.registry = registry;
        }

        @Override
        public @NotNull RegistryType<T> type() {
            return this.registry.type();
        }

        @Override
        public <V extends T> @NotNull V register(@NotNull V value) {
            // The open check is repeated here because the wrapper can be kept and used after the
            // registration callback has returned.
            RegistrationContextImpl.this.checkOpen();
            return this.registry.register(RegistrationContextImpl.this.addon(), value);
        }

        @Override
        public boolean contains(@NotNull Key id) {
            // This is a read, so it works even after close().
            return this.registry.contains(id);
        }

        @Override
        public void alias(@NotNull Key from, @NotNull Key to) {
            RegistrationContextImpl.this.checkOpen();
            this.registry.alias(RegistrationContextImpl.this.addon(), from, to);
        }
    }
}
