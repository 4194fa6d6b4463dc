// Stand-in for Minecraft's ByteBufCodecs: only what Mindworks calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = of(ByteBuf::readBoolean, ByteBuf::writeBoolean);
    StreamCodec<ByteBuf, Integer> INT = of(ByteBuf::readInt, ByteBuf::writeInt);
    StreamCodec<ByteBuf, Float> FLOAT = of(ByteBuf::readFloat, ByteBuf::writeFloat);
    StreamCodec<ByteBuf, Integer> VAR_INT = of(b -> (int) readVar(b, 5), (b, v) -> writeVar(b, v & 0xFFFFFFFFL));
    StreamCodec<ByteBuf, Long> VAR_LONG = of(b -> readVar(b, 10), ByteBufCodecs::writeVar);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = of(b -> {
        byte[] bytes = new byte[checkedLength(b, b.readableBytes())];
        b.readBytes(bytes);
        return bytes;
    }, (b, bytes) -> {
        writeVar(b, bytes.length);
        b.writeBytes(bytes);
    });
    StreamCodec<ByteBuf, String> STRING_UTF8 = of(b -> {
        // This stub bounds only the encoded bytes, at 32767 * 3. Minecraft also rejects a decoded
        // string longer than 32767 characters, and its writer refuses to write one.
        int length = checkedLength(b, 32767 * 3);
        String s = b.toString(b.readerIndex(), length, StandardCharsets.UTF_8);
        b.skipBytes(length);
        return s;
    }, (b, s) -> {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVar(b, bytes.length);
        b.writeBytes(bytes);
    });
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = of(b -> {
        try {
            // A tag that is not a compound fails with a ClassCastException in this stub; Minecraft
            // throws a DecoderException for it.
            return (CompoundTag) NbtIo.readAnyTag(new ByteBufInputStream(b), NbtAccounter.create(2097152L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }, (b, tag) -> {
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(b));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    private static <V> StreamCodec<ByteBuf, V> of(Function<ByteBuf, V> read, BiConsumer<ByteBuf, V> write) {
        return new StreamCodec<>() {
            @Override
            public V decode(ByteBuf buffer) {
                return read.apply(buffer);
            }

            @Override
            public void encode(ByteBuf buffer, V value) {
                write.accept(buffer, value);
            }
        };
    }

    private static long readVar(ByteBuf buffer, int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = buffer.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("Variable-length number is longer than " + maxBytes + " bytes");
    }

    private static void writeVar(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
    }

    private static int checkedLength(ByteBuf buffer, int max) {
        int length = (int) readVar(buffer, 5);
        if (length < 0 || length > max || length > buffer.readableBytes()) {
            throw new IllegalStateException("Length " + length + " is out of range (at most " + max + ", "
                    + buffer.readableBytes() + " bytes left)");
        }
        return length;
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> new StreamCodec<>() {
            @Override
            public List<V> decode(B buffer) {
                // The stub limits the count to the bytes left, so elements that read no bytes,
                // such as those from unit, cap a list's size; Minecraft checks the count only
                // against its own maximum.
                int size = checkedLength(buffer, buffer.readableBytes());
                List<V> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(element.decode(buffer));
                }
                return list;
            }

            @Override
            public void encode(B buffer, List<V> list) {
                writeVar(buffer, list.size());
                list.forEach(v -> element.encode(buffer, v));
            }
        };
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return new StreamCodec<>() {
            @Override
            public M decode(B buffer) {
                int size = checkedLength(buffer, buffer.readableBytes());
                M map = factory.apply(size);
                for (int i = 0; i < size; i++) {
                    map.put(keyCodec.decode(buffer), valueCodec.decode(buffer));
                }
                return map;
            }

            @Override
            public void encode(B buffer, M map) {
                writeVar(buffer, map.size());
                map.forEach((k, v) -> {
                    keyCodec.encode(buffer, k);
                    valueCodec.encode(buffer, v);
                });
            }
        };
    }
}
