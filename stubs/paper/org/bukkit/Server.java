// Stand-in for Bukkit's Server (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The running server, implemented by the stand-in server.
 */
public interface Server {

    /**
     * @return whether the calling thread is the server's main thread
     */
    boolean isPrimaryThread();

    /**
     * @return whether the server is shutting down
     */
    boolean isStopping();

    /**
     * @return whether the calling thread owns the entity's region (the main thread outside Folia)
     */
    boolean isOwnedByCurrentRegion(@NotNull Entity entity);

    @NotNull BukkitScheduler getScheduler();

    @NotNull GlobalRegionScheduler getGlobalRegionScheduler();

    @NotNull AsyncScheduler getAsyncScheduler();

    /**
     * @return the loaded worlds
     */
    @NotNull List<World> getWorlds();

    /**
     * @return the loaded world with this name, or null
     */
    @Nullable World getWorld(@NotNull String name);

    /**
     * @return the loaded world with this key, or null
     */
    @Nullable World getWorld(@NotNull NamespacedKey key);

    /**
     * @return the loaded world with this id, or null
     */
    @Nullable World getWorld(@NotNull UUID id);

    /**
     * @return the factory of item metas
     */
    @NotNull ItemFactory getItemFactory();

    /**
     * @return the server-side item serialization
     */
    @NotNull UnsafeValues getUnsafe();

    @NotNull PluginManager getPluginManager();

    /**
     * @return a new chest inventory of the size (a multiple of 9) owned by the holder, shown under the title
     */
    @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull Component title);

    @NotNull ServicesManager getServicesManager();

    /**
     * @return the players online now
     */
    @NotNull Collection<? extends Player> getOnlinePlayers();

    /**
     * @return the online player with this id, or null
     */
    @Nullable Player getPlayer(@NotNull UUID id);

    /**
     * @return the online player with exactly this name (any case), or null
     */
    @Nullable Player getPlayerExact(@NotNull String name);

    /**
     * @return the player with this name who has played on the server before, or null
     */
    @Nullable OfflinePlayer getOfflinePlayerIfCached(@NotNull String name);

    @NotNull ConsoleCommandSender getConsoleSender();

    /**
     * @param data a block state as a command writes it, such as {@code minecraft:hopper[facing=down]}
     * @throws IllegalArgumentException when the text names no block state
     */
    @NotNull BlockData createBlockData(@NotNull String data);

    /**
     * @return the Minecraft version the server runs, such as {@code 1.21.4}
     */
    @NotNull String getMinecraftVersion();

    /**
     * @return the server's own logger
     */
    @NotNull Logger getLogger();
}
