// Stand-in for brigadier's LongArgumentType (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A whole number argument with a lower bound.
 */
public final class LongArgumentType implements ArgumentType<Long> {

    private final long minimum;

    private LongArgumentType(long minimum) {
        this.minimum = minimum;
    }

    /**
     * A whole number of at least {@code min}.
     */
    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        if (value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage(
                    "Long must not be less than " + minimum + ", found " + value));
        }
        return value;
    }
}
