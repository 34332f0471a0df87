// Stand-in for CraftEngine's NBT library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list of tags.
 */
public final class ListTag implements Tag {

    static final byte ID = 9;

    private final List<Tag> tags = new ArrayList<>();

    public void add(@NotNull Tag tag) {
        tags.add(tag);
    }

    public @NotNull Tag get(int index) {
        return tags.get(index);
    }

    public int size() {
        return tags.size();
    }

    @Override
    public byte getId() {
        return ID;
    }

    /**
     * Writes each element with its own type id, so a list may mix types.
     */
    @Override
    public void write(@NotNull DataOutput out) throws IOException {
        out.writeInt(tags.size());
        for (Tag tag : tags) {
            out.writeByte(tag.getId());
            tag.write(out);
        }
    }

    static @NotNull ListTag read(@NotNull DataInput in) throws IOException {
        ListTag list = new ListTag();
        for (int i = in.readInt(); i > 0; i--) {
            list.add(Tag.read(in.readByte(), in));
        }
        return list;
    }

    @Override
    public @NotNull Tag copy() {
        ListTag copy = new ListTag();
        tags.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
