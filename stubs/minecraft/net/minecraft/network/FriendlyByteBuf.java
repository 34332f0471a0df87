// Stand-in for Minecraft's FriendlyByteBuf (Minecraft server internals), written from MachineEngine's callers; not the real library.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Reads Minecraft's wire types from a netty buffer.
 */
public final class FriendlyByteBuf {

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public byte readByte() {
        return source.readByte();
    }

    public long readLong() {
        return source.readLong();
    }

    /**
     * Seven bits a byte, low bits first, the top bit telling that another byte follows.
     *
     * @throws IllegalStateException when it runs over five bytes
     */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }
}
