// Stand-in for brigadier's ArgumentType (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads one argument value from the command line.
 *
 * @param <T> the value type
 */
@FunctionalInterface
public interface ArgumentType<T> {

    T parse(StringReader reader) throws CommandSyntaxException;
}
