/*
 * Checks how engine startup resolves addons. Each test builds an engine from addon registrations
 * with MachineEngineBuilder and starts it. It then compares the enabled and disabled addon ids,
 * and the startup error codes grouped by the addon that reported them. The first test covers
 * missing requirements, cycles, API ranges and dependency version ranges. The second covers a
 * registration callback that throws after it has already registered content. NOTHING is the shared
 * do-nothing callback for addons that exist only to be resolved.
 */
package fr.syrelia.machineengine.core.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.addon.RegistrationContext;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.resource.BuiltInResources;
import fr.syrelia.machineengine.api.resource.ResourceType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.key.Key;

import org.junit.jupiter.api.Test;

class AddonResolutionTest {

    /**
     * Every test addon has version 1.0.0, so requirement ranges are checked against it: the first
     * test expects [1.0,2.0) to accept it and 2.0 to reject it.
     */
    private static AddonRegistration.Builder addon(String name) {
        return AddonRegistration.builder(name, "1.0.0");
    }

    private static final Consumer<RegistrationContext> NOTHING = context -> { };

    /** The codes of the startup errors, by the addon they name. */
    private static Map<String, Set<Key>> errors(CoreMachineEngine engine) {
        // Groups by the string form of each diagnostic's source, which the assertions match
        // against addon names. Several codes for one addon collapse into a set, so neither order
        // nor repeats matter.
        return engine.startupReport().errors().stream().collect(Collectors.groupingBy(
                diagnostic -> String.valueOf(diagnostic.source()),
                Collectors.mapping(Diagnostic::code, Collectors.toSet())));
    }

    private static Set<AddonId> ids(String... names) {
        // Builds an unordered set to match disabledAddons, whose order is not checked; Set.of
        // throws if a name is given twice.
        return Set.of(names).stream().map(AddonId::new).collect(Collectors.toSet());
    }

    @Test
    void unresolvableAddonsAreDisabledWithTheirReasons() {
        // Of the eight addons only base and user can resolve. needsGhost requires an addon never
        // submitted, child requires needsGhost, cycleA and cycleB require each other, futureApi
        // asks for API 2.0.0 or later, and wantsNewBase asks base for 2.0.
        CoreMachineEngine engine = new MachineEngineBuilder()
                // Submitted before what it needs: resolution still registers base first.
                .addon(addon("user").requires("base", "[1.0,2.0)").after("ghost").register(NOTHING).build())
                .addon(addon("base").register(NOTHING).build())
                .addon(addon("needsGhost").requires("ghost", "*").register(NOTHING).build())
                .addon(addon("child").requires("needsGhost", "*").register(NOTHING).build())
                .addon(addon("cycleA").requires("cycleB", "*").register(NOTHING).build())
                .addon(addon("cycleB").requires("cycleA", "*").register(NOTHING).build())
                .addon(addon("futureApi").requiresApi("[2.0.0,)").register(NOTHING).build())
                .addon(addon("wantsNewBase").requires("base", "2.0").register(NOTHING).build())
                .start();

        // Compared as a list, so the order of enabledAddons is asserted. user's after("ghost")
        // names an absent addon, and that alone does not disable it.
        assertEquals(List.of(new AddonId("base"), new AddonId("user")), List.copyOf(engine.enabledAddons()));
        assertEquals(ids("needsGhost", "child", "cycleA", "cycleB", "futureApi", "wantsNewBase"),
                engine.disabledAddons());
        // Each disabled addon carries exactly one code. child gets DEPENDENCY_DISABLED rather than
        // MISSING_DEPENDENCY because needsGhost was submitted and then disabled.
        assertEquals(Map.of(
                "needsGhost", Set.of(DiagnosticCodes.MISSING_DEPENDENCY),
                "child", Set.of(DiagnosticCodes.DEPENDENCY_DISABLED),
                "cycleA", Set.of(DiagnosticCodes.DEPENDENCY_CYCLE),
                "cycleB", Set.of(DiagnosticCodes.DEPENDENCY_CYCLE),
                "futureApi", Set.of(DiagnosticCodes.INCOMPATIBLE_API),
                "wantsNewBase", Set.of(DiagnosticCodes.INCOMPATIBLE_DEPENDENCY)), errors(engine));
    }

    @Test
    void failingCallbackDisablesItsDependentsAndLeavesNoContent() {
        Key half = Key.key("broken", "half");
        CoreMachineEngine engine = new MachineEngineBuilder()
                .addon(addon("broken").register(context -> {
                    // The type is registered before the throw, so the final assertion proves that
                    // a failed callback's partial registrations do not stay in the registry.
                    context.resourceTypes().register(ResourceType.of(half, BuiltInResources.get().energyCategory()));
                    throw new IllegalStateException("boom");
                }).build())
                .addon(addon("dependent").requires("broken", "*").register(NOTHING).build())
                .addon(addon("optional").after("broken").register(NOTHING).build())
                .start();

        assertEquals(ids("broken", "dependent"), engine.disabledAddons());
        assertEquals(Set.of(new AddonId("optional")), engine.enabledAddons());
        assertEquals(Map.of(
                "broken", Set.of(DiagnosticCodes.REGISTRATION_FAILED),
                "dependent", Set.of(DiagnosticCodes.DEPENDENCY_DISABLED)), errors(engine));
        assertFalse(engine.registries().registry(Registries.RESOURCE_TYPE).contains(half));
    }
}
