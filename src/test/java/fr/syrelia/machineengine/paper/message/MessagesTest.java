/*
 * Checks message rendering in two runs. The first has no config: English is the default, and a
 * player with locale fr_fr gets French text from a lang file that the run writes. The second sets
 * a [ME] prefix and an fr_fr default in config.yml and writes an en_us lang file that turns one
 * message into a title, an action bar, a boss bar, a sound and a broadcast.
 */
package fr.syrelia.machineengine.paper.message;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Messages from the lang files: prefix, default language, each player's own language, translatables, types. */
class MessagesTest {

    @TempDir
    Path folder;

    @Test
    void englishByDefaultAndEachPlayerInTheirOwnLanguage() throws Exception {
        // The first command runs before anyone joins, so its console reply shows the default
        // language. Alex then switches to fr_fr while Bob keeps the default.
        String out = StandInServer.run(folder, "machineengine player Nobody",
                "join Alex", "join Bob", "op Alex", "op Bob", "locale Alex fr_fr",
                "as Alex machineengine player Nobody", "as Bob machineengine player Nobody",
                "as Alex machineengine debug", "as Bob machineengine debug");
        assertTrue(Files.exists(folder.resolve("plugins/MachineEngine/lang/fr_fr.yml")), out);
        assertTrue(out.contains("[console] [MachineEngine] Nobody has never played here."), out);
        assertTrue(out.contains("[to Alex] [MachineEngine] Nobody n'a jamais joué ici."), out);
        assertTrue(out.contains("[to Bob] [MachineEngine] Nobody has never played here."), out);
        // translatable machineengine.debug.on, rendered from the lang files rather than its fallback
        assertTrue(out.contains("[to Alex] Vue de débogage activée : les points"), out);
        assertTrue(out.contains("[to Bob] Debug view on: dots show machine states (green active, yellow scheduled"), out);
    }

    @Test
    void configChoosesPrefixAndDefaultLanguageAndLangFilesChooseTypes() throws Exception {
        // createDirectories returns the lang folder, so getParent gives the plugin data folder
        // where config.yml goes.
        Path data = Files.createDirectories(folder.resolve("plugins/MachineEngine/lang")).getParent();
        Files.writeString(data.resolve("config.yml"), """
                messages:
                  prefix: "<gray>[ME]</gray> "
                  default-language: fr_fr
                """);
        Files.writeString(data.resolve("lang/en_us.yml"), """
                machineengine.admin.players_never_played:
                  - type: title
                    title: "<red>%player%"
                    subtitle: never played here
                  - type: action_bar
                    message: "%player% never played here"
                  - type: boss_bar
                    message: "%player% never played here"
                    duration: 40
                  - type: sound
                    sound: minecraft:block.note_block.bass
                  - type: broadcast
                    message: "%player% never played here"
                """);
        // The console uses the fr_fr default, and Bob's de_de has no lang file, so Bob falls back
        // to the same default. Alex's message comes from en_us.yml in all five types, and tick 50
        // outlasts the boss bar's duration of 40.
        String out = StandInServer.run(folder, "machineengine player Nobody", "machinesettings",
                "join Alex", "join Bob", "op Alex", "op Bob", "locale Bob de_de",
                "as Alex machineengine player Nobody", "tick 50", "as Bob machineengine debug");
        assertTrue(out.contains("[console] [ME] Nobody n'a jamais joué ici."), out);
        assertTrue(out.contains("[console] Seuls les joueurs ont des réglages."), out);
        // no lang file for de_de: Bob gets the default language
        assertTrue(out.contains("[to Bob] Vue de débogage activée : les points"), out);
        // One text block checks the order of the lines. The title, action bar, boss bar and sound
        // go to Alex alone, and the broadcast reaches both players with the prefix.
        assertTrue(out.contains("""
                [title Alex] Nobody / never played here
                [action bar Alex] [ME] Nobody never played here
                [boss bar Alex] Nobody never played here
                [sound Alex] minecraft:block.note_block.bass volume 1.0 pitch 1.0
                [to Alex] [ME] Nobody never played here
                [to Bob] [ME] Nobody never played here
                """), out);
        // The hidden line confirms that the boss bar was removed within the 50 ticks waited.
        assertTrue(out.contains("[boss bar Alex] hidden: Nobody never played here"), out);
    }
}
