// Stand-in for Bukkit's Player (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.entity;

import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.jetbrains.annotations.NotNull;

/**
 * A player online on the server.
 */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer, PersistentDataHolder {

    /**
     * Disconnects the player, showing them the message.
     */
    void kick(@NotNull Component message);

    /**
     * Shows particles to this player only, spread by the offsets around the point.
     */
    void spawnParticle(@NotNull Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra);

    /**
     * As {@link #spawnParticle(Particle, double, double, double, int, double, double, double, double)},
     * with the particle's options (such as {@link Particle.DustOptions}).
     */
    <T> void spawnParticle(@NotNull Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data);

    /**
     * @return the language the player's client is set to
     */
    @NotNull Locale locale();

    /**
     * @return the client's language as text, such as {@code en_us}
     */
    @NotNull String getLocale();

    boolean isSneaking();
}
