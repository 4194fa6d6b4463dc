// Stand-in for Minecraft's TicketType: only what Mindworks calls.
package net.minecraft.server.level;

import java.util.Comparator;

public final class TicketType<T> {
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int timeout) {
        return new TicketType<>();
    }
}
