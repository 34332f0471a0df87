// Stand-in for Paper's Commands (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Paper's command registrar, with the builders of command nodes.
 */
public interface Commands {

    /**
     * Adds the command under its name and each alias.
     *
     * @return the labels the command was registered under
     */
    @NotNull Set<String> register(@NotNull LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
            @NotNull Collection<String> aliases);

    /**
     * @return a builder of an argument node of the type
     */
    static <T> @NotNull RequiredArgumentBuilder<CommandSourceStack, T> argument(@NotNull String name,
            @NotNull ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
