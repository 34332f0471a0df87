/*
 * Finds the Bukkit world whose namespace and value match an engine world key, giving null when the
 * server has no such world.
 */
package fr.syrelia.machineengine.paper;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolving engine world keys to Paper worlds. */
public final class PaperWorlds {

    private PaperWorlds() {
    }

    public static @Nullable World world(@NotNull Key key) {
        return Bukkit.getWorld(new NamespacedKey(key.namespace(), key.value()));
    }
}
