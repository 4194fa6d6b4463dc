package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.net.DebugEventPayload;
import dev.qualeza.mindworks.net.DebugStatePayload;
import dev.qualeza.mindworks.net.DebugSubscribePayload;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * Debug readout of the mind simulation, drawn in the top right corner of
 * the screen. Hidden while Minecraft's own debug screen is showing or the
 * GUI is hidden.
 *
 * <p>The panel shows the latest state and events sent by the server, plus
 * the light level at the player's eyes, the shader's debug line and the
 * nearby players.</p>
 *
 * <p>Off by default for normal play. Toggle {@link #ENABLED} to compile it
 * in during development.</p>
 */
public final class DebugHud {
    /** Flip to {@code true} to dissect the mind on screen. */
    public static final boolean ENABLED = false;

    /** The mind's clock multiplier for development. */
    public static final int SPEED = 1;

    /**
     * Events older than this are skipped when drawn but stay in the deque until newer ones push
     * them past MAX_EVENTS.
     */
    private static final long EVENT_MS = 15_000L;
    private static final int MAX_EVENTS = 6;
    /**
     * Server state older than three seconds counts as missing, so the panel falls back to the "no
     * server state" line rather than showing stale numbers.
     */
    private static final int STALE_MS = 3_000;

    private static final int BAR_WIDTH = 120;
    private static final double PLAYER_RANGE = 32;

    private static DebugStatePayload state;
    private static long stateTime;
    private static final Deque<Event> EVENTS = new ArrayDeque<>();

    /** Nothing is registered while {@link #ENABLED} is off. */
    public static void init() {
        if (!ENABLED) return;
        HudRenderCallback.EVENT.register(DebugHud::render);
        ClientPlayNetworking.registerGlobalReceiver(DebugStatePayload.ID, DebugHud::setState);
        ClientPlayNetworking.registerGlobalReceiver(DebugEventPayload.ID, DebugHud::addEvent);
        ClientPlayConnectionEvents.JOIN.register(DebugHud::subscribe);
        ClientPlayConnectionEvents.DISCONNECT.register(DebugHud::resetState);
    }

    private static void render(final GuiGraphics context, final DeltaTracker tickCounter) {
        final Minecraft client = Minecraft.getInstance();
        // Nothing is drawn without a player, because the player's eye position and distances are
        // read further down; this also keeps clear of the vanilla debug screen and a hidden GUI.
        if (client.player == null || client.getDebugOverlay().showDebugScreen() || client.options.hideGui) return;

        final Font font = client.font;
        final int right = context.guiWidth() - 4;
        int y = 4;
        final long now = System.currentTimeMillis();
        y = line(context, font, right, y, "Mindworks debug", 0xFFFFFF);

        // A null state and a stale one read the same, so a state left over from an earlier
        // connection is never shown as current.
        if (state == null || (now - stateTime) > STALE_MS) y = line(context, font, right, y, "no server state (op needed?)", 0xFF8080);
        else if (state.illnesses().isEmpty()) y = line(context, font, right, y, "supporter only", 0xA0A0A0);
        else {
            if (state.paused()) y = line(context, font, right, y, "paused (creative/spectator)", 0x80FF80);
            for (final DebugStatePayload.Entry e : state.illnesses()) {
                // The 0.85 threshold must match the one in bar(), where the red mark and the red
                // fill use the same value.
                final boolean critical = e.severity() >= ClientMindState.CRITICAL;
                // The "%+" flag always prints a sign, so a falling severity reads e.g.
                // "-0.0000120/s" and a rising one "+0.0000120/s".
                y = line(context, font, right, y, String.format(Locale.ROOT, "%s %.5f %+.7f/s%s", e.illness().getPath(), e.severity(), e.delta(), critical ? " CRITICAL" : ""), critical ? 0xFF6060 : 0xFFFFFF);
                y = bar(context, right, y, e);
                y = line(context, font, right, y, String.format(Locale.ROOT, "peak %.5f floor %.5f", e.peak(), e.floor()), 0xA0A0A0);
            }
            y = line(context, font, right, y, String.format(Locale.ROOT, "distress %.4f", state.distress()), state.distress() > 0 ? 0xFFB040 : 0xA0A0A0);
            y = line(context, font, right, y, String.format(Locale.ROOT, "calm %.4f", state.calm()), state.calm() > 0 ? 0x80FFC0 : 0xA0A0A0);
            y = line(context, font, right, y, String.format(Locale.ROOT, "anchors %d players + %.4f pets", state.players(), state.pets()), 0x80C0FF);
        }

        // The light is sampled in the block holding the player's eyes, not their feet.
        final int light = client.level.getMaxLocalRawBrightness(BlockPos.containing(client.player.getEyePosition()));
        // "Dark" needs both sky light in the dimension and a level of 2 or below.
        final boolean dark = client.level.dimensionType().hasSkyLight() && light <= 2;
        y = line(context, font, right, y, String.format(Locale.ROOT, "light %d%s", light, dark ? " (dark)" : ""), dark ? 0xFFB040 : 0xA0A0A0);
        y = line(context, font, right, y, MindShader.debugLine(), 0xA0A0A0);
        y = players(context, font, right, y, client);

        y += 4;
        // The loop runs over a copy, so the deque can change without disturbing it.
        for (final Event event : List.copyOf(EVENTS)) {
            final long age = now - event.time();
            if (age > EVENT_MS) continue;
            // Age is floored to whole seconds: 14,999 ms shows as "14s".
            y = line(context, font, right, y, String.format(Locale.ROOT, "%s (%ds)", event.text(), age / 1000), 0xE0E0A0);
        }
    }

    /** Does nothing in builds without the debug HUD. */
    public static void event(final String text) {
        if (!ENABLED) return;
        EVENTS.addFirst(new Event(text, System.currentTimeMillis()));
        while (EVENTS.size() > MAX_EVENTS) EVENTS.removeLast();
    }

    /**
     * One line per player within {@link #PLAYER_RANGE} blocks: their name,
     * distance and how {@link FriendRecognition} treats them while the mind
     * is critical.
     */
    private static int players(final GuiGraphics context, final Font font, final int right, int y,
            final Minecraft client) {
        for (final Player other : client.level.players()) {
            // Squared distances are compared to skip a square root: a 32-block range is 1,024.
            if (other == client.player || other.distanceToSqr(client.player) > PLAYER_RANGE * PLAYER_RANGE) continue;
            final String look;
            if (!ClientMindState.isCritical()) look = "seen normally";
            else if (FriendRecognition.isOutOfReach(other)) look = "out of reach";
            else look = (FriendRecognition.isStranger(other) ? "stranger, " : "recognised, ")
                    + FriendRecognition.debug(other.getUUID());
            y = line(context, font, right, y, String.format(Locale.ROOT, "%s: %s %.0fm",
                    other.getGameProfile().getName(), look, other.distanceTo(client.player)), 0xC0A0FF);
        }
        return y;
    }

    private static int line(final GuiGraphics context, final Font font, final int right, final int y,
            final String text, final int color) {
        // Lines are right-aligned, so x is measured back from the right edge by the text's width.
        final int x = right - font.width(text);
        // A translucent box two pixels wider on each side and one pixel above the 9-pixel text
        // row.
        context.fill(x - 2, y - 1, right + 2, y + 9, 0x90000000);
        context.drawString(font, text, x, y, color);
        // Each line takes 10 pixels: 9 for the text and 1 for the gap.
        return y + 9 + 1;
    }

    /**
     * A severity bar for one illness: the fill shows the current severity,
     * a red mark the critical threshold, a blue mark the floor and a white
     * mark the peak.
     */
    private static int bar(final GuiGraphics context, final int right, final int y,
            final DebugStatePayload.Entry e) {
        final int left = right - BAR_WIDTH;
        context.fill(left - 2, y - 1, right + 2, y + 6, 0x90000000);
        context.fill(left, y, right, y + 5, 0xFF303030);
        // The fill is proportional: severity 0.5 on a 120-pixel bar fills 60 pixels.
        context.fill(left, y, left + Math.round(BAR_WIDTH * e.severity()), y + 5,
                e.severity() >= ClientMindState.CRITICAL ? 0xFFD04040 : 0xFFD0A040);
        mark(context, left + Math.round(BAR_WIDTH * ClientMindState.CRITICAL), y, 0xFFFF0000);
        mark(context, left + Math.round(BAR_WIDTH * e.floor()), y, 0xFF4080FF);
        mark(context, left + Math.round(BAR_WIDTH * e.peak()), y, 0xFFFFFFFF);
        // 5 pixels of bar plus its backing and a gap move the next line down 8.
        return y + 8;
    }

    /** A one-pixel-wide vertical tick spanning the bar. */
    private static void mark(final GuiGraphics context, final int x, final int y, final int color) {
        context.fill(x, y - 1, x + 1, y + 6, color);
    }

    /** A development scale factor from a string; {@code 1} unless it parses above one. */
    private static int speed(final String raw) {
        try {
            // Blank, zero, negative and unparsable input all give 1: " 4 " gives 4, "-3" gives 1,
            // "abc" gives 1.
            return raw == null ? 1 : Math.max(1, Integer.parseInt(raw.trim()));
        } catch (final NumberFormatException wrong) {
            return 1;
        }
    }

    /**
     * stateTime is not cleared, but a null state already reads as missing.
     */
    private static void resetState(final ClientPacketListener handler, final Minecraft client) {
        state = null;
        EVENTS.clear();
    }

    private static void subscribe(final ClientPacketListener handler, final PacketSender sender, final Minecraft client) {
        // The subscription is sent only if the server accepts this payload.
        if (ClientPlayNetworking.canSend(DebugSubscribePayload.ID)) ClientPlayNetworking.send(new DebugSubscribePayload(true));
    }

    private static void addEvent(final DebugEventPayload payload, final ClientPlayNetworking.Context context) {
        // Newest first; once there are more than six, the oldest are dropped from the tail.
        EVENTS.addFirst(new Event(payload.text(), System.currentTimeMillis()));
        while (EVENTS.size() > MAX_EVENTS) EVENTS.removeLast();
    }

    private static void setState(final DebugStatePayload payload, final ClientPlayNetworking.Context context) {
        state = payload;
        stateTime = System.currentTimeMillis();
    }

    private record Event(String text, long time) {}
    private DebugHud() {}
}
