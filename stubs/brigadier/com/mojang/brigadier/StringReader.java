// Stand-in for brigadier's StringReader (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier;

import java.util.function.Function;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads a command line from a cursor.
 */
public class StringReader {

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    /**
     * @return the whole command line
     */
    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public int getTotalLength() {
        return string.length();
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    /**
     * @return the text from the cursor to the end
     */
    public String getRemaining() {
        return string.substring(cursor);
    }

    /**
     * Reads the text up to the next space (or the end).
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && string.charAt(cursor) != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /**
     * Skips the character, which must be next.
     */
    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || string.charAt(cursor) != c) {
            throw new CommandSyntaxException(new LiteralMessage("Expected '" + c + "' at position " + cursor));
        }
        cursor++;
    }

    /**
     * Reads a whole number up to the next space.
     */
    public int readInt() throws CommandSyntaxException {
        return readNumber("integer", Integer::parseInt);
    }

    /**
     * Reads a whole number up to the next space.
     */
    public long readLong() throws CommandSyntaxException {
        return readNumber("long", Long::parseLong);
    }

    private <T> T readNumber(String what, Function<String, T> parser) throws CommandSyntaxException {
        int start = cursor;
        String text = readUnquotedString();
        try {
            return parser.apply(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException(new LiteralMessage("Invalid " + what + " '" + text + "'"));
        }
    }
}
