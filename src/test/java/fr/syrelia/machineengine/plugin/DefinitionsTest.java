/*
 * Two runs on the same folder make a restart. The first run, on an empty folder, writes
 * example.yml into definitions and loads it. The second run adds a file in a subfolder and a file
 * that is not valid YAML. It then checks that the example and the subfolder file both load, and
 * that the broken file is skipped with a warning.
 */
package fr.syrelia.machineengine.plugin;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The definition files: the bundled example, subfolders and broken files. */
class DefinitionsTest {

    @TempDir
    Path folder;

    @Test
    void savesTheExampleThenLoadsSubfoldersAndSkipsBrokenFiles() throws Exception {
        String first = StandInServer.run(folder, "machineengine registry recipe", "machineengine report");
        Path definitions = folder.resolve("plugins/MachineEngine/definitions");
        // The first run leaves the bundled example on disk as a regular file.
        assertTrue(Files.isRegularFile(definitions.resolve("example.yml")), first);
        assertTrue(first.contains("[console] example:crush_cobblestone: definitions"), first);
        assertTrue(first.contains("[console] No problems found."), first);

        Files.createDirectories(definitions.resolve("more"));
        // The file sits one folder down, so definitions are searched below the top folder.
        Files.writeString(definitions.resolve("more/second.yml"), "recipe-types:\n  - more:mixing\n");
        // The flow sequence is never closed, so the file cannot be parsed.
        Files.writeString(definitions.resolve("broken.yml"), "machines: [unclosed\n");
        String second = StandInServer.run(folder, "machineengine registry recipe_type", "machineengine report");
        assertTrue(second.contains("[console] more:mixing: definitions"), second);
        assertTrue(second.contains("[console] example:crushing: definitions"), second);
        // Each line is checked on its own, so the warning text must share a line with the [WARN]
        // prefix.
        assertTrue(second.lines().anyMatch(line -> line.startsWith("[WARN]")
                && line.contains("Skipped definitions/broken.yml")), second);
        // The skipped file is only logged as a warning and is not counted as a problem by the
        // report.
        assertTrue(second.contains("[console] No problems found."), second);
    }
}
