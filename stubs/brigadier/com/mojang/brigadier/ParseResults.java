// Stand-in for brigadier's ParseResults (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A command line read as far as the tree allows.
 *
 * @param <S> the source type
 */
public class ParseResults<S> {

    private final CommandContext<S> context;
    private final StringReader reader;
    private final CommandSyntaxException error;

    public ParseResults(CommandContext<S> context, StringReader reader, CommandSyntaxException error) {
        this.context = context;
        this.reader = reader;
        this.error = error;
    }

    /**
     * @return the source, the arguments read and what the last node read runs
     */
    public CommandContext<S> getContext() {
        return context;
    }

    /**
     * @return the reader, its cursor where reading stopped (at the end when the whole line was read)
     */
    public StringReader getReader() {
        return reader;
    }

    /**
     * @return why no child of the last node read could read the rest, or null
     */
    public CommandSyntaxException getError() {
        return error;
    }
}
