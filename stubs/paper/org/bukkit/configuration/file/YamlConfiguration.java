// Stand-in for Bukkit's YamlConfiguration (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

/**
 * A configuration read from and written to YAML text, keeping the comments above keys when
 * {@link Options#parseComments(boolean)} is on.
 */
public class YamlConfiguration extends MemorySection {

    private final Options options = new Options();

    /**
     * How the text is read and written.
     */
    public static final class Options {

        private boolean parseComments = true;
        private List<String> header = List.of();

        /**
         * @param value whether comments are read, kept and written back
         * @return these options
         */
        public @NotNull Options parseComments(boolean value) {
            parseComments = value;
            return this;
        }

        /**
         * @param lines the comment lines written at the top of the file, before a blank line
         * @return these options
         */
        public @NotNull Options setHeader(@NotNull List<String> lines) {
            header = List.copyOf(lines);
            return this;
        }
    }

    public @NotNull Options options() {
        return options;
    }

    /**
     * Replaces the values with those of the YAML text.
     *
     * @throws InvalidConfigurationException when the text is not YAML or its top is not a map
     */
    public void loadFromString(@NotNull String contents) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(options.parseComments);
        // Plain SnakeYAML builds the values, so a map with the "==" type key stays a section here,
        // unlike Bukkit, which reads it back as a ConfigurationSerializable object such as an
        // ItemStack.
        Yaml yaml = new Yaml(loader);
        Object root;
        Node node;
        try {
            root = yaml.load(contents);
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map.", null);
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (root instanceof Map<?, ?> map) {
            setAll(map);
        }
        if (options.parseComments && node instanceof MappingNode mapping) {
            readComments(mapping, "");
        }
    }

    private void readComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) {
                continue;
            }
            String path = prefix + key.getValue();
            // Only block comments above keys are kept; comments on the same line after a value and
            // comments at the end of the file are dropped, unlike Bukkit, which keeps those too.
            List<CommentLine> block = tuple.getKeyNode().getBlockComments();
            if (block != null && !block.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (CommentLine line : block) {
                    String text = line.getValue();
                    // A blank line is kept as null; "# text" is kept as "text".
                    lines.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                            : text.startsWith(" ") ? text.substring(1) : text);
                }
                setComments(path, lines);
            }
            if (tuple.getValueNode() instanceof MappingNode nested) {
                readComments(nested, path + ".");
            }
        }
    }

    /**
     * @return the file's values; empty when it can't be read, which is logged
     */
    public static @NotNull YamlConfiguration loadConfiguration(@NotNull File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // A missing file is logged here as an error, unlike Bukkit, which ignores the
            // file-not-found case silently and returns the empty configuration.
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public void load(@NotNull File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * @return the header, the values and their comments as YAML text
     */
    public @NotNull String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(Integer.MAX_VALUE);
        dumper.setProcessComments(options.parseComments);
        Yaml yaml = new Yaml(dumper);
        StringWriter out = new StringWriter();
        if (options.parseComments && !options.header.isEmpty()) {
            for (String line : options.header) {
                out.append(line == null || line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> values = plain(this);
        if (!values.isEmpty()) {
            // SnakeYAML's default representer writes each value, so a ConfigurationSerializable is
            // not turned into a map with the "==" type key, unlike Bukkit.
            Node node = yaml.represent(values);
            if (options.parseComments) {
                writeComments(node, "");
            }
            yaml.serialize(node, out);
        }
        return out.toString();
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) ->
                values.put(key, value instanceof ConfigurationSection nested ? plain(nested) : value));
        return values;
    }

    private void writeComments(Node node, String prefix) {
        if (!(node instanceof MappingNode mapping)) {
            return;
        }
        for (NodeTuple tuple : mapping.getValue()) {
            String path = prefix + ((ScalarNode) tuple.getKeyNode()).getValue();
            List<CommentLine> block = new ArrayList<>();
            for (String line : getComments(path)) {
                block.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, CommentType.BLOCK));
            }
            if (!block.isEmpty()) {
                tuple.getKeyNode().setBlockComments(block);
            }
            writeComments(tuple.getValueNode(), path + ".");
        }
    }

    public void save(@NotNull File file) throws IOException {
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
