// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.standin.downloads.DownloadServer;

/**
 * Starts the stand-in server: lays out the server folder (with the server owner's files), finds the plugins by their {@code plugin.yml}
 * on the class path, calls onLoad for all, enables them in dependency order, registers their commands,
 * then reads console lines until {@code stop} or the end of the input, and stops.
 *
 * <p>Options: {@code --folder <dir>} (default {@code run}), {@code --without <plugin>} (repeatable),
 * {@code --lines <file>} (console lines from a file instead of standard input),
 * {@code --minecraft-version <version>} (default {@code 1.21.4}). The stand-in download server
 * ({@link DownloadServer}) answers the plugin's downloads on a free local port.
 */
public final class Main {

    private static final String DESCRIPTION = "plugin.yml";
    /** The stand-in plugins, each found by {@code stand-in/<name>/plugin.yml} on the class path. */
    private static final List<String> STAND_INS = List.of("CraftEngine", "zMenu", "PlaceholderAPI");
    /**
     * The server owner's files, copied from {@code server/} on the class path when missing: the CraftEngine
     * packs of the example machines and of the dev server's check blocks.
     */
    private static final List<String> SERVER_FILES = List.of(
            "plugins/CraftEngine/resources/example/configuration/blocks.yml",
            "plugins/CraftEngine/resources/example/configuration/items.yml",
            "plugins/CraftEngine/resources/devcheck/configuration/blocks.yml");

    public static void main(String[] args) throws IOException {
        Path folder = Path.of("run");
        Path lines = null;
        String version = "1.21.4";
        Set<String> without = new HashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--folder" -> folder = Path.of(args[i + 1]);
                case "--lines" -> lines = Path.of(args[i + 1]);
                case "--minecraft-version" -> version = args[i + 1];
                case "--without" -> without.add(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        installLogging();
        // The plugin's downloads go to the stand-in download server on this machine.
        HttpServer downloads = DownloadServer.start(version);
        System.setProperty("machineengine.version-manifest", DownloadServer.address(downloads) + "/mc/game/version_manifest_v2.json");
        System.setProperty("machineengine.modrinth-api", DownloadServer.address(downloads) + "/v2");
        Files.createDirectories(folder.resolve("plugins"));
        for (String file : SERVER_FILES) {
            Path target = folder.resolve(file);
            if (Files.exists(target)) continue;
            Files.createDirectories(target.getParent());
            try (InputStream in = Main.class.getClassLoader().getResourceAsStream("server/" + file)) {
                Files.copy(in, target);
            }
        }
        CraftServer server = new CraftServer(folder, version);
        Bukkit.setServer(server);

        List<JavaPlugin> plugins = loadPlugins(server, folder, without);
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Loading server plugin " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                plugin.onLoad();
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.SEVERE, "Error initializing plugin " + plugin.getName(), throwable);
            }
        }
        plugins.forEach(server.getPluginManager()::enablePlugin);
        server.registerCommands();
        server.getLogger().info("Done: type a command or a console verb");

        try (BufferedReader in = lines != null ? Files.newBufferedReader(lines)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (!server.isStopped() && (line = in.readLine()) != null) {
                server.handleConsoleLine(line);
            }
        }
        server.stop();
        downloads.stop(0);
    }

    /**
     * Prints every log record as {@code [LEVEL] [logger] message} (the server's own records with no logger name).
     */
    private static void installLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        Formatter formatter = new SimpleFormatter();
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.SEVERE ? "ERROR"
                        : record.getLevel() == Level.WARNING ? "WARN" : record.getLevel().getName();
                String name = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? ""
                        : "[" + record.getLoggerName() + "] ";
                CraftServer.print("[" + level + "] " + name + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    synchronized (System.out) {
                        record.getThrown().printStackTrace(System.out);
                    }
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Makes the plugins found on the class path, each after the plugins it depends on; a plugin whose hard
     * dependency is missing is still made, with a warning, so that it can refuse to start itself.
     */
    private static List<JavaPlugin> loadPlugins(CraftServer server, Path folder, Set<String> without) throws IOException {
        Map<String, PluginDescriptionFile> found = new LinkedHashMap<>();
        Map<String, String> resources = new LinkedHashMap<>();
        List<URL> urls = new ArrayList<>();
        for (String name : STAND_INS) {
            URL url = Main.class.getClassLoader().getResource("stand-in/" + name + "/" + DESCRIPTION);
            if (url != null) urls.add(url);
        }
        urls.addAll(Collections.list(Main.class.getClassLoader().getResources(DESCRIPTION)));
        for (URL url : urls) {
            PluginDescriptionFile description;
            try (InputStream in = url.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            if (without.contains(description.getName()) || found.containsKey(description.getName())) continue;
            found.put(description.getName(), description);
            String text = url.toString();
            resources.put(description.getName(), text.substring(0, text.length() - DESCRIPTION.length()));
        }
        List<PluginDescriptionFile> order = new ArrayList<>();
        found.values().forEach(description -> visit(description, found, order, new HashSet<>()));

        List<JavaPlugin> plugins = new ArrayList<>();
        for (PluginDescriptionFile description : order) {
            for (String dependency : description.getDepend()) {
                if (!found.containsKey(dependency)) {
                    server.getLogger().warning(description.getName() + " depends on " + dependency + ", which is missing");
                }
            }
            try {
                JavaPlugin plugin = Class.forName(description.getMain(), true, Main.class.getClassLoader())
                        .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                plugin.init(server, description, folder.resolve("plugins").resolve(description.getName()).toFile(),
                        resources.get(description.getName()), server.lifecycleManager(plugin));
                server.getPluginManager().addPlugin(plugin);
                server.addPermissionDefaults(description.getPermissionDefaults());
                plugins.add(plugin);
            } catch (ReflectiveOperationException | ClassCastException e) {
                server.getLogger().log(Level.SEVERE, "Could not load plugin " + description.getName(), e);
            }
        }
        return plugins;
    }

    /**
     * Adds the plugin to the order after its present dependencies and soft dependencies; a cycle is cut where it closes.
     */
    private static void visit(PluginDescriptionFile description, Map<String, PluginDescriptionFile> found,
            List<PluginDescriptionFile> order, Set<String> visiting) {
        if (order.contains(description) || !visiting.add(description.getName())) return;
        List<String> before = new ArrayList<>(description.getDepend());
        before.addAll(description.getSoftDepend());
        for (String name : before) {
            if (found.containsKey(name)) visit(found.get(name), found, order, visiting);
        }
        order.add(description);
    }
}
