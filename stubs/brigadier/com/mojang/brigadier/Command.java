// Stand-in for brigadier's Command (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * What a command node runs.
 *
 * @param <S> the source type
 */
@FunctionalInterface
public interface Command<S> {

    /**
     * @return a result count, 1 for a plain success
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
