/*
 * Draws a per-player particle overlay of nearby machines and transport networks, plus an
 * action-bar summary of the machine the player is looking at. toggle starts or stops a repeating
 * task bound to the player entity. Each run of show draws a state-coloured dot above each nearby
 * machine, direction-coloured dots on its port faces, and a network-coloured dot on each nearby
 * transport block, with sparks when that network moved anything last tick. It then writes the
 * action bar. The viewers map holds the running task per player UUID and is shared by toggle,
 * stopAll and the task's retire callback.
 */
package fr.syrelia.machineengine.paper;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.machine.MachineInspection;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.machine.SchedulerState;
import fr.syrelia.machineengine.api.network.NetworkView;
import fr.syrelia.machineengine.api.platform.Task;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.world.BlockPosition;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.lifecycle.CoreMachineEngine;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class MachineDebugView {

    /**
     * Repaint interval of 10 ticks, half a second at the standard 20 ticks per second.
     */
    private static final int PERIOD_TICKS = 10;
    /**
     * Maximum distance in blocks from the player to any drawn position; near compares it squared.
     */
    private static final int RADIUS = 16;

    /**
     * Port colours by direction: INPUT for inputs, OUTPUT for outputs, BOTH for any other enabled
     * direction.
     */
    private static final Color INPUT = Color.fromRGB(0x3A7BFF);
    private static final Color OUTPUT = Color.fromRGB(0xFF8A1F);
    private static final Color BOTH = Color.fromRGB(0xB04CFF);

    private final Plugin plugin;
    /**
     * Both suppliers are read again on every repaint; if either returns null, that repaint draws
     * nothing.
     */
    private final Supplier<CoreMachineEngine> engine;
    private final Supplier<MachineLocator> locator;
    private final Map<UUID, Task> viewers = new ConcurrentHashMap<>();

    public MachineDebugView(
        @NotNull Plugin plugin,
        @NotNull Supplier<CoreMachineEngine> engine,
        @NotNull Supplier<MachineLocator> locator) {
        this.plugin = plugin;
        this.engine = engine;
        this.locator = locator;
    }

    /**
     * Returns true when the overlay was turned on, and false when it was turned off or could not
     * start. Removing first makes a second call act as the off switch.
     */
    public boolean toggle(@NotNull Player player) {
        var previous = viewers.remove(player.getUniqueId());
        if (previous != null) {
            previous.cancel();
            player.sendActionBar(Component.empty());
            return false;
        }
        // The first repaint comes one tick later, then every PERIOD_TICKS. When the player entity
        // retires, the entry is dropped from viewers. A null result means the server is stopping
        // or the player is no longer valid.
        var task = MachineEngine.scheduler(plugin).runTimer(
            player,
            () -> show(player),
            () -> viewers.remove(player.getUniqueId()),
            1L,
            PERIOD_TICKS);
        if (task == null) return false;
        viewers.put(player.getUniqueId(), task);
        return true;
    }

    public void stopAll() {
        viewers.values().forEach(Task::cancel);
        viewers.clear();
    }

    private void show(Player player) {
        var running = engine.get();
        var machines = locator.get();
        if (running == null || machines == null) return;
        var world = player.getWorld();
        var eye = player.getLocation();
        for (var loaded : machines.loadedMachines()) {
            var position = loaded.position();
            // The ownership check keeps every read of a machine on the thread that owns its
            // region.
            if (!near(world, eye, position) || !machines.isOwnedByCurrentThread(position)) continue;
            var inspection = loaded.inspect();
            // An offset of 0.5, 1.15, 0.5 centres the dot just above the top of the block.
            dot(player, world, position.position(), 0.5, 1.15, 0.5, stateColor(inspection), 1.3f);
            var instance = loaded.instance();
            // Without a live instance, only the state dot is drawn.
            if (instance != null) ports(player, world, instance);
        }
        for (var network : running.machines().networks().networks(world.getKey())) {
            var color = networkColor(network);
            for (var transport : network.transports()) {
                if (!near(world, eye, transport) || !machines.isOwnedByCurrentThread(transport)) continue;
                var block = transport.position();
                dot(player, world, block, 0.5, 0.5, 0.5, color, 0.9f);
                if (network.movedLastTick() > 0L) {
                    player.spawnParticle(Particle.ELECTRIC_SPARK,
                        block.x() + 0.5, block.y() + 0.5, block.z() + 0.5, 2, 0.15, 0.15, 0.15, 0.0);
                }
            }
        }
        actionBar(player, machines);
    }

    /**
     * Each enabled port's sides are relative to the machine's facing and are turned into absolute
     * faces. The 0.55 offset puts the dot just outside the block: a face with dx = 1 lands at x +
     * 1.05.
     */
    private static void ports(Player player, World world, MachineInstanceImpl machine) {
        for (var port : machine.type().ports()) {
            if (port.direction() == PortDirection.DISABLED) continue;
            var color = port.direction() == PortDirection.INPUT ? INPUT
                : port.direction() == PortDirection.OUTPUT ? OUTPUT : BOTH;
            for (var side : port.sides()) {
                var face = side.toAbsolute(machine.facing());
                dot(player, world, machine.position().position(),
                    0.5 + face.dx() * 0.55,
                    0.5 + face.dy() * 0.55,
                    0.5 + face.dz() * 0.55,
                    color, 0.8f);
            }
        }
    }

    private static void actionBar(Player player, MachineLocator machines) {
        // Looks for a block within 8 blocks of the player; when none is hit, the action bar is
        // left as it was.
        var hit = player.getTargetBlockExact(8);
        if (hit == null) return;
        var position = WorldPosition.of(hit.getWorld().getKey(), hit.getX(), hit.getY(), hit.getZ());
        if (!machines.isOwnedByCurrentThread(position)) return;
        var machine = machines.machine(position);
        if (machine == null) return;
        var inspection = machine.inspect();
        // Shows the type, then PLACEHOLDER or the state name, then optional process, storage, wake
        // and error segments, joined by separators.
        var line = Component.text(inspection.type().asString(), NamedTextColor.GOLD).append(separator())
            .append(Component.text(inspection.placeholder() ? "PLACEHOLDER" : inspection.state().name(),
                TextColor.color(stateColor(inspection).asRGB())));
        var process = inspection.process();
        if (process != null) line = line.append(separator()).append(Component.text(
            process.recipe().value() + " " + process.progress() + "/" + process.duration()
                + " " + process.status().name().toLowerCase(Locale.ROOT), NamedTextColor.WHITE));
        for (var entry : inspection.storages().entrySet()) {
            // A storage key can hold several views, and they are summed: 5/10 and 3/10 display as
            // 8/20.
            long amount = entry.getValue().stream().mapToLong(StorageView::amount).sum();
            long capacity = entry.getValue().stream().mapToLong(StorageView::capacity).sum();
            line = line.append(separator()).append(Component.text(
                entry.getKey() + " " + amount + "/" + capacity, NamedTextColor.AQUA));
        }
        if (inspection.lastWakeReason() != null) line = line.append(separator())
            .append(Component.text("woke: " + inspection.lastWakeReason(), NamedTextColor.GRAY));
        if (inspection.lastError() != null) line = line.append(separator())
            .append(Component.text(inspection.lastError().message(),
                inspection.state() == SchedulerState.BLOCKED ? NamedTextColor.GOLD : NamedTextColor.RED));
        player.sendActionBar(line);
    }

    private static Component separator() {
        return Component.text(" | ", NamedTextColor.DARK_GRAY);
    }

    /**
     * Placeholder wins first, then any error unless the state is BLOCKED, then the state itself.
     * ACTIVE with an error shows red, while BLOCKED with an error stays orange.
     */
    static Color stateColor(MachineInspection inspection) {
        if (inspection.placeholder()) return Color.fromRGB(0xFF3BD4);
        if (inspection.lastError() != null && inspection.state() != SchedulerState.BLOCKED) {
            return Color.fromRGB(0xFF2A2A);
        }
        return switch (inspection.state()) {
            case ACTIVE -> Color.fromRGB(0x3CFF3C);
            case SCHEDULED -> Color.fromRGB(0xFFE23B);
            case WAITING -> Color.fromRGB(0x3BFFE8);
            case BLOCKED -> Color.fromRGB(0xFF8A1F);
            case SLEEPING -> Color.fromRGB(0x3A7BFF);
            case DISABLED -> Color.fromRGB(0x8A8A8A);
        };
    }

    private static Color networkColor(NetworkView network) {
        int hash = network.type().key().hashCode();
        // The lowest transport position anchors the colour so it stays stable per network.
        var low = network.transports().stream()
            .min(Comparator.comparingLong(position -> {
                var block = position.position();
                // Shifts and XOR pack the coordinates into one long that serves only as an
                // ordering key for min.
                return ((long) block.x() << 40) ^ ((long) block.y() << 20) ^ block.z();
            }))
            .orElse(null);
        // With no transports, the colour depends on the network type alone.
        if (low != null) hash = 31 * hash + low.hashCode();
        // The low 16 bits pick the hue in [0, 1): 0x8000 gives 0.5. Saturation and brightness are
        // fixed.
        var color = java.awt.Color.getHSBColor((hash & 0xFFFF) / 65_536f, 0.75f, 1.0f);
        return Color.fromRGB(color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Positions in another world are never near. Distance runs from the block's centre to the
     * player's location and is compared squared: an offset of (16, 0, 0) gives 256, which is still
     * inside.
     */
    private static boolean near(World world, Location eye, WorldPosition position) {
        if (!position.world().equals(world.getKey())) return false;
        var block = position.position();
        double dx = block.x() + 0.5 - eye.getX();
        double dy = block.y() + 0.5 - eye.getY();
        double dz = block.z() + 0.5 - eye.getZ();
        return dx * dx + dy * dy + dz * dz <= (double) RADIUS * RADIUS;
    }

    /**
     * Spawns one dust particle with zero spread, so it appears exactly at the block corner plus
     * the offset, sized by size.
     */
    private static void dot(Player player, World world, BlockPosition block,
                            double x, double y, double z, Color color, float size) {
        player.spawnParticle(Particle.DUST,
            block.x() + x, block.y() + y, block.z() + z,
            1, 0.0, 0.0, 0.0, 0.0,
            new Particle.DustOptions(color, size));
    }
}
