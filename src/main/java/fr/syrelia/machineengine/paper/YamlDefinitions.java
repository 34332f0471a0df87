/*
 * Turns the YAML files under the plugin's definitions folder into DefinitionFile entries for the
 * engine, and supplies an item resolver limited to vanilla materials. load walks the folder and
 * keeps regular files whose names end in .yml in any letter case. It sorts them by forward-slash
 * relative path so the order is the same on every platform, then parses each one with Bukkit's
 * YamlConfiguration and converts the tree with toData. The resolver and the converter are static;
 * the only instance state is the plugin, used for its data folder and bundled resources.
 */
package fr.syrelia.machineengine.paper;

import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.definition.DefinitionFile;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.core.definition.DefinitionCompiler;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.kyori.adventure.key.Key;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Loads machine definitions from the {@code definitions/*.yml} files in the plugin's data folder.
 *
 * <p>Items must be vanilla ids. Unreadable or invalid files are skipped with a warning.
 */
public final class YamlDefinitions {

    /** Bundled example definition, saved when the definitions folder does not exist yet. */
    static final String EXAMPLE = "definitions/example.yml";

    private final Plugin plugin;

    public YamlDefinitions(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    /** Reads every {@code *.yml} under {@code definitions/} (recursively), sorted by path. */
    public @NotNull List<DefinitionFile> load() {
        File folder = new File(plugin.getDataFolder(), "definitions");
        // The example is written only when the whole folder is missing, so deleting example.yml
        // from an existing folder does not bring it back.
        if (!folder.exists()) {
            plugin.saveResource(EXAMPLE, false);
        }
        File[] files;
        // Files.walk reports errors during traversal as UncheckedIOException, which is why both
        // exception types are caught. A folder that still does not exist fails here as an
        // IOException, so load warns and returns an empty list.
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            // The isFile filter drops directories whose own names happen to end in .yml.
            files = walk.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".yml"))
                    .map(Path::toFile).filter(File::isFile).toArray(File[]::new);
        } catch (IOException | UncheckedIOException e) {
            Logger.warn("[definitions]", "Could not list definitions: %error%",
                    Placeholder.of("error", e.getMessage()));
            return List.of();
        }
        // Sorting by relative path with backslashes turned into slashes means "machines/press.yml"
        // comes before "ores.yml" because 'm' sorts before 'o'.
        Arrays.sort(files, Comparator.comparing(file ->
                folder.toPath().relativize(file.toPath()).toString().replace('\\', '/')));
        List<DefinitionFile> definitions = new ArrayList<>();
        for (File file : files) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                // A read or parse failure skips only this file; the loop still loads the files
                // after it.
                yaml.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                Logger.warn("[definitions]", "Skipped definitions/%file%: %error%",
                        Placeholder.of("file", relative(folder, file), "error", e.getMessage()));
                continue;
            }
            // The source name keeps the folder prefix, so folder/sub/a.yml is reported as
            // "definitions/sub/a.yml".
            definitions.add(new DefinitionFile("definitions/" + relative(folder, file), toData(yaml)));
        }
        return definitions;
    }

    private static String relative(File folder, File file) {
        return folder.toPath().relativize(file.toPath()).toString().replace('\\', '/');
    }

    /** A vanilla item resolver: accepts the vanilla catalogue, rejects anything custom or unknown. */
    public static DefinitionCompiler.@NotNull ItemResolver vanillaItems() {
        return YamlDefinitions::item;
    }

    private static Result<ResourceVariant> item(Key id) {
        // Unknown ids make matchMaterial return null. Block-only materials and air are also
        // rejected, and all three cases yield the same DEFINITION_SKIPPED error.
        Material material = Material.matchMaterial(id.asString());
        if (material == null || !material.isItem() || material.isAir()) {
            return Result.err(MachineError.of(DiagnosticCodes.DEFINITION_SKIPPED,
                    "'" + id.asString() + "' is not a vanilla item"));
        }
        // The variant comes from a one-item stack with no extra item data.
        return Result.ok(PaperItems.toResource(new ItemStack(material)).variant());
    }

    /** Converts a YAML section tree into the engine-neutral {@link DataMap}, preserving order and typing. */
    public static @NotNull DataMap toData(@NotNull ConfigurationSection section) {
        Map<String, DataValue> entries = new LinkedHashMap<>();
        // getKeys(false) returns only direct children, in file order; nested sections are
        // converted through the recursive overload. Keys whose value converts to null are left out
        // of the map.
        for (String key : section.getKeys(false)) {
            DataValue value = toData(section.get(key));
            if (value != null) {
                entries.put(key, value);
            }
        }
        return DataMap.of(entries);
    }

    private static DataValue toData(Object value) {
        // Case order matters: ConfigurationSection must come before Map, and Double and Float
        // before Number, so 2.5 stays a double while 7 becomes the long 7. Any other value,
        // strings included, is stored through String.valueOf.
        return switch (value) {
            case null -> null;
            case ConfigurationSection section -> toData(section);
            // Plain maps, such as those found inside lists, get their keys through String.valueOf,
            // so a key 1 becomes "1".
            case Map<?, ?> map -> {
                Map<String, DataValue> entries = new LinkedHashMap<>();
                map.forEach((key, element) -> {
                    DataValue converted = toData(element);
                    if (converted != null) {
                        entries.put(String.valueOf(key), converted);
                    }
                });
                yield DataMap.of(entries);
            }
            // Null elements are removed, so [a, null, b] becomes a two-element list.
            case List<?> list -> DataValue.list(list.stream()
                    .map(YamlDefinitions::toData).filter(Objects::nonNull).toList());
            case Boolean bool -> DataValue.of(bool.booleanValue());
            case Double number -> DataValue.of(number.doubleValue());
            case Float number -> DataValue.of(number.floatValue());
            case Number number -> DataValue.of(number.longValue());
            default -> DataValue.of(String.valueOf(value));
        };
    }
}
