// Stand-in for Paper's BlockPositionResolver (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.command.brigadier.argument.resolvers;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.math.BlockPosition;

import org.jetbrains.annotations.NotNull;

/**
 * A parsed block position argument, made absolute against the command's source.
 */
@FunctionalInterface
public interface BlockPositionResolver {

    @NotNull BlockPosition resolve(@NotNull CommandSourceStack source) throws CommandSyntaxException;
}
