// Stand-in for Minecraft's CompoundTag (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Named NBT values, in the order they were put.
 */
public final class CompoundTag implements Tag {

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** Copies every value, down to the nested compounds. */
    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((name, tag) -> copy.tags.put(name, tag.copy()));
        return copy;
    }

    public @Nullable Tag get(String name) {
        return tags.get(name);
    }

    /** @return the value it replaced, or null */
    public @Nullable Tag put(String name, Tag tag) {
        return tags.put(name, tag);
    }

    public boolean contains(String name) {
        return tags.containsKey(name);
    }

    /**
     * The compound under the name; a new empty one, not put into this compound, when there is
     * none (name before 1.21.5).
     */
    public CompoundTag getCompound(String name) {
        return tags.get(name) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The same as {@link #getCompound} (1.21.5 and later name). */
    public CompoundTag getCompoundOrEmpty(String name) {
        return getCompound(name);
    }
}
