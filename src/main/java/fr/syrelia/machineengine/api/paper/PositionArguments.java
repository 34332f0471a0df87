package fr.syrelia.machineengine.api.paper;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.BlockPositionResolver;
import io.papermc.paper.math.BlockPosition;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Optional block position and world arguments for commands, with a fallback on what the
 * executing player looks at.
 */
public final class PositionArguments {

    /** Maximum distance of the block a player targets. */
    private static final int REACH = 8;

    private static final String POSITION = "position";

    private static final String WORLD = "world";

    /** Fallback when no position argument is given. */
    public enum Default {
        /** The targeted block; fails when none is targeted. */
        TARGET_BLOCK,

        /** The block above the targeted one, or the player's location when none is targeted. */
        PLACEMENT,
    }

    public record Position(@NotNull World world, int x, int y, int z) {
    }

    private PositionArguments() {
    }

    public static @NotNull RequiredArgumentBuilder<CommandSourceStack, BlockPositionResolver> positionArgument() {
        return Commands.argument(POSITION, ArgumentTypes.blockPosition());
    }

    /**
     * Greedy world name argument, suggesting the loaded worlds.
     */
    public static @NotNull RequiredArgumentBuilder<CommandSourceStack, String> worldArgument() {
        // A greedy string takes the rest of the input, so world names with spaces work; it must be
        // the last argument.
        return Commands.argument(WORLD, StringArgumentType.greedyString())
                .suggests((context, builder) -> {
                    Bukkit.getWorlds().forEach(existing -> builder.suggest(existing.getName()));
                    return builder.buildFuture();
                });
    }

    /**
     * Resolves the position from the arguments, or from the executor when no position is given.
     *
     * @return the position, or null after an error message was sent to the sender.
     */
    public static @Nullable Position resolve(@NotNull CommandContext<CommandSourceStack> context,
            @NotNull Default fallback) {
        try {
            // With no position, any world argument is ignored.
            if (!has(context, POSITION)) {
                return fromExecutor(context, fallback);
            }

            World world = null;
            if (has(context, WORLD)) {
                // Trimmed because the greedy argument keeps trailing spaces.
                String name = StringArgumentType.getString(context, WORLD).trim();
                world = world(name);
                if (world == null) {
                    return fail(context, "Unknown world '" + name + "'.");
                }
            }
            return fromArguments(context, world);
        } catch (CommandSyntaxException exception) {
            // Syntax errors from resolving the position become a message, so callers only need to
            // check for null.
            return fail(context, exception.getRawMessage().getString());
        }
    }

    /**
     * The world with this name, else the world with this key, else null.
     */
    public static @Nullable World world(@NotNull String name) {
        // The plain name is tried first; a namespaced form such as "minecraft:overworld" is tried
        // as a key only when no world has that name.
        World world = Bukkit.getWorld(name);
        if (world != null) {
            return world;
        }

        // fromString gives null for text that is not a valid key.
        NamespacedKey key = NamespacedKey.fromString(name);
        return key == null ? null : Bukkit.getWorld(key);
    }

    private static boolean has(CommandContext<CommandSourceStack> context, String argument) {
        try {
            // Brigadier throws IllegalArgumentException for an absent argument; Object.class
            // accepts any argument type, so only absence is reported as false.
            context.getArgument(argument, Object.class);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static @Nullable Position fromArguments(CommandContext<CommandSourceStack> context,
            @Nullable World world) throws CommandSyntaxException {
        BlockPosition position = context.getArgument(POSITION, BlockPositionResolver.class)
                .resolve(context.getSource());

        // Without a named world, the sender's world is used.
        World target = world != null ? world : context.getSource().getLocation().getWorld();
        // The source location may have no world.
        if (target == null) {
            return fail(context, "Give a world.");
        }
        return new Position(target, position.blockX(), position.blockY(), position.blockZ());
    }

    private static @Nullable Position fromExecutor(CommandContext<CommandSourceStack> context,
            @NotNull Default fallback) {
        Entity executor = context.getSource().getExecutor();
        if (executor instanceof Player player) {
            // Null when no block is within REACH blocks.
            Block target = player.getTargetBlockExact(REACH);
            Location location;
            if (fallback == Default.TARGET_BLOCK) {
                if (target == null) {
                    return fail(context, "Look at a block, or give a position.");
                }
                location = target.getLocation();
            } else {
                // PLACEMENT uses the block above the target, or the player's own block when
                // nothing is targeted.
                location = target == null ? player.getLocation() : target.getLocation().add(0, 1, 0);
            }
            return new Position(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }
        // Executors that are not players, and sources with no executor, must give a position.
        return fail(context, "Give a position: <x> <y> <z> [world].");
    }

    /**
     * Always returns null so callers can write "return fail(...)".
     */
    private static @Nullable Position fail(CommandContext<CommandSourceStack> context, String message) {
        context.getSource().getSender().sendMessage(Component.text(message, NamedTextColor.RED));
        return null;
    }
}
