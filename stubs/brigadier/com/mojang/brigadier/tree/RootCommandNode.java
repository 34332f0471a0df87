// Stand-in for brigadier's RootCommandNode (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier.tree;

import java.util.Map;

import com.mojang.brigadier.StringReader;

/**
 * The top of a command tree: it reads nothing, and its children are the commands.
 *
 * @param <S> the source type
 */
public class RootCommandNode<S> extends CommandNode<S> {

    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
    }
}
