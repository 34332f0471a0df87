package fr.syrelia.machineengine.testing;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server ({@code org.bukkit.craftbukkit.Main}) in its own JVM, as its console is
 * driven: the given lines are its console input, and what it printed is returned. Running twice on the
 * same folder is a restart.
 */
public final class StandInServer {

    private StandInServer() {
    }

    /**
     * @param folder  the server folder
     * @param options extra options of Main ({@code --without CraftEngine}, {@code --addon <Name>} puts the
     *                test addon {@code addons/<Name>/plugin.yml} of the test resources on the class path)
     * @param lines   the console lines; the server stops at their end
     * @return everything the server printed
     */
    public static String run(Path folder, List<String> options, String... lines) throws IOException, InterruptedException {
        Path input = Files.createTempFile("console", ".txt");
        Files.write(input, List.of(lines));
        String classPath = System.getProperty("java.class.path");
        List<String> mainOptions = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).equals("--addon")) {
                classPath = testClasses().resolve("addons").resolve(options.get(++i))
                        + File.pathSeparator + classPath;
            } else {
                mainOptions.add(options.get(i));
            }
        }
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath,
                "org.bukkit.craftbukkit.Main", "--folder", folder.toString(), "--lines", input.toString()));
        command.addAll(mainOptions);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = process.getInputStream().readAllBytes();
        if (!process.waitFor(2, TimeUnit.MINUTES)) process.destroyForcibly();
        Files.delete(input);
        return new String(out, StandardCharsets.UTF_8);
    }

    /** The test classes folder, wherever the build puts it. */
    private static Path testClasses() {
        try {
            return Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String run(Path folder, String... lines) throws IOException, InterruptedException {
        return run(folder, List.of(), lines);
    }
}
