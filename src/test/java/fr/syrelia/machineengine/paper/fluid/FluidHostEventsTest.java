/*
 * Three scripted runs check world fluids against vanilla mechanics: a dispenser firing an acid
 * bucket, a fluid bucket used on a cauldron, and sources forming between two fluid sources. Each
 * run prints bracketed event lines such as [dispenser ...] and [bucket ...], which the assertions
 * match.
 */
package fr.syrelia.machineengine.paper.fluid;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** World fluids through the host's events: dispensers, cauldrons and water sources that form between two others. */
class FluidHostEventsTest {

    @TempDir
    Path folder;

    @Test
    void aDispenserPoursAFluidBucketAndScoopsTheFluidBack() throws Exception {
        // The dispenser at 7 64 8 faces east, so each shot lands at 8 64 8. The shots are one tick
        // apart, so the plugin's follow-up on one shot runs before the next.
        String out = StandInServer.run(folder, "join Alex", "op Alex", "place Alex minecraft:dispenser 7 64 8 east",
                "as Alex machineengine fluid bucket acid", "dispense Alex 7 64 8", "tick 1", "dispense Alex 7 64 8",
                "tick 1", "dispense Alex 7 64 8", "tick 1", "attack Alex 8 64 8", "as Alex machineengine fluid info",
                "tick 1");
        // The plugin cancels the shot of the empty bucket left by the pour and fills it with the acid a tick later, so
        // the third shot pours the acid again.
        assertEquals(2, out.split("\\[dispenser 7 64 8] poured at 8 64 8: minecraft:bucket", -1).length - 1, out);
        assertTrue(out.contains("[dispenser 7 64 8] minecraft:bucket: cancelled"), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] 8 64 8: example:acid;"), out);
    }

    @Test
    void aFluidBucketIsNotPouredIntoACauldron() throws Exception {
        // The acid bucket is used on the cauldron first, then slot 1 holds the water bucket given
        // afterwards, so the same cauldron refuses one bucket and accepts the other.
        String out = StandInServer.run(folder, "join Alex", "op Alex", "place Alex minecraft:cauldron 8 64 8",
                "as Alex machineengine fluid bucket acid", "use Alex 8 64 8", "give Alex minecraft:water_bucket",
                "hold Alex 1", "use Alex 8 64 8");
        assertTrue(out.contains("[bucket Alex] the cauldron at 8 64 8 refused it"), out);
        assertTrue(out.contains("[bucket Alex] filled the cauldron at 8 64 8: minecraft:bucket"), out);
    }

    @Test
    void aSourceFormsBetweenTwoSourcesOnlyOfAFluidWithInfiniteSources() throws Exception {
        // The two test fluids differ only in infinite-source: oil keeps the default, and tar sets
        // it to false.
        Path definitions = Files.createDirectories(folder.resolve("plugins/MachineEngine/definitions"));
        Files.writeString(definitions.resolve("fluids.yml"), "resource-types:\n"
                + "  test:oil: {color: \"#202020\", fluid: {world: placeable}}\n"
                + "  test:tar: {color: \"#101010\", fluid: {world: placeable, physics: {infinite-source: false}}}\n");
        // Each fluid gets two sources with one block between them over stone: 7 and 9 for oil, 23
        // and 25 for tar. After 10 ticks an empty bucket is used on the oil's middle block at 8 64
        // 8 and on the tar's middle block at 24 64 8.
        String out = StandInServer.run(folder, "join Alex", "op Alex", "place Alex minecraft:stone 8 63 8",
                "place Alex minecraft:water 7 64 8", "as Alex machineengine fluid fill oil",
                "place Alex minecraft:water 9 64 8", "as Alex machineengine fluid fill oil",
                "place Alex minecraft:stone 24 63 8", "place Alex minecraft:water 23 64 8",
                "as Alex machineengine fluid fill tar", "place Alex minecraft:water 25 64 8",
                "as Alex machineengine fluid fill tar", "tick 10", "give Alex minecraft:bucket", "use Alex 24 64 8",
                "use Alex 8 64 8");
        assertTrue(out.contains("[bucket Alex] filled at 8 64 8: minecraft:water_bucket test:oil bucket"), out);
        // Nothing is filled at 24 64 8, so no tar source formed between the two tar sources.
        assertFalse(out.contains("filled at 24 64 8"), out);
    }
}
