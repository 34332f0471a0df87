// Stand-in for brigadier's CommandSyntaxException (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * A command line that cannot be parsed or run.
 */
public class CommandSyntaxException extends Exception {

    private final Message message;

    public CommandSyntaxException(Message message) {
        super(message.getString(), null, false, false);
        this.message = message;
    }

    /**
     * @return the message, without position
     */
    public Message getRawMessage() {
        return message;
    }
}
