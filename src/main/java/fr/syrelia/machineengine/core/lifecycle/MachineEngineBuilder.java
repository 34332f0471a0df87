/*
 * Collects engine settings through chained setters, and start() turns them into a running
 * CoreMachineEngine. Addon registrations and player storage types pile up in call order, while the
 * logger, API version, item tags and definition source each replace the earlier value. When a
 * definition supplier has been set, start() adds one more registration, built by
 * DefinitionCompiler, after the addons added by hand. Every list passed on is copied with
 * List.copyOf, so calling the builder again later does not change an engine that has already
 * started.
 */
package fr.syrelia.machineengine.core.lifecycle;

import fr.syrelia.machineengine.api.MachineEngineApi;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.definition.DefinitionFile;
import fr.syrelia.machineengine.api.player.PlayerDataStorage;
import fr.syrelia.machineengine.api.version.Version;
import fr.syrelia.machineengine.core.definition.DefinitionCompiler;
import fr.syrelia.machineengine.core.resource.ItemTagSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public final class MachineEngineBuilder {
    private final List<AddonRegistration> registrations = new ArrayList<>();
    private Logger logger = Logger.getLogger("MachineEngine");
    /**
     * Defaults to the parsed MachineEngineApi version string. The same value goes both to the
     * definition registration and to the engine.
     */
    private Version apiVersion = Version.parse(MachineEngineApi.version());
    /**
     * Stays null until definitions(...) is called. While it is null, start() adds no definition
     * registration and the items field is never used.
     */
    private Supplier<List<DefinitionFile>> definitions;
    private DefinitionCompiler.ItemResolver items = DefinitionCompiler.ItemResolver.NONE;
    private ItemTagSource itemTags = ItemTagSource.NONE;
    private final List<PlayerDataStorage.Type> playerStorages = new ArrayList<>();

    @NotNull
    public MachineEngineBuilder itemTags(@NotNull ItemTagSource source) {
        this.itemTags = Objects.requireNonNull(source);
        return this;
    }

    @NotNull
    public MachineEngineBuilder playerStorage(@NotNull PlayerDataStorage.Type storage) {
        // Duplicates are not filtered out; each call appends one more entry.
        this.playerStorages.add(Objects.requireNonNull(storage));
        return this;
    }

    @NotNull
    public MachineEngineBuilder addon(@NotNull AddonRegistration registration) {
        this.registrations.add(Objects.requireNonNull(registration));
        return this;
    }

    @NotNull
    public MachineEngineBuilder logger(@NotNull Logger logger) {
        this.logger = Objects.requireNonNull(logger);
        return this;
    }

    @NotNull
    public MachineEngineBuilder apiVersion(@NotNull Version apiVersion) {
        this.apiVersion = Objects.requireNonNull(apiVersion);
        return this;
    }

    @NotNull
    public MachineEngineBuilder definitions(
            @NotNull Supplier<List<DefinitionFile>> files,
            @NotNull DefinitionCompiler.ItemResolver items
    ) {
        this.definitions = Objects.requireNonNull(files);
        this.items = Objects.requireNonNull(items);
        return this;
    }

    @NotNull
    public CoreMachineEngine start() {
        // Works on a copy so that the definition registration appended below never enters
        // this.registrations.
        List<AddonRegistration> all = new ArrayList<>(this.registrations);
        if (this.definitions != null) {
            all.add(DefinitionCompiler.registration(
                    this.definitions,
                    this.items,
                    this.registrations.stream().map(AddonRegistration::addon).toList(),
                    this.apiVersion
            ));
        }
        // The java.util.logging logger is wrapped in the messageflow Logger type that the engine
        // expects.
        return CoreMachineEngine.start(List.copyOf(all), this.apiVersion, fr.syrelia.machineengine.libs.messageflow.logger.Logger.of(this.logger), this.itemTags, List.copyOf(this.playerStorages));
    }
}
