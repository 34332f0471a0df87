package fr.syrelia.machineengine.libs.paperdispatch.command;

import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One run of a command: who sent it and the arguments given.
 *
 * @param <P> the plugin owning the command
 */
public final class CommandDispatch<P extends Plugin> {

    private final CommandContext<CommandSourceStack> context;

    CommandDispatch(@NotNull CommandContext<CommandSourceStack> context) {
        this.context = context;
    }

    @NotNull
    public CommandContext<CommandSourceStack> getContext() {
        return context;
    }

    @NotNull
    public CommandSender getSender() {
        return context.getSource().getSender();
    }

    /**
     * The entity the command runs as, null for the console.
     */
    @Nullable
    public Entity getExecutor() {
        return context.getSource().getExecutor();
    }

    /**
     * The value of an argument the command line holds.
     *
     * @throws IllegalArgumentException when it holds no such argument, or its value is not of the type
     */
    @NotNull
    public <T> T getArgument(@NotNull String name, @NotNull Class<T> type) {
        return context.getArgument(name, type);
    }

    /**
     * The value of an argument, empty when the command line stopped before it.
     */
    @NotNull
    public <T> Optional<T> getOptionalArgument(@NotNull String name, @NotNull Class<T> type) {
        try {
            // Object takes any value, so only a missing argument throws here.
            context.getArgument(name, Object.class);
        } catch (IllegalArgumentException missing) {
            return Optional.empty();
        }
        return Optional.of(context.getArgument(name, type));
    }
}
