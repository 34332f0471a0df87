package fr.syrelia.machineengine.plugin;

import fr.syrelia.machineengine.api.platform.NmsAccess;
import fr.syrelia.machineengine.nms.ReflectiveNms;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

/**
 * Chooses, at startup, the NMS bridge that matches the running Minecraft
 * version and loads it by name. A server on a version without a module falls
 * back to the reflective bridge instead of failing to start.
 */
final class NmsLoader {

    private NmsLoader() {
    }

    /**
     * @return the bridge for this server, never {@code null}
     */
    @NotNull
    static NmsAccess load(@NotNull Logger logger) {
        String version = Bukkit.getMinecraftVersion();
        // Only exact version strings map to a module. Any other version, such as 1.20.5, uses
        // reflection.
        String module = switch (version) {
            case "1.20.6" -> "v1_20_6";
            case "26.3" -> "v26_3";
            default -> null;
        };
        if (module == null) {
            logger.info("No version module for Minecraft " + version
                    + ": version-specific calls use reflection");
            return new ReflectiveNms();
        }
        try {
            // The module is loaded by name. A class that is absent or cannot link ends in the
            // fallback below.
            NmsAccess access = (NmsAccess) Class
                    .forName("fr.syrelia.machineengine.nms." + module + ".VersionNms")
                    .getDeclaredConstructor()
                    .newInstance();
            logger.info("Minecraft " + version + ": version module " + access.name());
            return access;
        } catch (ReflectiveOperationException | LinkageError e) {
            // LinkageError covers a module that references classes this server lacks.
            logger.log(Level.WARNING,
                    "Could not load the version module " + module + "; using reflection", e);
            // Any failure falls back to the reflective bridge, so load never returns null.
            return new ReflectiveNms();
        }
    }
}
