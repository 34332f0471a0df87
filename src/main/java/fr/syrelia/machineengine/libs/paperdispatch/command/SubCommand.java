package fr.syrelia.machineengine.libs.paperdispatch.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * A word of a command, with its own sub-commands and arguments.
 * <p>
 * Its node holds the sub-commands first (a literal for the name and one for each alias), so their
 * words are matched before any argument reads them, then the argument chain: the required
 * arguments in the order they were added, then the optional ones. {@link #perform} runs when the
 * line ends after the last required argument, or after any optional one.
 *
 * @param <P> the plugin owning the command
 */
public abstract class SubCommand<P extends Plugin> {

    protected final P plugin;
    final String name;
    final List<String> aliases;
    private final List<SubCommand<P>> subCommands = new ArrayList<>();
    private final List<ArgumentBuilder<CommandSourceStack, ?>> required = new ArrayList<>();
    private final List<ArgumentBuilder<CommandSourceStack, ?>> optional = new ArrayList<>();
    private final Command<CommandSourceStack> command = context ->
            perform(new CommandDispatch<>(context)) == CommandResultType.SUCCESS ? 1 : 0;
    /** The argument builders are chained once, though the node is built under each name. */
    private boolean chained;

    protected SubCommand(@NotNull P plugin, @NotNull String name, @NotNull String... aliases) {
        this.plugin = plugin;
        this.name = name;
        this.aliases = List.of(aliases);
    }

    /**
     * A builder of a sub-command that runs an {@link ArgumentExecutor}.
     */
    @NotNull
    public static <P extends Plugin> Builder<P> builder(@NotNull P plugin, @NotNull String name) {
        return new Builder<>(plugin, name);
    }

    public void addSubCommand(@NotNull SubCommand<P> subCommand) {
        subCommands.add(subCommand);
    }

    public void addRequiredArgument(@NotNull ArgumentBuilder<CommandSourceStack, ?> argument) {
        required.add(argument);
    }

    public void addOptionalArgument(@NotNull ArgumentBuilder<CommandSourceStack, ?> argument) {
        optional.add(argument);
    }

    @NotNull
    protected abstract CommandResultType perform(@NotNull CommandDispatch<P> dispatch);

    /**
     * The node of this command under one of its names.
     */
    @NotNull
    LiteralArgumentBuilder<CommandSourceStack> literal(@NotNull String literal) {
        LiteralArgumentBuilder<CommandSourceStack> node = LiteralArgumentBuilder.literal(literal);
        for (SubCommand<P> subCommand : subCommands) {
            node.then(subCommand.literal(subCommand.name));
            subCommand.aliases.forEach(alias -> node.then(subCommand.literal(alias)));
        }
        List<ArgumentBuilder<CommandSourceStack, ?>> chain = new ArrayList<>(required);
        chain.addAll(optional);
        for (int i = chain.size() - 1; i >= 0 && !chained; i--) {
            if (i >= required.size() - 1) {
                chain.get(i).executes(command);
            }
            if (i + 1 < chain.size()) {
                chain.get(i).then(chain.get(i + 1));
            }
        }
        chained = true;
        if (required.isEmpty()) {
            node.executes(command);
        }
        if (!chain.isEmpty()) {
            node.then(chain.getFirst());
        }
        return node;
    }

    /**
     * What a built sub-command runs.
     */
    @FunctionalInterface
    public interface ArgumentExecutor<P extends Plugin> {

        @NotNull
        CommandResultType execute(@NotNull CommandDispatch<P> dispatch);
    }

    /**
     * Builds a sub-command from its sub-commands and an executor.
     */
    public static final class Builder<P extends Plugin> {

        private final P plugin;
        private final String name;
        private final List<SubCommand<P>> subCommands = new ArrayList<>();
        private ArgumentExecutor<P> executor;

        private Builder(@NotNull P plugin, @NotNull String name) {
            this.plugin = plugin;
            this.name = name;
        }

        @NotNull
        public Builder<P> addSubCommand(@NotNull SubCommand<P> subCommand) {
            subCommands.add(subCommand);
            return this;
        }

        /**
         * Sets what runs when the line ends on the sub-command's name.
         */
        @NotNull
        public Builder<P> executes(@NotNull ArgumentExecutor<P> executor) {
            this.executor = executor;
            return this;
        }

        @NotNull
        public SubCommand<P> build() {
            ArgumentExecutor<P> runs = executor;
            SubCommand<P> built = new SubCommand<>(plugin, name) {
                @Override
                protected @NotNull CommandResultType perform(@NotNull CommandDispatch<P> dispatch) {
                    return runs.execute(dispatch);
                }
            };
            subCommands.forEach(built::addSubCommand);
            return built;
        }
    }
}
