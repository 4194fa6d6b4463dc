// Part of the stand-in for Minecraft's NBT: the number and array tags, as one package-private class.
package net.minecraft.nbt;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(int id, Object value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public ValueTag copy() {
        if (value instanceof Number) {
            return this;
        }
        Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        System.arraycopy(value, 0, copy, 0, Array.getLength(value));
        return new ValueTag(id, copy);
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag other && id == other.id && Objects.deepEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        return 31 * id + Arrays.deepHashCode(new Object[] {value});
    }

    @Override
    public String toString() {
        if (value instanceof Number) {
            return value + switch (id) {
                case TAG_BYTE -> "b";
                case TAG_SHORT -> "s";
                case TAG_LONG -> "L";
                case TAG_FLOAT -> "f";
                case TAG_DOUBLE -> "d";
                default -> "";
            };
        }
        // Array entries print without the per-entry B and L suffixes that Minecraft adds to byte
        // and long array text.
        StringBuilder out = new StringBuilder(id == TAG_BYTE_ARRAY ? "[B;" : id == TAG_INT_ARRAY ? "[I;" : "[L;");
        for (int i = 0; i < Array.getLength(value); i++) {
            out.append(i == 0 ? "" : ",").append(Array.get(value, i));
        }
        return out.append(']').toString();
    }
}
