/*
 * Drives world fluids through console scripts: fluids.yml effect overrides, bucket placement with
 * its gap and conflict messages, the fluid subcommands across a chunk unload, a mixing reaction,
 * the client biome bridge for three Minecraft versions, and the disabled state. Several tests
 * write definitions/fluids.yml or config.yml before the run to add test fluids or change
 * world-fluids settings. STAND_IN_ACID is a shared script that concat extends, so a later run can
 * append a reload.
 */
package fr.syrelia.machineengine.paper.fluid;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** World fluids through the console: fluids.yml, buckets and the placement rules, reactions, effects, the chunk codec,
 * the bridges and {@code /machineengine fluid}. */
class WorldFluidsTest {

    /** Alex fills the water at 6 64 6 with the example acid and stands in it. */
    private static final String[] STAND_IN_ACID = {"join Alex", "op Alex", "place Alex minecraft:stone 6 63 6",
            "place Alex minecraft:water 6 64 6", "as Alex machineengine fluid fill acid", "hold Alex 8",
            "use Alex 6 63 6", "tick 25"};

    @TempDir
    Path folder;

    @Test
    void writesFluidsYmlAndAppliesItsOverridesToTheEffects() throws Exception {
        // The first run writes fluids.yml with commented example entries and applies the default
        // acid damage of 1.0, taking Alex from 20 to 19 health.
        String first = StandInServer.run(folder, STAND_IN_ACID);
        Path settings = folder.resolve("plugins/MachineEngine/fluids.yml");
        assertTrue(Files.readString(settings).contains("#  example:acid:\n"), first);
        assertTrue(first.contains("[damage Alex] 1.0 (health 19.0)"), first);

        // Overwriting the file sets the acid damage to 3 and adds an unregistered fluid. The
        // reload must skip that fluid with a message and still count the acid as the one override,
        // so Alex's health goes from 20 to 17.
        Files.writeString(settings, "fluids:\n  example:acid:\n    effects: [{type: machineengine:damage, amount: 3}]\n"
                + "  example:nope: {}\n");
        // The 3.0 damage comes during the standing ticks before the appended reload, so the
        // overrides already apply at startup. The reload only produces the summary line asserted
        // below.
        String second = StandInServer.run(folder, concat(STAND_IN_ACID, "machineengine reload fluids"));
        assertTrue(second.contains("[damage Alex] 3.0 (health 17.0)"), second);
        assertTrue(second.contains("fluids.yml > fluids.example:nope: Skipped: no fluid example:nope is registered"),
                second);
        assertTrue(second.contains("[console] [MachineEngine] Reloaded fluids.yml: 1 fluid(s) overridden."), second);
    }

    @Test
    void bucketsPourAndTakeBackFluidsWithinTheGapAndConflictRules() throws Exception {
        Path definitions = Files.createDirectories(folder.resolve("plugins/MachineEngine/definitions"));
        // Adds two placeable test fluids, oil and slime.
        Files.writeString(definitions.resolve("fluids.yml"), "resource-types:\n"
                + "  test:oil: {color: \"#202020\", fluid: {world: placeable}}\n"
                + "  test:slime: {color: \"#40FF40\", fluid: {world: placeable}}\n");
        // The oil pour at 6 63 6 is refused while water sits at 7 64 7 and succeeds once that
        // water is broken. Slime at 9 63 9 is refused near the oil. The empty bucket then takes
        // the oil back, and the slime pours. Finally, 2304 stone, 36 stacks of 64, fill the
        // inventory before the last oil bucket is given.
        String out = StandInServer.run(folder, "join Alex", "op Alex", "place Alex minecraft:water 7 64 7",
                "as Alex machineengine fluid bucket oil", "use Alex 6 63 6", "break Alex 7 64 7", "use Alex 6 63 6",
                "tick 1", "as Alex machineengine fluid bucket slime", "hold Alex 1", "use Alex 9 63 9",
                "hold Alex 0", "use Alex 6 64 6", "hold Alex 1", "use Alex 9 63 9",
                "give Alex minecraft:stone 2304", "as Alex machineengine fluid bucket oil");
        assertTrue(out.contains("[to Alex] [MachineEngine] Plain water is too close"), out);
        assertTrue(out.contains("[bucket Alex] poured at 6 64 6: minecraft:bucket"), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] test:oil is too close: different fluids keep about 8 blocks"
                + " apart"), out);
        assertTrue(out.contains("[bucket Alex] filled at 6 64 6: minecraft:water_bucket test:oil bucket"), out);
        assertTrue(out.contains("[bucket Alex] poured at 9 64 9: minecraft:bucket"), out);
        // With no free slot, the bucket the command gives falls at Alex's feet.
        assertTrue(out.contains("] minecraft:water_bucket x 1 test:oil bucket"), out);
    }

    @Test
    void commandsKeepFluidsAcrossChunkReloadsAndLavaReacts() throws Exception {
        // The first fill runs from the console and must be refused because the sender is not a
        // player. Show turns the placement grid on, and after 6 ticks it is turned off. Fluid info
        // after the chunk unload and load must still find the acid at 6 64 6.
        String out = StandInServer.run(folder, "join Alex", "op Alex", "machineengine fluid fill acid",
                "place Alex minecraft:stone 6 63 6", "place Alex minecraft:water 6 64 6",
                "as Alex machineengine fluid fill acid", "tick 1", "as Alex machineengine fluid show acid", "tick 6",
                "as Alex machineengine fluid show", "chunk unload 0 0", "chunk load 0 0",
                "as Alex machineengine fluid info", "tick 1", "place Alex minecraft:lava 7 64 6", "tick 5",
                "as Alex machineengine fluid info", "tick 1", "as Alex machineengine fluid clear", "tick 1",
                "as Alex machineengine fluid info", "as Alex machineengine fluid drain");
        assertTrue(out.contains("[console] [MachineEngine] Only players can do that."), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] 1 water blocks are now example:acid."), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] Placement grid for example:acid at your feet"), out);
        assertTrue(out.lines().anyMatch(line -> line.startsWith("[action bar Alex]")
                && line.contains("example:acid: ") && line.contains(" can go, ")), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] Placement grid off."), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] 6 64 6: example:acid; its color area"), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] 7 64 6: -; "), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] The placeable fluids of world are turning back"), out);
        assertTrue(out.contains(" biome updates sent; 0 fluid blocks loaded here."), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] Usage: /machineengine fluid [info | show"), out);
    }

    @Test
    void aFluidReactionTurnsTheWaterItFlowsIntoIntoTheFluidItNames() throws Exception {
        Path definitions = Files.createDirectories(folder.resolve("plugins/MachineEngine/definitions"));
        Files.writeString(definitions.resolve("fluids.yml"), "resource-types:\n"
                + "  test:acid: {color: \"#7FD13B\", fluid: {world: placeable}}\n"
                + "  test:brine: {color: \"#E0E0FF\", fluid: {world: placeable,\n"
                + "      mixing: [{with: water, result: machineengine:fluid, fluid: test:acid}]}}\n");
        // Allowing conflicts and a gap of 0 lets the brine be poured next to the flowing water
        // without the placement rules refusing it.
        Files.writeString(folder.resolve("plugins/MachineEngine/config.yml"),
                "world-fluids:\n  conflict: allow\n  fluid-gap: 0\n");
        // The water flows from 9 64 6 to level 2 at 7 64 6; the brine poured at 6 64 6 flows into it.
        String out = StandInServer.run(folder, "join Alex", "op Alex", "place Alex minecraft:stone 7 63 6",
                "place Alex minecraft:stone 8 63 6", "place Alex minecraft:stone 9 63 6",
                "place Alex minecraft:water 9 64 6", "tick 10", "as Alex machineengine fluid bucket brine",
                "use Alex 6 63 6", "tick 5", "hold Alex 5", "use Alex 7 64 6", "as Alex machineengine fluid info", "tick 1");
        // Info at 7 64 6, where the water had flowed, names test:acid, the result of the brine's
        // mixing rule with water.
        assertTrue(out.contains("[to Alex] [MachineEngine] 7 64 6: test:acid; "), out);
    }

    @Test
    void sendsTheFluidBiomesThroughEachBridge() throws Exception {
        // Each version runs in its own subfolder so their files do not mix. 1.21.4 reports no
        // version module and the other two report theirs, yet all three must send the same biomes
        // packet.
        for (String version : List.of("1.20.6", "26.3", "1.21.4")) {
            String out = StandInServer.run(folder.resolve(version), List.of("--minecraft-version", version),
                    "join Alex", "op Alex", "place Alex minecraft:water 8 64 8", "as Alex machineengine fluid fill acid",
                    "tick 12", "machineengine fluid info");
            assertTrue(out.contains(version.equals("1.21.4") ? "No version module for Minecraft 1.21.4"
                    : "Minecraft " + version + ": version module " + version), out);
            assertTrue(out.contains("client biomes 5 + 3;"), out);
            assertTrue(out.contains("[packet Alex] biomes of chunk 0 0: [0, 5]"), out);
        }
    }

    @Test
    void staysOffWhenDisabled() throws Exception {
        // With world-fluids disabled, both commands report fluids as off and no fluids.yml is
        // written, unlike the first test, whose run creates that file.
        Files.createDirectories(folder.resolve("plugins/MachineEngine"));
        Files.writeString(folder.resolve("plugins/MachineEngine/config.yml"), "world-fluids:\n  enabled: false\n");
        String out = StandInServer.run(folder, "machineengine fluid info", "machineengine reload fluids");
        assertTrue(out.contains("[console] [MachineEngine] World fluids are not running on this server"), out);
        assertTrue(out.contains("[console] [MachineEngine] World fluids are off"), out);
        assertFalse(Files.exists(folder.resolve("plugins/MachineEngine/fluids.yml")), out);
    }

    private static String[] concat(String[] lines, String... more) {
        // Makes an array long enough for both inputs that starts as a copy of lines, then copies
        // more in after them, leaving both inputs unchanged.
        String[] all = Arrays.copyOf(lines, lines.length + more.length);
        System.arraycopy(more, 0, all, lines.length, more.length);
        return all;
    }
}
