// Stand-in for Bukkit's static facade (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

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
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static access to the running server; every call is handed on to the server set with {@link #setServer}.
 */
public final class Bukkit {

    private static Server server;

    public static Server getServer() {
        return server;
    }

    /**
     * Sets the server the static calls go to.
     */
    public static void setServer(@NotNull Server value) {
        // Any server set before is replaced in this stub, unlike Bukkit, which throws
        // UnsupportedOperationException when a server is already set.
        server = value;
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static boolean isStopping() {
        return server.isStopping();
    }

    public static boolean isOwnedByCurrentRegion(@NotNull Entity entity) {
        return server.isOwnedByCurrentRegion(entity);
    }

    public static @NotNull BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static @NotNull List<World> getWorlds() {
        return server.getWorlds();
    }

    public static @Nullable World getWorld(@NotNull String name) {
        return server.getWorld(name);
    }

    public static @Nullable World getWorld(@NotNull NamespacedKey key) {
        return server.getWorld(key);
    }

    public static @Nullable World getWorld(@NotNull UUID id) {
        return server.getWorld(id);
    }

    public static @NotNull ItemFactory getItemFactory() {
        return server.getItemFactory();
    }

    public static @NotNull UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }

    public static @NotNull PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull Component title) {
        return server.createInventory(owner, size, title);
    }

    public static @NotNull Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static @Nullable Player getPlayer(@NotNull UUID id) {
        return server.getPlayer(id);
    }

    public static @Nullable Player getPlayerExact(@NotNull String name) {
        return server.getPlayerExact(name);
    }

    public static @Nullable OfflinePlayer getOfflinePlayerIfCached(@NotNull String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    public static @NotNull ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static @NotNull BlockData createBlockData(@NotNull String data) {
        return server.createBlockData(data);
    }

    public static @NotNull String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }

    public static @NotNull Logger getLogger() {
        return server.getLogger();
    }
}
