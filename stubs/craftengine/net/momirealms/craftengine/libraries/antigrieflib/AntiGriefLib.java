// Stand-in for CraftEngine's anti-grief library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.antigrieflib;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * The protection check over the server's claim plugins. The stand-in server has no claim plugins, so every player may
 * do everything everywhere.
 */
public final class AntiGriefLib {

    /**
     * @param at where the player acts (a {@code Location})
     * @return whether the player may do it there: always, with no claim plugin
     */
    public boolean test(@NotNull Player player, @NotNull Flag flag, @NotNull Object at) {
        return true;
    }
}
