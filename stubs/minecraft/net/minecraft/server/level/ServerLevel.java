// Stand-in for Minecraft's ServerLevel (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

import org.bukkit.World;

/**
 * The server side of a world, made for the stand-in world it belongs to.
 */
public final class ServerLevel {

    private final World world;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public RegistryAccess registryAccess() {
        return MinecraftServer.getServer().registryAccess();
    }

    /** The lowest section's y (name before 1.21.2). */
    public int getMinSection() {
        return world.getMinHeight() >> 4;
    }

    /** The lowest section's y (1.21.2 and later name). */
    public int getMinSectionY() {
        return getMinSection();
    }
}
