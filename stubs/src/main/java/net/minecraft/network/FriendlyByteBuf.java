// Stand-in for Minecraft's FriendlyByteBuf: the game's encodings over a netty ByteBuf (VarInts,
// VarInt-length UTF-8 strings, 16-byte UUIDs, big-endian numbers).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Wraps a ByteBuf and forwards only these calls, where Minecraft's FriendlyByteBuf is itself a
 * ByteBuf.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf copy() {
        return source.copy();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public void readBytes(byte[] into) {
        source.readBytes(into);
    }

    public void writeByte(int value) {
        source.writeByte(value);
    }

    public byte readByte() {
        return source.readByte();
    }

    public void writeBoolean(boolean value) {
        source.writeBoolean(value);
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public void writeShort(int value) {
        source.writeShort(value);
    }

    public short readShort() {
        return source.readShort();
    }

    public void writeInt(int value) {
        source.writeInt(value);
    }

    public int readInt() {
        return source.readInt();
    }

    public void writeDouble(double value) {
        source.writeDouble(value);
    }

    public double readDouble() {
        return source.readDouble();
    }

    public void writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public void writeUtf(String value) {
        writeUtf(value, MAX_STRING);
    }

    public void writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    public String readUtf() {
        return readUtf(MAX_STRING);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("String of " + length + " bytes is longer than allowed");
        }
        String value = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) {
            throw new IllegalStateException("String of " + value.length() + " characters is longer than " + maxLength);
        }
        return value;
    }
}
