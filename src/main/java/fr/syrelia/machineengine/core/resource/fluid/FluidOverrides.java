package fr.syrelia.machineengine.core.resource.fluid;

import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffect;
import fr.syrelia.machineengine.api.resource.fluid.FluidLook;
import fr.syrelia.machineengine.api.resource.fluid.FluidMixing;
import fr.syrelia.machineengine.api.resource.fluid.FluidPhysics;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Per-fluid overrides from `fluids.yml`.
 *
 * <p>The shape is {@code fluids.<fluid key>.<attribute>}. Every override goes through the same parser as
 * the fluid's own definition: a malformed or ill-targeted entry is a file problem and leaves the
 * registered fluid untouched.</p>
 *
 * <p>Only {@link FluidType}s are overridable.</p>
 */
public final class FluidOverrides {

    /** No overrides at all. */
    public static final FluidOverrides NONE = new FluidOverrides(Map.of());

    /**
     * Maps a registered fluid instance to its overridden copy. Only fluids named in the file get
     * an entry.
     */
    private final Map<FluidType, FluidType> effective;

    private FluidOverrides(Map<FluidType, FluidType> effective) {
        this.effective = effective;
    }

    /**
     * Overrides for every fluid of the registry.
     *
     * @param root       the parsed fluids.yml
     * @param registries the registries holding the fluids
     * @param report     receives the problems found
     */
    public static @NotNull FluidOverrides parse(@NotNull DataMap root, @NotNull RegistryAccess registries,
                                                @NotNull Consumer<Diagnostic> report) {
        DataValue raw = root.get("fluids").orElse(null);
        if (raw == null) {
            // A missing section is not a problem: no overrides, no warning.
            return NONE;
        }
        // Not a map is worth a problem: a typo there would otherwise disable every override in silence.
        if (!(raw instanceof DataMap fluids)) {
            report.accept(warning("fluids.yml > fluids", "must be a map of <fluid key>: <overrides>"));
            return NONE;
        }
        // Identity keys: lookups match only the exact instance held by the registry.
        Map<FluidType, FluidType> effective = new IdentityHashMap<>();
        // Each entry is judged on its own; a return below skips only that entry.
        fluids.entries().forEach((name, spec) -> {
            String where = "fluids.yml > fluids." + name;
            Result<Key> key = Codecs.parseKey(name);
            // The colon check refuses bare names such as "water" even when parseKey accepts them.
            if (key.isErr() || !name.contains(":")) {
                report.accept(warning(where, "'" + name + "' is not a fluid key (namespace:fluid/name)"));
                return;
            }
            ResourceType type = registries.registry(Registries.RESOURCE_TYPE).get(key.value()).orElse(null);
            // Also true for null, so an unknown key lands here too, with its own message.
            if (!(type instanceof FluidType fluid)) {
                report.accept(warning(where, type == null
                        ? "no fluid " + name + " is registered"
                        : name + " is not a fluid"));
                return;
            }
            // The override applies to the registered fluid: copy keeps everything it declared, and only the
            // attributes the file overrides change.
            if (!(spec instanceof DataMap map)) {
                report.accept(warning(where, "must be a map of fields"));
                return;
            }
            // The override is applied to a copy of the registered fluid, with that fluid as the
            // base. The registered fluid itself is never changed.
            Result<FluidType.Builder> applied = FluidSpecParser.apply(
                    FluidType.builder(fluid.key()).copy(fluid), map, registries, fluid);
            if (applied.isErr()) {
                report.accept(warning(where, applied.error().message()));
                return;
            }
            // build() can refuse the combined values. Those two exceptions become a warning for
            // this entry, and the other entries still apply.
            try {
                effective.put(fluid, applied.value().build());
            } catch (IllegalArgumentException | IllegalStateException error) {
                report.accept(warning(where, error.getMessage()));
            }
        });
        return new FluidOverrides(effective);
    }

    /** The fluids that were overridden. */
    public @NotNull Set<FluidType> overridden() {
        return effective.keySet();
    }

    /** Physics of a fluid, override applied when there is one. */
    public @NotNull FluidPhysics physics(@NotNull FluidType fluid) {
        return effective(fluid).physics();
    }

    /** Look of a fluid, override applied when there is one. */
    public @NotNull FluidLook look(@NotNull FluidType fluid) {
        return effective(fluid).look();
    }

    /** Mixing rules of a fluid, override applied when there is one. */
    public @NotNull FluidMixing mixing(@NotNull FluidType fluid) {
        return effective(fluid).mixing();
    }

    /** Effects of a fluid, override applied when there is one. */
    public @NotNull List<FluidEffect> effects(@NotNull FluidType fluid) {
        return effective(fluid).effects();
    }

    private FluidType effective(FluidType fluid) {
        // A fluid with no override answers with itself, so every getter always has a value.
        return effective.getOrDefault(fluid, fluid);
    }

    private static Diagnostic warning(String where, String message) {
        return Diagnostic.warning(DiagnosticCodes.DEFINITION_SKIPPED, "Skipped: " + message)
                .location(where).build();
    }
}
