/*
 * Builds engines from YAML definition text and checks what DefinitionCompiler registers. Each text
 * is loaded into a YamlConfiguration and turned into a DefinitionFile the way the plugin reads a
 * file, then passed to MachineEngineBuilder and started. One test reads a valid file back from the
 * registries value by value. The other mixes in a file of faulty entries and a disabled file, and
 * checks that only the faulty entries are skipped, each reported as a DEFINITION_SKIPPED warning
 * at its file and path, while the valid file still loads.
 */
package fr.syrelia.machineengine.core.definition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syrelia.machineengine.api.definition.DefinitionFile;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.machine.PortDefinition;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.machine.StorageDefinition;
import fr.syrelia.machineengine.api.recipe.ProcessingRecipe;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.world.RelativeSide;
import fr.syrelia.machineengine.core.lifecycle.CoreMachineEngine;
import fr.syrelia.machineengine.core.lifecycle.MachineEngineBuilder;
import fr.syrelia.machineengine.paper.YamlDefinitions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.key.Key;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DefinitionCompilerTest {

    /**
     * A fully valid set: a category with scale 3, two resource types, one recipe type, a boiler
     * whose input storage filters on steam and whose output storage gives only a capacity, and a
     * recipe turning 2 steam into 1 ash over a duration of 20.
     */
    private static final String GOOD = """
            resource-categories:
              test:gas: {unit: mB, scale: 3}
            resource-types:
              test:steam: {category: test:gas, color: "#DDDDDD"}
              test:ash: {category: test:gas}
            recipe-types: [test:boiling]
            machines:
              test:boiler:
                storages:
                  input: {slots: 2, capacity: 1000, filter: {type: test:steam}}
                  output: {capacity: 500}
                ports:
                  in: {storage: input, direction: input, sides: [top, back]}
                behavior: {type: machineengine:processing, recipes: test:boiling, inputs: [input], output: output}
            recipes:
              test:boil:
                type: test:boiling
                duration: 20
                inputs: [{type: test:steam, amount: 2}]
                outputs: [{type: test:ash, amount: 1}]
            """;

    /**
     * Four faulty entries, each failing on its own: a storage without capacity, a machine id
     * without a namespace, a recipe whose input is test:coal, which no file defines, and a
     * multiblock whose controller is not a block id.
     */
    private static final String BAD = """
            machines:
              test:leaky:
                storages:
                  tank: {slots: 1}
                behavior: {type: machineengine:storage}
              crate:
                behavior: {type: machineengine:storage}
            recipes:
              test:burn:
                type: test:boiling
                inputs: [{type: test:coal}]
            multiblocks:
              test:oven:
                box: {casing: minecraft:bricks, faces: [minecraft:bricks], controller: "oven controller"}
            """;

    /**
     * Turned off by enabled: false, so its resource type must stay unregistered even though the
     * category it names is defined in GOOD.
     */
    private static final String OFF = """
            enabled: false
            resource-types:
              test:hidden: {category: test:gas}
            """;

    /** The YAML text read as the plugin reads a definitions file. */
    private static DefinitionFile file(String name, String yaml) {
        YamlConfiguration configuration = new YamlConfiguration();
        // Malformed YAML fails the test at once as an unchecked exception instead of a checked
        // InvalidConfigurationException.
        try {
            configuration.loadFromString(yaml);
        } catch (InvalidConfigurationException e) {
            throw new IllegalArgumentException(e);
        }
        // The name given here begins every diagnostic location, as in "bad.yml > machines.crate".
        return new DefinitionFile(name, YamlDefinitions.toData(configuration));
    }

    private static CoreMachineEngine start(DefinitionFile... files) {
        // All files come from one supplier, and ItemResolver.NONE is passed as the item resolver.
        return new MachineEngineBuilder()
                .definitions(() -> List.of(files), DefinitionCompiler.ItemResolver.NONE)
                .start();
    }

    @Test
    void definitionsCompileIntoResourcesMachinesAndRecipes() {
        RegistryAccess registries = start(file("test.yml", GOOD)).registries();

        ResourceType steam = registries.registry(Registries.RESOURCE_TYPE).getOrThrow(Key.key("test:steam"));
        ResourceType ash = registries.registry(Registries.RESOURCE_TYPE).getOrThrow(Key.key("test:ash"));
        assertEquals(Key.key("test:gas"), steam.category().key());
        assertEquals(3, steam.category().scale());
        // The "#DDDDDD" string is read as the int 0xDDDDDD.
        assertEquals(0xDDDDDD, steam.color());

        MachineType boiler = registries.registry(Registries.MACHINE_TYPE).getOrThrow(Key.key("test:boiler"));
        StorageDefinition input = boiler.storage("input").orElseThrow();
        // The output storage declares only a capacity, so its single slot is the default, while
        // input keeps its declared 2 slots and 1000 capacity.
        assertEquals(List.of(2, 1000L, 1, 500L), List.of(input.slots(), input.capacity(),
                boiler.storage("output").orElseThrow().slots(), boiler.storage("output").orElseThrow().capacity()));
        // With empty tags, the filter accepts steam and rejects ash.
        assertTrue(input.filter().test(steam.variant(), ResourceTags.EMPTY));
        assertFalse(input.filter().test(ash.variant(), ResourceTags.EMPTY));
        PortDefinition port = boiler.ports().getFirst();
        assertEquals("input", port.storage());
        assertEquals(PortDirection.INPUT, port.direction());
        // Compared as a set, so the order of top and back in the YAML does not matter.
        assertEquals(Set.of(RelativeSide.TOP, RelativeSide.BACK), port.sides());

        ProcessingRecipe boil = (ProcessingRecipe) registries.registry(Registries.RECIPE).getOrThrow(Key.key("test:boil"));
        assertEquals(Key.key("test:boiling"), boil.type().key());
        assertEquals(20, boil.duration());
        assertEquals(2, boil.inputs().getFirst().amount());
        assertTrue(boil.inputs().getFirst().predicate().test(steam.variant(), ResourceTags.EMPTY));
        // The whole output list is compared: exactly one stack of 1 ash.
        assertEquals(List.of(ash.stack(1)), boil.outputs());
    }

    @Test
    void badEntriesAreReportedWhileTheRestLoads() {
        CoreMachineEngine engine = start(file("test.yml", GOOD), file("bad.yml", BAD), file("off.yml", OFF));

        // DefinitionCompiler.ADDON is the only enabled add-on, even with a disabled file among the
        // three.
        assertEquals(Set.of(DefinitionCompiler.ADDON), engine.enabledAddons());
        RegistryAccess registries = engine.registries();
        // GOOD's entries still register although bad.yml, started alongside, has failures.
        assertTrue(registries.registry(Registries.MACHINE_TYPE).contains(Key.key("test:boiler")));
        assertTrue(registries.registry(Registries.RECIPE).contains(Key.key("test:boil")));
        assertFalse(registries.registry(Registries.MACHINE_TYPE).contains(Key.key("test:leaky")));
        assertFalse(registries.registry(Registries.RECIPE).contains(Key.key("test:burn")));
        // test:hidden is absent because off.yml is disabled, and it is not expected among the
        // skipped warnings either.
        assertFalse(registries.registry(Registries.RESOURCE_TYPE).contains(Key.key("test:hidden")));
        assertFalse(registries.registry(Registries.MULTIBLOCK_TYPE).contains(Key.key("test:oven")));

        Map<String, String> skipped = new LinkedHashMap<>();
        // Warnings of other codes are ignored; the map is keyed by location, so a second warning
        // at the same place replaces the first.
        for (Diagnostic warning : engine.startupReport().warnings()) {
            if (warning.code().equals(DiagnosticCodes.DEFINITION_SKIPPED)) {
                skipped.put(warning.location(), warning.message());
            }
        }
        // Exactly these four locations are skipped, each written as file name, " > ", section and
        // entry key.
        assertEquals(Set.of("bad.yml > machines.test:leaky", "bad.yml > machines.crate", "bad.yml > recipes.test:burn",
                "bad.yml > multiblocks.test:oven"), skipped.keySet());
        // Each message is checked only for a fragment naming its fault.
        assertTrue(skipped.get("bad.yml > machines.test:leaky").contains("storages.tank.capacity is required"));
        assertTrue(skipped.get("bad.yml > machines.crate").contains("not a namespaced key"));
        assertTrue(skipped.get("bad.yml > recipes.test:burn").contains("test:coal"));
        assertTrue(skipped.get("bad.yml > multiblocks.test:oven").contains("box.controller must be a block id"));
    }
}
