// Stand-in for Paper's ArgumentTypes (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.argument.resolvers.BlockPositionResolver;
import io.papermc.paper.math.BlockPosition;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

/**
 * Paper's argument types.
 */
public final class ArgumentTypes {

    /**
     * Three block coordinates, each a whole number or {@code ~} plus an optional offset from the source's block.
     */
    public static @NotNull ArgumentType<BlockPositionResolver> blockPosition() {
        return reader -> {
            boolean[] relative = new boolean[3];
            int[] values = new int[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    reader.expect(' ');
                }
                String part = reader.readUnquotedString();
                relative[i] = part.startsWith("~");
                String number = relative[i] ? part.substring(1) : part;
                try {
                    values[i] = relative[i] && number.isEmpty() ? 0 : Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    throw new CommandSyntaxException(new LiteralMessage("Invalid block coordinate '" + part + "'"));
                }
            }
            return source -> {
                Location at = source.getLocation();
                return new BlockPosition(values[0] + (relative[0] ? at.getBlockX() : 0),
                        values[1] + (relative[1] ? at.getBlockY() : 0), values[2] + (relative[2] ? at.getBlockZ() : 0));
            };
        };
    }

    /**
     * A key such as {@code minecraft:water}; a key typed without a namespace is in {@code minecraft}.
     */
    public static @NotNull ArgumentType<Key> key() {
        return reader -> {
            int start = reader.getCursor();
            String text = reader.readUnquotedString();
            try {
                return Key.key(text);
            } catch (InvalidKeyException e) {
                reader.setCursor(start);
                throw new CommandSyntaxException(new LiteralMessage("Invalid key '" + text + "'"));
            }
        };
    }
}
