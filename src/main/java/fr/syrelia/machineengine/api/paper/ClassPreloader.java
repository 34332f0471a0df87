package fr.syrelia.machineengine.api.paper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;

/**
 * Preloads classes by listing the entries of the plugin jar, without initializing them.
 */
public final class ClassPreloader
{
    private ClassPreloader()
    {
    }

    /**
     * Loads (without initializing) every class that has the given prefix.
     *
     * @param anchor a class belonging to the jar to browse and to the classloader receiving the classes
     * @param packagePrefix the package prefix ({@code com/acme/})
     * @param skipped sub-prefixes to exclude ({@code com/acme/generated/})
     * @return the number of classes loaded, or {@code 0} if the class does not come from a jar
     */
    public static int preload(@NotNull Class<?> anchor, @NotNull String packagePrefix, @NotNull String... skipped)
    {
        Path jar;
        try
        {
            // Any failure here returns 0 instead of throwing. That covers a missing code source, a
            // URI that is not a valid path, and a non-file location.
            jar = Path.of(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        catch (Exception e)
        {
            return 0;
        }
        // Classes loaded from a directory rather than a jar are not browsed.
        if (!jar.toString().endsWith(".jar"))
        {
            return 0;
        }
        ClassLoader loader = anchor.getClassLoader();
        int loaded = 0;
        try (JarFile file = new JarFile(jar.toFile()))
        {
            Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements())
            {
                String name = entries.nextElement().getName();
                // Jar entry names use slashes, so the prefix and the skipped entries must too. A
                // skipped prefix excludes its whole subtree.
                if (!name.startsWith(packagePrefix) || !name.endsWith(".class") || name.endsWith("module-info.class")
                    || Arrays.stream(skipped).anyMatch(name::startsWith))
                {
                    continue;
                }
                try
                {
                    // false: loads the class without running the static initializers
                    Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, loader);
                    loaded++;
                }
                catch (ClassNotFoundException | LinkageError ignored)
                {
                    // An unresolvable class is skipped
                }
            }
        }
        catch (IOException e)
        {
            // A jar that cannot be read is rethrown unchecked, unlike a location failure, which
            // returns 0.
            throw new UncheckedIOException(e);
        }
        return loaded;
    }

}
