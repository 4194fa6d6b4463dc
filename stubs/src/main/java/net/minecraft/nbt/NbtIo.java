// Stand-in for Minecraft's NbtIo: only what Mindworks calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        out.writeByte(tag.getId());
        out.writeUTF("");
        writePayload(tag, out);
        out.close();
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) {
            throw new IOException("The root tag must be a compound, not type " + id);
        }
        // Minecraft closes the decompressing stream, and with it the given one; this stub leaves
        // the given stream open.
        in.readUTF();
        return (CompoundTag) readPayload(id, in, accounter, 0);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream stream = Files.newInputStream(path)) {
            return readCompressed(stream, accounter);
        }
    }

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        writePayload(tag, out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id == Tag.TAG_END) {
            // Minecraft returns its end tag for this id instead of throwing.
            throw new IOException("No tag where one was expected");
        }
        return readPayload(id, in, accounter, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case StringTag s -> out.writeUTF(s.value);
            case CompoundTag c -> {
                for (Map.Entry<String, Tag> e : c.tags.entrySet()) {
                    out.writeByte(e.getValue().getId());
                    out.writeUTF(e.getKey());
                    writePayload(e.getValue(), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag l -> {
                out.writeByte(l.type);
                out.writeInt(l.size());
                for (Tag t : l) {
                    writePayload(t, out);
                }
            }
            case ValueTag v when v.value instanceof byte[] a -> {
                out.writeInt(a.length);
                out.write(a);
            }
            case ValueTag v when v.value instanceof int[] a -> {
                out.writeInt(a.length);
                for (int i : a) {
                    out.writeInt(i);
                }
            }
            case ValueTag v when v.value instanceof long[] a -> {
                out.writeInt(a.length);
                for (long l : a) {
                    out.writeLong(l);
                }
            }
            case ValueTag v -> {
                Number n = (Number) v.value;
                switch (v.id) {
                    case Tag.TAG_BYTE -> out.writeByte(n.byteValue());
                    case Tag.TAG_SHORT -> out.writeShort(n.shortValue());
                    case Tag.TAG_INT -> out.writeInt(n.intValue());
                    case Tag.TAG_LONG -> out.writeLong(n.longValue());
                    case Tag.TAG_FLOAT -> out.writeFloat(n.floatValue());
                    default -> out.writeDouble(n.doubleValue());
                }
            }
            default -> throw new IOException("Cannot write tag " + tag);
        }
    }

    private static Tag readPayload(byte id, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            // Nesting past the limit throws IOException here, where Minecraft's accounter throws
            // NbtAccounterException.
            throw new IOException("NBT data is nested deeper than " + MAX_DEPTH);
        }
        switch (id) {
            case Tag.TAG_BYTE -> {
                accounter.accountBytes(9);
                return new ValueTag(id, in.readByte());
            }
            case Tag.TAG_SHORT -> {
                accounter.accountBytes(10);
                return new ValueTag(id, in.readShort());
            }
            case Tag.TAG_INT -> {
                accounter.accountBytes(12);
                return new ValueTag(id, in.readInt());
            }
            case Tag.TAG_LONG -> {
                accounter.accountBytes(16);
                return new ValueTag(id, in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                accounter.accountBytes(12);
                return new ValueTag(id, in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                accounter.accountBytes(16);
                return new ValueTag(id, in.readDouble());
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int length = length(in, accounter, 1);
                byte[] a = new byte[length];
                in.readFully(a);
                return new ValueTag(id, a);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[length(in, accounter, 4)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new ValueTag(id, a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = new long[length(in, accounter, 8)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return new ValueTag(id, a);
            }
            case Tag.TAG_STRING -> {
                String s = in.readUTF();
                accounter.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST -> {
                byte type = in.readByte();
                int size = length(in, accounter, 4);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(type, in, accounter, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND -> {
                accounter.accountBytes(48);
                CompoundTag compound = new CompoundTag();
                for (byte type = in.readByte(); type != Tag.TAG_END; type = in.readByte()) {
                    String key = in.readUTF();
                    accounter.accountBytes(36 + 2L * key.length());
                    compound.put(key, readPayload(type, in, accounter, depth + 1));
                }
                return compound;
            }
            default -> throw new IOException("Unknown tag type " + id);
        }
    }

    private static int length(DataInput in, NbtAccounter accounter, int width) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative length " + length);
        }
        accounter.accountBytes(24 + (long) length * width);
        return length;
    }
}
