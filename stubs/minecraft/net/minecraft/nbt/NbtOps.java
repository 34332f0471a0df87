// Stand-in for Minecraft's NbtOps (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

/**
 * Builds NBT tags.
 */
public final class NbtOps implements DynamicOps<Tag> {

    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }
}
