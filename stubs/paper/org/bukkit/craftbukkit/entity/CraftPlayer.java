// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.entity;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An online player. What the player is sent is printed as plain text ({@code [to Alex] ...},
 * {@code [action bar Alex] ...}, {@code [title Alex] ...}, {@code [sound Alex] ...}, {@code [boss bar Alex] ...}),
 * rendered in the player's locale. The player looks at the block of its last world action.
 */
public final class CraftPlayer extends CraftEntity implements Player {

    private final CraftServer server;
    private final String name;
    private final CraftPersistentDataContainer data;
    private final CraftInventoryPlayer inventory = new CraftInventoryPlayer(this);
    private @Nullable ItemStack cursor;
    private @Nullable InventoryView open;
    private @Nullable Block target;
    private Locale locale = Locale.US;
    private double health = 20;
    private final ServerPlayer handle;
    private final Map<Attribute, AttributeInstance> attributes = new ConcurrentHashMap<>();

    /**
     * @param data the player's persistent data, kept by the server across quit and join
     */
    public CraftPlayer(@NotNull CraftServer server, @NotNull String name, @NotNull UUID id, @NotNull Location location,
            @NotNull CraftPersistentDataContainer data) {
        super(id, location);
        this.server = server;
        this.name = name;
        this.data = data;
        this.handle = new ServerPlayer(name);
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(@NotNull String permission) {
        return server.hasPermission(getUniqueId(), permission);
    }

    @Override
    public @NotNull Locale locale() {
        return locale;
    }

    @Override
    public @NotNull String getLocale() {
        return locale.toString().toLowerCase(Locale.ROOT);
    }

    public void setLocale(@NotNull Locale locale) {
        this.locale = locale;
    }

    @Override
    public @NotNull CraftPersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public @NotNull CraftInventoryPlayer getInventory() {
        return inventory;
    }

    @Override
    public @NotNull ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(@Nullable ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    /**
     * @return the open inventory's view, or the player's own inventory's when none is open
     */
    @Override
    public @NotNull InventoryView getOpenInventory() {
        return open != null ? open : new InventoryView(inventory);
    }

    @Override
    public @Nullable InventoryView openInventory(@NotNull Inventory top) {
        closeInventory();
        open = new InventoryView(top);
        return open;
    }

    /**
     * Closes the open inventory, if any, firing {@link InventoryCloseEvent}.
     */
    @Override
    public void closeInventory() {
        InventoryView closed = open;
        open = null;
        if (closed != null) Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closed));
    }

    /**
     * Makes the block the one the player looks at.
     */
    public void setTarget(@Nullable Block block) {
        target = block;
    }

    @Override
    public @Nullable Block getTargetBlockExact(int maxDistance) {
        if (target == null || target.getType().isAir() || target.getWorld() != getWorld()) return null;
        Location at = getLocation();
        double dx = target.getX() + 0.5 - at.getX();
        double dy = target.getY() + 0.5 - at.getY();
        double dz = target.getZ() + 0.5 - at.getZ();
        return dx * dx + dy * dy + dz * dz <= (double) maxDistance * maxDistance ? target : null;
    }

    /**
     * The stand-in's target is a block the player acted on, so fluids change nothing.
     */
    @Override
    public @Nullable Block getTargetBlockExact(int maxDistance, @NotNull FluidCollisionMode fluids) {
        return getTargetBlockExact(maxDistance);
    }

    @Override
    public @NotNull Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public boolean addPotionEffect(@NotNull PotionEffect effect) {
        CraftServer.print("[effect " + name + "] " + effect.type().getKey().asString() + " level "
                + (effect.amplifier() + 1) + " for " + effect.duration() + " ticks");
        return true;
    }

    @Override
    public void damage(double amount) {
        health = Math.max(0, health - amount);
        CraftServer.print("[damage " + name + "] " + amount + " (health " + health + ")");
    }

    @Override
    public void kick(@NotNull Component message) {
        CraftServer.print("[kick " + name + "] ", message, locale);
        server.quit(this);
    }

    /**
     * Particles are drawn by clients; the stand-in server has none, so they are not shown.
     */
    @Override
    public void spawnParticle(@NotNull Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(@NotNull Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T options) {
    }

    @Override
    public void sendMessage(@NotNull Component message) {
        CraftServer.print("[to " + name + "] ", message, locale);
    }

    @Override
    public void sendActionBar(@NotNull Component message) {
        CraftServer.print("[action bar " + name + "] ", message, locale);
    }

    @Override
    public void showTitle(@NotNull Title title) {
        Component shown = title.subtitle().equals(Component.empty()) ? title.title()
                : title.title().append(Component.text(" / ")).append(title.subtitle());
        CraftServer.print("[title " + name + "] ", shown, locale);
    }

    @Override
    public void showBossBar(@NotNull BossBar bar) {
        CraftServer.print("[boss bar " + name + "] ", bar.name(), locale);
    }

    @Override
    public void hideBossBar(@NotNull BossBar bar) {
        CraftServer.print("[boss bar " + name + "] hidden: ", bar.name(), locale);
    }

    @Override
    public void playSound(@NotNull Sound sound) {
        CraftServer.print(name, sound);
    }

    @Override
    public void playSound(@NotNull Sound sound, double x, double y, double z) {
        playSound(sound);
    }

    @Override
    public void playSound(@NotNull Sound sound, Sound.@NotNull Emitter emitter) {
        playSound(sound);
    }

    /**
     * @return the server side of the player, whose connection keeps the packets sent to it
     */
    public @NotNull ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public @NotNull AttributeInstance getAttribute(@NotNull Attribute attribute) {
        return attributes.computeIfAbsent(attribute, key -> new AttributeInstance());
    }

    /**
     * @return false: stand-in players never sneak
     */
    @Override
    public boolean isSneaking() {
        return false;
    }
}
