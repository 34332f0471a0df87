package fr.syrelia.machineengine.craftengine;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Reflective access to CraftEngine's anti-grief library, used to check whether
 * a player may open a machine; when it cannot be resolved, every open is allowed.
 */
final class CraftEngineProtection {
    private final Logger logger;
    /**
     * Set once by the first check and never reset, so resolution is never retried.
     */
    private boolean resolved;
    // null after resolving when the integration is unavailable: every open is allowed
    private Object provider;
    private java.lang.reflect.Method test;
    private Object openContainer;

    CraftEngineProtection(Logger logger) {
        this.logger = logger;
    }

    /**
     * Whether CraftEngine's anti-grief provider lets the player open a container
     * at `location`; true when it is unavailable, false when the check fails.
     */
    boolean canOpen(@NotNull Player player, @NotNull Location location) {
        if (!resolved) {
            resolve();
        }
        if (provider == null) {
            return true;
        }
        try {
            // The argument order matches the test(Player, Flag, Object) signature found in
            // resolve.
            return (boolean) test.invoke(provider, player, openContainer, location);
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.warning("CraftEngine's protection check failed ("
                + e + "); denying access");
            return false;
        }
    }

    // Reflection is resolved once, on the first check.
    private static final String LIBRARY = "net.momirealms.craftengine.libraries.antigrieflib.";

    private void resolve() {
        // set first so a failed resolve is not retried on every check
        resolved = true;
        try {
            Class<?> craftEngine = Class.forName("net.momirealms.craftengine.bukkit.plugin.BukkitCraftEngine");
            Object instance = craftEngine.getMethod("instance").invoke(null);
            Object provider = craftEngine.getMethod("antiGriefProvider").invoke(instance);
            // Loaded through the provider's class loader, where the library classes are reachable.
            Class<?> flag = Class.forName(LIBRARY + "Flag", true, provider.getClass().getClassLoader());
            Field field = flag.getField("OPEN_CONTAINER");
            test = provider.getClass().getMethod("test", Player.class, flag, Object.class);
            openContainer = field.get(null);
            // Assigned last, so any failure above leaves provider null and every open is allowed.
            this.provider = provider;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            logger.warning("CraftEngine's protection integration is not available ("
                + e + "); machine menus open without claim checks");
        }
    }
}
