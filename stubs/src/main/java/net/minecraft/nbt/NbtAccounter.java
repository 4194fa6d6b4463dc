// Stand-in for Minecraft's NbtAccounter: only what Mindworks calls.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long used;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) {
            // Going over the quota throws IllegalStateException here, not Minecraft's
            // NbtAccounterException.
            throw new IllegalStateException("NBT data is too big: " + used + " bytes read, at most " + quota + " allowed");
        }
    }
}
