// Stand-in for CraftEngine's EntityProxy (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.proxy.minecraft.world.entity;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

/**
 * Reaches the game's entities (in the stand-in world, Bukkit entities).
 */
public final class EntityProxy {

    public static final EntityProxy INSTANCE = new EntityProxy();

    private EntityProxy() {
    }

    public @NotNull Entity getBukkitEntity(@NotNull Object entity) {
        return (Entity) entity;
    }
}
