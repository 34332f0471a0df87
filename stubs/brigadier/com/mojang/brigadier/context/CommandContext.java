// Stand-in for brigadier's CommandContext (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier.context;

import java.lang.invoke.MethodType;
import java.util.Map;

import com.mojang.brigadier.Command;

/**
 * A parsed command line: the source, the argument values by name and what the last node read runs.
 *
 * @param <S> the source type
 */
public class CommandContext<S> {

    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    /**
     * @return what the last node read runs, or null when it runs nothing
     */
    public Command<S> getCommand() {
        return command;
    }

    /**
     * @return the value of the argument
     * @throws IllegalArgumentException when the line has no such argument, or its value is not of the class
     */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A primitive class is checked as its wrapper, so int.class takes an Integer.
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        V cast = (V) value;
        return cast;
    }
}
