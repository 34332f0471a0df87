// Stand-in for brigadier's ArgumentBuilder (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Builds a command node: its children, what it runs and who may use it.
 *
 * @param <S> the source type
 * @param <T> the builder's own type, returned by the chained calls
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    /**
     * @return a new node with the children built
     */
    public abstract CommandNode<S> build();

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /**
     * Adds the children, built as they were added, to the node.
     */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        children.forEach(node::addChild);
        return node;
    }

    /**
     * Adds a child node, built now: what is set on its builder later is not in it.
     */
    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child.build());
        return getThis();
    }

    /**
     * Sets what the node runs when the line ends on it.
     */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /**
     * Sets who may use the node.
     */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }
}
