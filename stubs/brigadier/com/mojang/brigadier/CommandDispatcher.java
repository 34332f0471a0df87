// Stand-in for brigadier's CommandDispatcher (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds the command tree, reads command lines against it and runs them.
 *
 * @param <S> the source type
 */
public class CommandDispatcher<S> {

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Reads the line word by word: at each node the literal child named by the next word, else its argument
     * children in order, skipping those the source may not use. The reading that gets furthest wins.
     */
    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, Map.of(), null);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs the command of the last node read.
     *
     * @throws CommandSyntaxException when the line was not read to its end (with the argument's error when one
     *         could not be read), or its last node runs nothing
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandContext<S> context = parse.getContext();
        if (parse.getReader().canRead() && parse.getError() != null) {
            throw parse.getError();
        }
        if (parse.getReader().canRead() || context.getCommand() == null) {
            StringReader reader = parse.getReader();
            throw new CommandSyntaxException(new LiteralMessage("Unknown or incomplete command: "
                    + reader.getString().substring(0, reader.getCursor()) + "<--[HERE]"));
        }
        return context.getCommand().run(context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source,
            Map<String, Object> arguments, Command<S> command) {
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(original.getCursor());
            Map<String, Object> values = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, values);
            } catch (CommandSyntaxException e) {
                error = error == null ? e : error;
                continue;
            }
            ParseResults<S> result;
            if (reader.canRead()) {
                // Skips the space between two nodes.
                reader.setCursor(reader.getCursor() + 1);
                result = parseNodes(child, reader, source, values, child.getCommand());
            } else {
                result = new ParseResults<>(new CommandContext<>(source, values, child.getCommand()), reader, null);
            }
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(new CommandContext<>(source, arguments, command),
                original, error);
    }
}
