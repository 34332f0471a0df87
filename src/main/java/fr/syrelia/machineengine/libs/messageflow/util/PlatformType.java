package fr.syrelia.machineengine.libs.messageflow.util;

import net.kyori.adventure.audience.Audience;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * The kind of server the library runs on, found once when first asked.
 */
public enum PlatformType {
    /** Senders are not Adventure audiences. */
    SPIGOT,
    /** Senders are Adventure audiences. */
    PAPER,
    /** Paper with regionised threading. */
    FOLIA;

    private static final PlatformType CURRENT = detect();

    @NotNull
    private static PlatformType detect() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return FOLIA;
        } catch (ClassNotFoundException e) {
            return Audience.class.isAssignableFrom(CommandSender.class) ? PAPER : SPIGOT;
        }
    }

    public static boolean isFolia() {
        return CURRENT == FOLIA;
    }

    /**
     * Whether players and other senders take Adventure components directly.
     */
    public static boolean hasComponent() {
        return CURRENT != SPIGOT;
    }
}
