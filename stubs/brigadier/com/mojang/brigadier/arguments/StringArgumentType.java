// Stand-in for brigadier's StringArgumentType (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/**
 * Text arguments.
 */
public final class StringArgumentType implements ArgumentType<String> {

    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /**
     * All the rest of the command line, spaces included.
     */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    /**
     * The text up to the next space.
     */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) {
        if (!greedy) {
            return reader.readUnquotedString();
        }
        String text = reader.getRemaining();
        reader.setCursor(reader.getTotalLength());
        return text;
    }
}
