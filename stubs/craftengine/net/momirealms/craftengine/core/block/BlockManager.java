// Stand-in for CraftEngine's BlockManager (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.core.block.property.Property;
import net.momirealms.craftengine.core.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The loaded custom blocks, and every state by a registry id that stays the same across reloads.
 */
public final class BlockManager {

    private final Map<Key, BlockDefinition> blocks = new ConcurrentHashMap<>();
    /** The state texts, by registry id; only ever grows, so an id keeps naming the same state. */
    private final List<String> ids = new ArrayList<>();
    private final Map<Integer, ImmutableBlockState> states = new ConcurrentHashMap<>();

    /**
     * Replaces the loaded blocks.
     */
    public synchronized void load(@NotNull Collection<BlockDefinition> definitions) {
        blocks.clear();
        states.clear();
        for (BlockDefinition definition : definitions) {
            blocks.put(definition.id(), definition);
            for (ImmutableBlockState state : definition.states()) {
                int id = ids.indexOf(state.toString());
                if (id < 0) {
                    id = ids.size();
                    ids.add(state.toString());
                }
                state.registryId = id;
                states.put(id, state);
            }
        }
    }

    public @NotNull Map<Key, BlockDefinition> loadedBlocks() {
        return blocks;
    }

    public @Nullable BlockDefinition byId(@NotNull Key id) {
        return blocks.get(id);
    }

    public @Nullable ImmutableBlockState getImmutableBlockState(int registryId) {
        return states.get(registryId);
    }

    /**
     * @return the state written as {@code ns:id[name=value,...]}, or null when no loaded block has it
     */
    public @Nullable ImmutableBlockState parse(@NotNull String text) {
        int open = text.indexOf('[');
        BlockDefinition definition = byId(Key.of(open < 0 ? text : text.substring(0, open)));
        if (definition == null) {
            return null;
        }
        ImmutableBlockState state = definition.defaultState();
        if (open >= 0) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                String[] parts = pair.split("=", 2);
                Property<?> property = definition.getProperty(parts[0]);
                if (property == null || parts.length < 2 || property.optional(parts[1]).isEmpty()) {
                    return null;
                }
                state = with(state, property, parts[1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> ImmutableBlockState with(ImmutableBlockState state, Property<T> property, String value) {
        return state.with(property, property.optional(value).orElseThrow());
    }
}
