/*
 * Provides the admin subcommand that inspects and edits the world fluid runtime: it reports
 * status, shows where a fluid could go, flood-fills connected water with a fluid or turns it back
 * to plain water, hands out buckets and clears a world. The runtime is read from the supplier on
 * every call, and any call made while it is null fails. The `perform` method splits the single
 * greedy argument into words and routes on the first word. Every action except `info` needs a
 * player executor. Block work runs through the MachineEngine scheduler at a location or on a
 * player. Each live `show` marker task is kept per player UUID so it can be cancelled later.
 */
package fr.syrelia.machineengine.paper.fluid;

import com.mojang.brigadier.arguments.StringArgumentType;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.paper.event.WorldFluidPlaceEvent;
import fr.syrelia.machineengine.api.paper.event.WorldFluidRemoveEvent;
import fr.syrelia.machineengine.api.platform.Task;
import fr.syrelia.machineengine.api.resource.Fluids;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandDispatch;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandResultType;
import fr.syrelia.machineengine.libs.paperdispatch.command.SubCommand;
import fr.syrelia.machineengine.paper.fluid.client.Cells;
import fr.syrelia.machineengine.paper.fluid.client.FluidCells;
import fr.syrelia.machineengine.paper.fluid.client.FluidKeys;
import fr.syrelia.machineengine.paper.message.EngineMessage;
import fr.syrelia.machineengine.paper.message.EngineMessages;

import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code /machineengine fluid} — inspection and live debugging of the world fluid runtime.
 */
public final class FluidAdminCommand extends SubCommand<Plugin> {

    /**
     * Sent when the action is unknown, and when `fill` or `bucket` is given no fluid word.
     */
    private static final String USAGE = "Usage: /machineengine fluid "
            + "[info | show [<fluid>] [radius] | fill <fluid|water> [max] | bucket <fluid> | clear]";

    /**
     * The six face neighbours the `fill` flood spreads through, so it moves up and down as well as
     * sideways but never diagonally.
     */
    private static final BlockFace[] FACES = {
            BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    /**
     * Read again on each call rather than cached, so the command follows the runtime as it is
     * loaded and unloaded.
     */
    private final Supplier<@Nullable WorldFluidRuntime> runtime;
    /**
     * At most one repeating marker task per player. Entries are added by `show` and removed by
     * `show`, by `stopAll` and by each task's own retire callback.
     */
    private final Map<UUID, Task> showing = new ConcurrentHashMap<>();

    /** Creates the command over the subsystem's runtime, null while it is not loaded. */
    public FluidAdminCommand(@NotNull Plugin plugin, @NotNull Supplier<@Nullable WorldFluidRuntime> runtime) {
        super(plugin, "fluid");
        this.runtime = runtime;
        // The whole remainder arrives as one greedy string. Each suggestion is therefore the full
        // text, with the completed last word appended to everything typed before it.
        this.addOptionalArgument(Commands.argument("arguments", StringArgumentType.greedyString())
                .suggests((context, builder) -> {
                    WorldFluidRuntime running = runtime.get();
                    String typed = builder.getRemaining();
                    // The limit of -1 keeps a trailing empty word. "fill " gives ["fill", ""], so
                    // the length is 2 and every fluid key matches the empty prefix.
                    String[] words = typed.split(" ", -1);
                    // Everything before the last word. For "fill wa" this is "fill ", which yields
                    // the suggestion "fill water".
                    String before = typed.substring(0, typed.length() - words[words.length - 1].length());
                    String last = words[words.length - 1].toLowerCase(Locale.ROOT);

                    List<String> options = new ArrayList<>();
                    if (words.length == 1) {
                        options.addAll(List.of("info", "show", "fill", "bucket", "clear"));
                    } else if (words.length == 2 && running != null
                            && List.of("show", "fill", "bucket").contains(words[0])) {
                        running.keys().fluids().forEach(fluid -> options.add(fluid.key().asString()));
                        if (words[0].equals("fill")) {
                            options.add("water");
                        }
                    }
                    for (String option : options) {
                        if (option.toLowerCase(Locale.ROOT).startsWith(last)) {
                            builder.suggest(before + option);
                        }
                    }
                    return builder.buildFuture();
                }));
    }

    @Override
    protected @NotNull CommandResultType perform(@NotNull CommandDispatch<Plugin> dispatch) {
        CommandSender sender = dispatch.getSender();
        WorldFluidRuntime running = this.runtime.get();
        if (running == null) {
            EngineMessages.send(sender, EngineMessage.ADMIN_FLUID_NOT_RUNNING);
            return CommandResultType.FAILURE;
        }
        // With no argument the action defaults to `info`. Splitting the trimmed text on runs of
        // spaces makes "  show   oil " give ["show", "oil"]. Only the action is lowercased here,
        // and fluid names are matched without regard to case later.
        String[] words = dispatch.getOptionalArgument("arguments", String.class)
                .orElse("info").trim().split(" +");
        String action = words[0].toLowerCase(Locale.ROOT);

        // Handled before the player check so the console can also read the status.
        if (action.equals("info")) {
            return info(sender, running);
        }
        if (!(dispatch.getExecutor() instanceof Player player)) {
            EngineMessages.send(sender, EngineMessage.ADMIN_FLUID_PLAYERS_ONLY);
            return CommandResultType.FAILURE;
        }
        switch (action) {
            case "show" -> {
                return this.show(player, running, words);
            }
            case "fill" -> {
                return this.fill(player, running, words);
            }
            case "bucket" -> {
                return this.bucket(player, running, words);
            }
            case "clear" -> {
                running.clear(player.getWorld());
                EngineMessages.send(player, EngineMessage.ADMIN_FLUID_CLEARED,
                        Placeholder.of("world", player.getWorld().getName()));
                return CommandResultType.SUCCESS;
            }
            default -> {
                EngineMessages.send(sender, EngineMessage.ADMIN_USAGE, Placeholder.of("usage", USAGE));
                return CommandResultType.FAILURE;
            }
        }
    }

    /** Stops every live {@code show} marker. */
    public void stopAll() {
        // Cancels every marker and then empties the map, so nothing is left whether or not the
        // retire callbacks also remove their entries.
        this.showing.values().forEach(Task::cancel);
        this.showing.clear();
    }

    // ------------------------------------------------------------------
    // info
    // ------------------------------------------------------------------

    private CommandResultType info(CommandSender sender, WorldFluidRuntime running) {
        FluidKeys keys = running.keys();
        // A negative first counter is shown as "?". The tracked count needs a world, so the
        // console sees "-".
        long[] counters = running.counters();
        Player player = sender instanceof Player p ? p : null;

        EngineMessages.send(sender, EngineMessage.ADMIN_FLUID_STATUS, Placeholder.builder()
                .register("fluids", String.valueOf(keys.fluidCount()))
                .register("looks", String.valueOf(keys.keyCount()))
                .register("missing", String.valueOf(keys.withoutKey().size()))
                .register("uniform", String.valueOf(keys.uniform()))
                .register("base", counters[0] < 0 ? "?" : String.valueOf(counters[0]))
                .register("entries", String.valueOf(keys.entryCount()))
                .register("updates", String.valueOf(counters[1]))
                .register("tracked", player == null ? "-" : String.valueOf(
                        running.cells().size(player.getWorld().getUID())))
                .build());

        if (player == null) {
            return CommandResultType.SUCCESS;
        }
        // `ALWAYS` lets the ray stop on fluid blocks, so water up to 16 blocks away can be
        // inspected.
        Block look = player.getTargetBlockExact(16, FluidCollisionMode.ALWAYS);
        if (look == null) {
            return CommandResultType.SUCCESS;
        }
        // The block report runs on the scheduler for the target's location, so it arrives after
        // the status message. The method has already returned `SUCCESS` by then.
        MachineEngine.scheduler(this.plugin).run(look.getLocation(), () -> {
            FluidCells cells = running.cells();
            java.util.UUID world = look.getWorld().getUID();
            long cell = cells.readCell(world, look.getX(), look.getY(), look.getZ());
            int entry = cells.key(world, cell);
            // A zero entry is tested first and means the biome's own look, and the neutral entry
            // means neutral water. Any other entry e maps to key (e-1)/LEVELS+1 at share
            // LEVEL_SHARE[(e-1)%LEVELS]. If LEVELS were 4, entry 7 would read key 2 at
            // LEVEL_SHARE[2].
            String area = entry == 0 ? "its own biome"
                    : entry == keys.neutralEntry() ? "the neutral water"
                    : "key " + ((entry - 1) / FluidKeys.LEVELS + 1)
                      + " at " + Math.round(100.0 * FluidKeys.LEVEL_SHARE[(entry - 1) % FluidKeys.LEVELS]) + "%";

            ResourceType at = running.at(look);
            EngineMessages.send(player, EngineMessage.ADMIN_FLUID_BLOCK, Placeholder.builder()
                    .register("x", String.valueOf(look.getX()))
                    .register("y", String.valueOf(look.getY()))
                    .register("z", String.valueOf(look.getZ()))
                    .register("fluid", at == null ? Component.text("-") : WorldFluidRuntime.name(at))
                    .register("cell", Cells.x(cell) + " " + Cells.y(cell) + " " + Cells.z(cell))
                    .register("area", area)
                    .build());
            if (at != null) {
                // Sort the eight horizontal neighbours by how their key compares to this block's.
                int same = 0;
                int plain = 0;
                int other = 0;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) {
                            continue;
                        }
                        // Neighbours are read at the same Y. Both a zero entry and the neutral
                        // entry count as plain, matching how the area label groups them.
                        int near = cells.key(world, cells.readCell(world, look.getX() + dx, look.getY(), look.getZ() + dz));
                        if (near == entry) {
                            same++;
                        } else if (near == 0 || near == keys.neutralEntry()) {
                            plain++;
                        } else {
                            other++;
                        }
                    }
                }
                EngineMessages.send(player, EngineMessage.ADMIN_FLUID_NEIGHBOURS, Placeholder.builder()
                        .register("same", String.valueOf(same))
                        .register("plain", String.valueOf(plain))
                        .register("other", String.valueOf(other))
                        .build());
            }
            // Only water blocks are checked for a refusal of plain water, and a message is sent
            // only when a refusal exists.
            if (WorldFluidRuntime.isWater(look)) {
                WorldFluidRuntime.Refusal refusal = running.refusal(look, Fluids.water());
                if (refusal != null) {
                    EngineMessages.send(player, EngineMessage.ADMIN_FLUID_BLOCK_REFUSED, Placeholder.builder()
                            .register("reason", EngineMessages.component(
                                    refusal.message(), player, refusal.placeholders()))
                            .build());
                }
            }
        });
        return CommandResultType.SUCCESS;
    }

    // ------------------------------------------------------------------
    // show
    // ------------------------------------------------------------------

    private @Nullable FluidType fluid(Player player, WorldFluidRuntime running, String name) {
        // The first fluid in key order wins when its full key, its key value, or the last path
        // segment of its value matches the name without regard to case. For example, "lava" would
        // match a value such as "fluids/lava". When nothing matches, the player gets the list of
        // every full key, and null is returned.
        for (FluidType fluid : running.keys().fluids()) {
            if (fluid.key().asString().equalsIgnoreCase(name)
                    || fluid.key().value().equalsIgnoreCase(name)
                    || fluid.key().value().endsWith("/" + name.toLowerCase(Locale.ROOT))) {
                return fluid;
            }
        }
        EngineMessages.send(player, EngineMessage.ADMIN_FLUID_UNKNOWN, Placeholder.of("fluid", name,
                "fluids", String.valueOf(running.keys().fluids().stream()
                        .map(candidate -> candidate.key().asString()).toList())));
        return null;
    }

    private CommandResultType show(Player player, WorldFluidRuntime running, String[] words) {
        // The old marker is always cancelled first, so a player never has two. A bare "show" or
        // "show off" just stops it.
        Task previous = this.showing.remove(player.getUniqueId());
        if (previous != null) {
            previous.cancel();
        }
        if (words.length < 2 || words[1].equalsIgnoreCase("off")) {
            EngineMessages.send(player, EngineMessage.ADMIN_FLUID_SHOW_OFF);
            return CommandResultType.SUCCESS;
        }
        FluidType fluid = fluid(player, running, words[1]);
        if (fluid == null) {
            return CommandResultType.FAILURE;
        }
        // The radius is clamped to 2..24 and is 12 when missing or not numeric. "show oil 50"
        // gives 24, and "show oil 1" gives 2.
        int radius = words.length > 2 ? Math.max(2, Math.min(24, parse(words[2], 12))) : 12;
        // The task runs on the player, with 5 as the initial delay and 10 as the period. Its
        // retire callback drops the map entry. If no task is returned, nothing is stored, but the
        // "on" message is still sent.
        Task task = MachineEngine.scheduler(this.plugin).runTimer(player,
                () -> showTick(player, running, fluid, radius),
                () -> this.showing.remove(player.getUniqueId()),
                5L, 10L);
        if (task != null) {
            this.showing.put(player.getUniqueId(), task);
        }
        EngineMessages.send(player, EngineMessage.ADMIN_FLUID_SHOW_ON,
                Placeholder.builder().register("fluid", WorldFluidRuntime.name(fluid)).build());
        return CommandResultType.SUCCESS;
    }

    /**
     * Scans a square of (2r+1)² columns at the player's feet level only, so r = 12 checks 625
     * blocks. Air and water get a marker, which is the "already" look when the block holds this
     * fluid. Otherwise the marker shows the refusal answer, and only those blocks add to the
     * allowed and refused totals sent on each run.
     */
    private void showTick(Player player, WorldFluidRuntime running, FluidType fluid, int radius) {
        World world = player.getWorld();
        Location feet = player.getLocation();
        int y = feet.getBlockY();
        int number = running.keys().number(fluid);
        FluidCells cells = running.cells();

        // The refusal check runs once per cell; blocks in the same cell share its answer.
        java.util.Map<Long, Boolean> byCell = new java.util.HashMap<>();
        int allowed = 0;
        int refused = 0;
        var scheduler = MachineEngine.scheduler(this.plugin);
        for (int x = feet.getBlockX() - radius; x <= feet.getBlockX() + radius; x++) {
            for (int z = feet.getBlockZ() - radius; z <= feet.getBlockZ() + radius; z++) {
                // Shifting right by 4 gives the chunk coordinate and floors negative values: x =
                // -1 is chunk -1 and x = 17 is chunk 1. Columns in unloaded chunks, or in chunks
                // this thread does not own, are skipped.
                if (!world.isChunkLoaded(x >> 4, z >> 4)
                        || !scheduler.isOwnedByCurrentThread(world, x >> 4, z >> 4)) {
                    continue;
                }
                Block block = world.getBlockAt(x, y, z);
                if (!block.getType().isAir() && !WorldFluidRuntime.isWater(block)) {
                    continue;
                }
                Particle.DustOptions dust;
                if (running.number(block) == number) {
                    dust = ALREADY;
                } else {
                    // The first block checked in a cell decides the answer for the rest of that
                    // cell on this run.
                    boolean can = byCell.computeIfAbsent(cells.readCell(world.getUID(), x, y, z),
                            ignored -> running.refusal(block, fluid) == null);
                    dust = can ? CAN : CANNOT;
                    if (can) {
                        allowed++;
                    } else {
                        refused++;
                    }
                }
                // One particle, with no spread, at the block centre just above its floor, sent
                // only to this player.
                player.spawnParticle(Particle.DUST, x + 0.5, y + 0.15, z + 0.5, 1, 0, 0, 0, 0, dust);
            }
        }
        EngineMessages.send(player, EngineMessage.FLUID_SHOW_BAR, Placeholder.builder()
                .register("fluid", WorldFluidRuntime.name(fluid))
                .register("allowed", String.valueOf(allowed))
                .register("refused", String.valueOf(refused))
                .build());
    }

    // ------------------------------------------------------------------
    // fill / bucket
    // ------------------------------------------------------------------

    private CommandResultType fill(Player player, WorldFluidRuntime running, String[] words) {
        if (words.length < 2) {
            EngineMessages.send(player, EngineMessage.ADMIN_USAGE, Placeholder.of("usage", USAGE));
            return CommandResultType.FAILURE;
        }
        // "water" leaves the fluid null, which selects the revert path below. For any other name,
        // `fluid` has already told the player when the lookup fails.
        FluidType fluid = words[1].equalsIgnoreCase("water") ? null : fluid(player, running, words[1]);
        if (fluid == null && !words[1].equalsIgnoreCase("water")) {
            return CommandResultType.FAILURE;
        }
        // Defaults to 4000 when missing or not numeric and is never below 1, so "fill oil 0"
        // changes at most one block.
        int max = words.length > 2 ? Math.max(1, parse(words[2], 4000)) : 4000;
        Block start = player.getTargetBlockExact(16, FluidCollisionMode.ALWAYS);
        if (start == null || !WorldFluidRuntime.isWater(start)) {
            EngineMessages.send(player, EngineMessage.ADMIN_FLUID_NOT_WATER);
            return CommandResultType.FAILURE;
        }
        int number = running.keys().number(fluid);
        var scheduler = MachineEngine.scheduler(this.plugin);
        // A breadth-first flood from the target block, run on the scheduler for the target's
        // location.
        scheduler.run(start.getLocation(), () -> {
            World world = start.getWorld();
            ArrayDeque<Block> queue = new ArrayDeque<>();
            java.util.Set<Long> seen = new java.util.HashSet<>();
            queue.add(start);
            // Blocks are marked seen by packed coordinates when queued, so none is queued twice.
            // The start is marked before the loop.
            seen.add(Cells.pack(start.getX(), start.getY(), start.getZ()));
            int count = 0;
            // `count` counts changed blocks, not visited ones. A cancelled place event uses up a
            // queued block without adding to `count`, so more than `max` blocks may be visited.
            while (!queue.isEmpty() && count < max) {
                Block block = queue.poll();
                if (fluid == null) {
                    running.forget(block, WorldFluidRemoveEvent.Cause.COMMAND);
                    count++;
                } else if (new WorldFluidPlaceEvent(block, fluid, WorldFluidPlaceEvent.Cause.COMMAND).callEvent()) {
                    running.setFluid(block, number);
                    count++;
                }
                // Never cross into chunks this thread does not own.
                for (BlockFace face : FACES) {
                    Block next = block.getRelative(face);
                    // The ownership checks come before `seen.add`, so blocks in chunks not owned
                    // here are never marked. A non-water block is still marked seen and is not
                    // tested again.
                    if (world.isChunkLoaded(next.getX() >> 4, next.getZ() >> 4)
                            && scheduler.isOwnedByCurrentThread(world, next.getX() >> 4, next.getZ() >> 4)
                            && seen.add(Cells.pack(next.getX(), next.getY(), next.getZ()))
                            && WorldFluidRuntime.isWater(next)) {
                        queue.add(next);
                    }
                }
            }
            // Sent from inside the task once the flood stops, with water's name when the flood
            // reverted blocks.
            EngineMessages.send(player, EngineMessage.ADMIN_FLUID_FILLED, Placeholder.builder()
                    .register("count", String.valueOf(count))
                    .register("fluid", fluid == null ? WorldFluidRuntime.name(Fluids.water())
                            : WorldFluidRuntime.name(fluid))
                    .build());
        });
        return CommandResultType.SUCCESS;
    }

    private CommandResultType bucket(Player player, WorldFluidRuntime running, String[] words) {
        if (words.length < 2) {
            EngineMessages.send(player, EngineMessage.ADMIN_USAGE, Placeholder.of("usage", USAGE));
            return CommandResultType.FAILURE;
        }
        FluidType fluid = fluid(player, running, words[1]);
        if (fluid == null) {
            return CommandResultType.FAILURE;
        }
        // A null bucket means the fluid has no placeable bucket, so the player is told it cannot
        // be placed.
        ItemStack bucket = running.bucket(fluid);
        if (bucket == null) {
            EngineMessages.send(player, EngineMessage.FLUID_NOT_PLACEABLE,
                    Placeholder.builder().register("fluid", WorldFluidRuntime.name(fluid)).build());
            return CommandResultType.FAILURE;
        }
        // `addItem` returns the stacks that did not fit, and each one is dropped at the player's
        // feet.
        player.getInventory().addItem(bucket).values()
                .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        return CommandResultType.SUCCESS;
    }

    /**
     * Returns the fallback only for text that is not an integer. Negative numbers pass through to
     * the callers' clamps.
     */
    private static int parse(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Marker for a block where the fluid would be allowed.
     */
    private static final org.bukkit.Particle.DustOptions CAN =
            new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(0x30E030), 0.9F);
    /**
     * Marker for a block whose cell refuses the fluid.
     */
    private static final org.bukkit.Particle.DustOptions CANNOT =
            new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(0xE03030), 0.9F);
    /**
     * Marker for a block that already holds the shown fluid.
     */
    private static final org.bukkit.Particle.DustOptions ALREADY =
            new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(0x30D0E0), 0.9F);
}
