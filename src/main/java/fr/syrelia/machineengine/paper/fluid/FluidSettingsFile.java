/*
 * Loads overrides of each fluid's settings from a YAML file in the plugin folder and serves them
 * through a wrapped world access. install builds the instance and runs reload once before
 * WorldFluids.setAccess wraps the vanilla-only access. When the file is missing, reload writes a
 * commented template listing the placeable fluids and then parses the file into the volatile
 * current field. The wrapper forwards block operations to the wrapped access and reads physics,
 * look, mixing and effects from current on every call, so a reload applies to existing wrappers.
 */
package fr.syrelia.machineengine.paper.fluid;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.diagnostic.ValidationReport;
import fr.syrelia.machineengine.api.paper.WorldFluids;
import fr.syrelia.machineengine.api.paper.event.WorldFluidPlaceEvent;
import fr.syrelia.machineengine.api.paper.event.WorldFluidRemoveEvent;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffect;
import fr.syrelia.machineengine.api.resource.fluid.FluidLook;
import fr.syrelia.machineengine.api.resource.fluid.FluidMixing;
import fr.syrelia.machineengine.api.resource.fluid.FluidPhysics;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.api.resource.fluid.Viscosity;
import fr.syrelia.machineengine.core.resource.fluid.FluidOverrides;
import fr.syrelia.machineengine.paper.YamlDefinitions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.block.Block;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The `fluids.yml` file: overrides on top of the fluid definitions. It is created when missing
 * with the list of placeable fluids and the settings each one has right now.
 */
public final class FluidSettingsFile {

    /** The file name, in the plugin folder. */
    public static final String FILE = "fluids.yml";

    private final Path file;
    private final MachineEngine engine;
    /**
     * Starts as FluidOverrides.NONE so the wrapper can answer before any file has been parsed. It
     * is volatile so that a replacement made by reload is visible to any thread reading through
     * the access.
     */
    private volatile FluidOverrides current = FluidOverrides.NONE;

    private FluidSettingsFile(Path file, MachineEngine engine) {
        this.file = file;
        this.engine = engine;
    }

    /// Creates a missing file, loads the overrides, and wraps the vanilla world access so the
    /// fluid settings come from those overrides. `report` receives the diagnostics.
    public static @NotNull FluidSettingsFile install(@NotNull Path dataFolder, @NotNull MachineEngine engine,
                                                     @NotNull List<Diagnostic> report) {
        FluidSettingsFile settings = new FluidSettingsFile(dataFolder.resolve(FILE), engine);
        // The first load's diagnostics go into the caller's list. If the file cannot be read here,
        // current stays NONE.
        report.addAll(settings.reload().diagnostics());
        // Wraps the vanilla-only access. A later attach call swaps in a wrapper around another
        // access but reads the same overrides field.
        WorldFluids.setAccess(settings.access(WorldFluids.vanillaOnly()));
        return settings;
    }

    /// Keeps the overrides but wraps another world access.
    public void attach(@NotNull WorldFluids.Access blocks) {
        // The new wrapper shares this instance's current field, so overrides from earlier and
        // later reloads both apply to it.
        WorldFluids.setAccess(access(blocks));
    }

    public static void uninstall() {
        // Clears the installed access only; this instance still holds its overrides.
        WorldFluids.setAccess(null);
    }

    public @NotNull FluidOverrides current() {
        return current;
    }

    /// Re-reads the file and recreates the template when it is missing. Returns the file's own
    /// diagnostics: a file that cannot be read keeps the previous overrides.
    public @NotNull ValidationReport reload() {
        List<Diagnostic> diagnostics = new ArrayList<>();
        try {
            // The template is written only when the file is absent, so an existing file is never
            // overwritten. createDirectories creates the plugin folder on the first run.
            if (Files.notExists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, template(placeableFluids()), StandardCharsets.UTF_8);
            }
            YamlConfiguration yaml = new YamlConfiguration();
            // Malformed YAML makes loadFromString throw InvalidConfigurationException, which the
            // catch below turns into a diagnostic.
            yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
            DataMap root = YamlDefinitions.toData(yaml);
            // current is replaced only after the file was read and the YAML parsed. Problems that
            // parse reports land in the same diagnostics list as read errors.
            current = FluidOverrides.parse(root, engine.registries(), diagnostics::add);
        } catch (IOException | InvalidConfigurationException e) {
            // An I/O or YAML syntax failure leaves current untouched. It becomes a single error
            // diagnostic located at the file name.
            diagnostics.add(Diagnostic.error(DiagnosticCodes.DEFINITION_SKIPPED,
                            "fluids.yml could not be read; the previous overrides stay: " + e.getMessage())
                    .location(FILE)
                    .build());
        }
        return ValidationReport.of(diagnostics);
    }

    private List<FluidType> placeableFluids() {
        List<FluidType> fluids = new ArrayList<>();
        // Walks every registered resource type, keeping only placeable fluids in the registry's
        // iteration order for the template.
        for (ResourceType type : engine.registries().registry(Registries.RESOURCE_TYPE).values()) {
            if (type instanceof FluidType fluid && fluid.placeable()) {
                fluids.add(fluid);
            }
        }
        return fluids;
    }

    /// Same terrain access, fluid settings read from the current overrides.
    WorldFluids.Access access(WorldFluids.Access blocks) {
        return new WorldFluids.Access() {

            // The four block operations pass straight through to the wrapped access; only the
            // setting lookups below are redirected.
            @Override
            public @Nullable ResourceType at(@NotNull Block block) {
                return blocks.at(block);
            }

            @Override
            public WorldFluids.@NotNull Placement canPlace(@NotNull Block block, @NotNull FluidType fluid) {
                return blocks.canPlace(block, fluid);
            }

            @Override
            public boolean place(@NotNull Block block, @NotNull FluidType fluid,
                                 WorldFluidPlaceEvent.@NotNull Cause cause) {
                return blocks.place(block, fluid, cause);
            }

            @Override
            public @Nullable ResourceType take(@NotNull Block block, WorldFluidRemoveEvent.@NotNull Cause cause) {
                return blocks.take(block, cause);
            }

            // Reads current at call time, not when the wrapper was built, so each reload shows up
            // immediately.
            @Override
            public @NotNull FluidPhysics physics(@NotNull FluidType fluid) {
                return current.physics(fluid);
            }

            @Override
            public @NotNull FluidLook look(@NotNull FluidType fluid) {
                return current.look(fluid);
            }

            @Override
            public @NotNull FluidMixing mixing(@NotNull FluidType fluid) {
                return current.mixing(fluid);
            }

            @Override
            public @NotNull List<FluidEffect> effects(@NotNull FluidType fluid) {
                return current.effects(fluid);
            }
        };
    }

    /**
     * The commented template written when the file is missing: the examples stay comments until
     * they are copied under `fluids:`.
     */
    static @NotNull String template(@NotNull List<FluidType> fluids) {
        StringBuilder out = new StringBuilder();
        out.append("""
                # Overrides of each fluid's settings, on top of its definition (code or definitions YAML).
                # Write only the fields to change; the others keep the definition's values.
                #
                # /machineengine reload fluids
                #   physics, mixing, effects  apply at once
                #   look (textures, tint, opacity, glow, frame-time)  after the resource pack is rebuilt
                #   look.fog  after players rejoin
                # world and bucket can't be changed here: set them in the definition (restart).
                #
                # Fields:
                #   look: { still, flow, texture, tint: "#RRGGBB", opacity: 0-1, glow: 0-1, fog: "#RRGGBB", frame-time }
                #     texture: a resource pack key (mymod:block/oil_still) or { source: recolor, pattern: lava, from, to }
                #   physics:
                #     viscosity: { speed, gravity, jump, swim: 0-1, damping: 0-0.9, entity-drag: 0-0.9 }
                #     spread: { ticks: 5+, range: 1-7 }
                #     infinite-source: true | false
                #     mixed-source: none | water
                #   mixing: [ { with: water | any | "#<tag>" | <fluid key>, result: stop | flow | block | fluid, ... } ]
                #   effects: [ { type: potion | damage | fire | freeze, ... } ]
                #
                """);
        // With no placeable fluid the template carries a single note line and no example blocks.
        if (fluids.isEmpty()) {
            out.append("# No placeable fluid is registered yet.\n");
        } else {
            out.append("# The placeable fluids and their current values (copy a block under \"fluids:\" and remove the #):\n");
            for (FluidType fluid : fluids) {
                // The example values come from the fluid's own definition, not from the current
                // overrides. The template therefore shows the defaults that an override would
                // replace.
                FluidLook look = fluid.look();
                Viscosity v = fluid.physics().viscosity();
                out.append("#  ").append(fluid.key().asString()).append(":\n");
                // tint and fog are resolved against the fluid's base color by tintFor and fogFor,
                // so the written colors are the effective ones.
                out.append("#    look: { opacity: ").append(number(look.opacity()))
                        .append(", glow: ").append(number(look.glow()))
                        .append(", tint: \"").append(color(look.tintFor(fluid.color()))).append('"')
                        .append(", fog: \"").append(color(look.fogFor(fluid.color()))).append("\" }\n");
                out.append("#    physics:\n");
                out.append("#      viscosity: { speed: ").append(number(v.speed()))
                        .append(", gravity: ").append(number(v.gravity()))
                        .append(", jump: ").append(number(v.jump()))
                        .append(", swim: ").append(number(v.swim()))
                        .append(", damping: ").append(number(v.damping()))
                        .append(", entity-drag: ").append(number(v.entityDrag())).append(" }\n");
                out.append("#      spread: { ticks: ").append(fluid.physics().spread().ticks())
                        .append(", range: ").append(fluid.physics().spread().range()).append(" }\n");
                out.append("#      infinite-source: ").append(fluid.physics().infiniteSource()).append('\n');
                // The enum name is lowercased with Locale.ROOT so the output does not depend on
                // the server locale and matches the none | water spelling in the header.
                out.append("#      mixed-source: ").append(fluid.physics().mixedSource().name().toLowerCase(Locale.ROOT)).append('\n');
            }
        }
        // Ends with an empty fluids map, so a fresh file parses to no overrides until a block is
        // uncommented beneath it.
        out.append("\nfluids: {}\n");
        return out.toString();
    }

    private static String number(double value) {
        // A whole value prints without a decimal part, while others keep Java's default form: 1.0
        // gives "1", and 0.25 gives "0.25".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static String color(int rgb) {
        // Masks to the low 24 bits and pads to six uppercase hex digits: 0xFF3366 gives "#FF3366",
        // and 0x0000FF gives "#0000FF".
        return String.format("#%06X", rgb & 0xFFFFFF);
    }
}
