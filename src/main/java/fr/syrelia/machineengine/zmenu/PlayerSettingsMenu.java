package fr.syrelia.machineengine.zmenu;

import fr.syrelia.machineengine.api.player.PlayerSetting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the <strong>player settings</strong> menu from the registered player settings.
 *
 * <p>The menu is generated, not written by hand: it references the settings by their
 * ids. A user who wants to arrange it differently only has to remove the marker line,
 * after which the file is left alone.</p>
 */
final class PlayerSettingsMenu {

    /**
     * Name of the menu, opened by {@code /machinesettings}.
     */
    static final String NAME = "player_settings";

    /** First line of an untouched generated menu; removing it gives file ownership to the user. */
    static final String MARKER = "# Written by MachineEngine at every start. Delete this line to keep your own version.";

    /** Setting buttons per body row. */
    private static final int COLUMNS = 7;

    /**
     * Body rows that hold setting buttons; settings beyond them are left out with a warning.
     */
    private static final int MAX_ROWS = 4;

    private PlayerSettingsMenu() {
    }

    /**
     * Writes the menu unless a file without the marker line is already there.
     *
     * @param folder   the {@code inventories} folder
     * @param settings every player setting registered on the engine
     * @param logger   receives write failures
     */
    static void write(@NotNull Path folder, @NotNull List<PlayerSetting<?>> settings, @NotNull Logger logger) {
        // An existing file is the user's unless its first line is exactly the marker; an empty
        // file also counts as the user's and is never overwritten.
        Path file = folder.resolve(NAME + ".yml");
        try {
            if (Files.exists(file)) {
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                if (lines.isEmpty() || !lines.getFirst().equals(MARKER)) {
                    return;
                }
            }
            // The inventories folder may not exist yet on a first start, and the write would fail
            // without it.
            Files.createDirectories(folder);
            Files.writeString(file, yaml(settings, logger), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A failed read or write only logs a warning; whatever file was there stays in place.
            logger.warning("Could not write the menu " + file + ": " + exception.getMessage());
        }
    }

    /** The generated menu as YAML. */
    static String yaml(List<PlayerSetting<?>> settings, Logger logger) {
        // 4 rows of 7 buttons give 28 settings at most; the rest are dropped from the generated
        // file.
        int capacity = MAX_ROWS * COLUMNS;
        if (settings.size() > capacity) {
            logger.warning("Only the first " + capacity + " player settings fit in " + NAME
                    + ".yml; edit it to arrange the others");
        }
        int shown = Math.min(settings.size(), capacity);
        // One row of 9 slots per 7 shown settings, rounded up and at least one, plus a border row
        // above and below. With 8 settings that is 2 + 2 = 4 rows, so size 36; with none it is 3
        // rows, size 27.
        int rows = Math.max(1, (shown + COLUMNS - 1) / COLUMNS) + 2;

        StringBuilder yaml = new StringBuilder(MARKER).append('\n')
                .append("# Player settings (/machinesettings). Button type ")
                .append("machineengine_player_setting").append(":\n")
                .append("#   setting: <namespace>:<id>   left click: next value, right click: previous\n")
                .append("# Value placeholder: %zmenu_machineengine_player_<namespace>_<id>%\n\n")

                .append("size: ").append(rows * 9).append('\n')
                .append("name: \"<lang:machineengine.settings.title>\"\n\n")

                .append("items:\n")
                .append("  background:\n")
                .append("    is-permanent: true\n")
                .append("    item:\n")
                .append("      material: GRAY_STAINED_GLASS_PANE\n")
                .append("      name: \" \"\n")
                .append("    slots:\n")
                .append("      - 0-").append(rows * 9 - 1).append('\n');

        // With no settings the menu has 3 rows, and slot 13 is the middle of the middle row.
        if (shown == 0) {
            yaml.append("  none:\n")
                    .append("    slot: 13\n")
                    .append("    item:\n")
                    .append("      material: BARRIER\n")
                    .append("      name: \"<!i><lang:machineengine.settings.none>\"\n");
        }

        // laid out on the body rows, leaving the first and last column free
        for (int index = 0; index < shown; index++) {
            PlayerSetting<?> setting = settings.get(index);
            // Row index / 7 + 1 skips the top border row, and + 1 skips the left column. Index 8
            // goes to (1 + 1) * 9 + 1 + 1 = slot 20.
            int slot = (index / COLUMNS + 1) * 9 + 1 + index % COLUMNS;
            // the item key doubles as the placeholder suffix, so '/' in the id becomes '_'
            String id = setting.key().namespace() + "_" + setting.key().value().replace('/', '_');

            yaml.append("  ").append(id).append(":\n")
                    .append("    type: ").append("machineengine_player_setting").append('\n')
                    .append("    setting: ").append(setting.key().asString()).append('\n')
                    .append("    slot: ").append(slot).append('\n')
                    .append("    item:\n")
                    .append("      material: ").append(material(setting)).append('\n')
                    .append("      name: \"<!i><yellow><lang:").append(setting.nameKey()).append(">\"\n")
                    .append("      lore:\n")
                    .append("        - \"<!i><gray><lang:").append(setting.descriptionKey()).append(">\"\n")
                    .append("        - \"<!i><gray><lang:machineengine.settings.menu_value> <white>%zmenu_machineengine_player_")
                    .append(id).append("%\"\n")
                    .append("        - \"<!i><dark_gray><lang:machineengine.settings.menu_click>\"\n");
        }
        return yaml.toString();
    }

    /** A toggle-looking item for booleans, a picker-looking one for enums, a repeater for everything else. */
    private static String material(PlayerSetting<?> setting) {
        // Only the default value's runtime type is checked, so a null default gets REPEATER.
        Object value = setting.defaultValue();
        if (value instanceof Boolean) {
            return "LEVER";
        }
        if (value instanceof Enum<?>) {
            return "COMPARATOR";
        }
        return "REPEATER";
    }
}
