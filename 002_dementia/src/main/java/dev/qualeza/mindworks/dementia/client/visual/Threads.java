/*
 * Builds sagging ribbon strands between the roof tops of nearby house copies and draws them after
 * translucent geometry. Every 20 unpaused ticks, tick rebuilds THREADS from each pair of copies
 * that lie within LINK of each other. It also checks each segment against the player's eye; a
 * touch starts a flash that render draws through a post pass, followed by a cooldown before the
 * next touch can count. Leaving the tangle clears the strands and the flash.
 */
package dev.qualeza.mindworks.dementia.client.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.dementia.client.TangleHouses;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * The tangle itself: house copies near the player are joined by sagging ribbon
 * strands running between their roof tops, some of them snapped off mid-air.
 * Walking into one triggers a short screen flash.
 */
final class Threads {

    private static final double RANGE = 64.0;
    private static final double LINK = 56.0; // strands only between roofs this close
    /**
     * A full strand has this many segments; broken strands keep a fraction of them.
     */
    private static final int SEGMENTS = 40;
    /**
     * Half-width: each ribbon spans WIDTH on either side of its centre line, so it is 0.1 blocks
     * wide.
     */
    private static final float WIDTH = 0.05F;
    private static final double TOUCH = 0.7; // blocks, head to strand
    private static final int FLASH_TICKS = 8;
    /**
     * Ticks after a touch before touches are checked again, which is 10 seconds at 20 ticks a
     * second.
     */
    private static final int FLASH_GAP = 200;

    private static final List<Vec3[]> THREADS = new ArrayList<>(); // two strands per pair
    private static TanglePost flashPost;
    /**
     * Countdown to the next rebuild; it starts at 0, so the first active tick builds at once.
     */
    private static int rebuild;
    private static int flash;
    private static int gap;

    private Threads() {
    }

    static void init() {
        flashPost = new TanglePost("tangle_flash");
        WorldRenderEvents.AFTER_TRANSLUCENT.register(Threads::draw);
        // Test trigger that starts a flash without touching a strand.
        TestTriggers.register("tangle_thread_flash", mc -> flash = FLASH_TICKS);
    }

    static void tick(Minecraft mc) {
        if (!TangleVisuals.active()) {
            THREADS.clear();
            flash = 0;
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        if (--rebuild <= 0) {
            rebuild = 20;
            build(mc.player.position());
        }
        // The flash keeps fading during the cooldown, because it is decremented before the gap
        // check.
        if (flash > 0) {
            flash--;
        }
        if (gap > 0) {
            gap--;
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        for (Vec3[] strand : THREADS) {
            for (int i = 1; i < strand.length; i++) {
                // Stops at the first segment touched, so one touch starts one flash and one
                // cooldown.
                if (distance(eye, strand[i - 1], strand[i]) < TOUCH) {
                    flash = FLASH_TICKS;
                    gap = FLASH_GAP;

                    return;
                }
            }
        }
    }

    private static void build(Vec3 player) {
        THREADS.clear();
        List<Long> near = TangleHouses.copiesNear(player, RANGE);
        // Visits each unordered pair once, so a pair never gets a second set of strands.
        for (int a = 0; a < near.size(); a++) {
            for (int b = a + 1; b < near.size(); b++) {
                AABB boxA = TangleHouses.copyBox(near.get(a));
                AABB boxB = TangleHouses.copyBox(near.get(b));
                if (boxA == null || boxB == null) {
                    continue;
                }
                // Strands attach at the top centre of each copy's box.
                Vec3 x = new Vec3(boxA.getCenter().x, boxA.maxY, boxA.getCenter().z);
                Vec3 y = new Vec3(boxB.getCenter().x, boxB.maxY, boxB.getCenter().z);
                if (x.distanceTo(y) > LINK) {
                    continue;
                }
                // The seed comes only from the two ids, so each rebuild gives a pair the same
                // break and wobble and the strands do not jump every second.
                long seed = near.get(a) * 31L + near.get(b);
                // Sometimes a strand snaps off mid-air: far fewer points, left hanging.
                float broken = hash(seed) < 0.33F ? 0.35F + 0.35F * hash(seed + 7L) : 1.0F;
                THREADS.add(strand(x, y, broken, 0.0F, hash(seed + 3L)));
                // The second strand is half a turn out of phase with the first, so the two wind
                // around each other.
                THREADS.add(strand(x, y, broken, (float) Math.PI, hash(seed + 3L)));
            }
        }
    }

    private static Vec3[] strand(Vec3 a, Vec3 b, float broken, float twist, float wobble) {
        // At least 2 segments; for example, broken 0.5 keeps 20 of 40, and a whole strand keeps
        // 40.
        int live = Math.max(2, (int) (SEGMENTS * broken));
        // Holds points 0..live plus 5 dangling points after the broken end.
        Vec3[] out = new Vec3[live + 6]; // 5 loose points dangling off a broken end
        double span = a.distanceTo(b);
        for (int i = 0; i <= live; i++) {
            // The step is over SEGMENTS, not live, so a broken strand ends partway from a to b
            // instead of squeezing in.
            float f = i / (float) SEGMENTS;
            // Parabolic sag that is zero at the ends and largest midway. For a span of 40, the sag
            // at f=0.5 is 4*0.75 = 3.0, which cancels the 3-block lift, so the strand dips to roof
            // height.
            double slack = 4.0 * (1.0 - (2.0 * f - 1.0) * (2.0 * f - 1.0)) * (0.15 * span / 8.0); // sag grows with span
            double worm = f * span * 0.9 + twist;
            Vec3 p = a.lerp(b, f).add(0.0, 3.0 - slack + 0.5 * Mth.sin(f * 9.0F + wobble * 6.0F), 0.0);
            // Offsets each point 0.25 blocks along a turning angle, so the strand spirals; twist
            // shifts where the angle starts.
            out[i] = p.add(0.25 * Math.cos(worm), 0.25 * Math.sin(worm), 0.25 * Math.sin(worm));
        }
        for (int i = 1; i <= 5; i++) {
            // Each dangling point hangs 0.6 lower than the one before and drifts slightly along x.
            out[live + i] = out[live].add(0.05 * i, -0.6 * i, 0.0);
        }
        // A whole strand drops the dangling tail and keeps only points 0..live.
        if (broken >= 1.0F) {
            Vec3[] full = new Vec3[live + 1];
            System.arraycopy(out, 0, full, 0, live + 1);
            return full;
        }
        return out;
    }

    private static void draw(WorldRenderContext context) {
        if (THREADS.isEmpty() || !TangleVisuals.active()) {
            return;
        }
        Vec3 cam = context.camera().getPosition();
        Matrix4f matrix = context.positionMatrix();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        // Identity model-view means only the context's position matrix transforms the
        // camera-relative vertices; the stack is popped again at the end.
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        // Strands are 0.75 opaque, down to 0.225 when Clarity.strength() is 1.
        final float alpha = 0.75F * (1.0F - 0.7F * Clarity.strength());
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so each ribbon is visible from both sides.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        BufferBuilder ribbons = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Vec3[] strand : THREADS) {
            for (int i = 1; i < strand.length; i++) {
                ribbon(ribbons, matrix, cam, strand[i - 1], strand[i], alpha);
            }
        }
        // THREADS is not empty here and each strand has at least three points, so the buffer
        // always holds quads to draw.
        BufferUploader.drawWithShader(ribbons.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    private static void ribbon(BufferBuilder out, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float alpha) {
        Vec3 dir = to.subtract(from);
        // The side vector is perpendicular to both the segment and the line from the camera, so
        // the quad faces the viewer.
        Vec3 side = dir.cross(from.subtract(cam)).normalize().scale(WIDTH);
        Vec3 x = from.subtract(cam);
        Vec3 y = to.subtract(cam);
        int red = 0xAA;
        int green = 0x78;
        int blue = 0x82;
        int a = (int) (alpha * 255.0F);
        out.addVertex(matrix, (float) (x.x - side.x), (float) (x.y - side.y), (float) (x.z - side.z)).setColor(red, green, blue, a);
        out.addVertex(matrix, (float) (x.x + side.x), (float) (x.y + side.y), (float) (x.z + side.z)).setColor(red, green, blue, a);
        out.addVertex(matrix, (float) (y.x + side.x), (float) (y.y + side.y), (float) (y.z + side.z)).setColor(red, green, blue, a);
        out.addVertex(matrix, (float) (y.x - side.x), (float) (y.y - side.y), (float) (y.z - side.z)).setColor(red, green, blue, a);
    }

    static void render(DeltaTracker deltaTracker) {
        // Skips the pass when its chain cannot load.
        if (flash > 0 && flashPost.begin()) {
            // The flash runs from 1 at a touch down to 1/8 on its last tick.
            flashPost.set("Flash", flash / (float) FLASH_TICKS);
            flashPost.draw(deltaTracker);
        }
    }

    private static double distance(Vec3 pos, Vec3 from, Vec3 to) {
        Vec3 span = to.subtract(from);
        // Projects the point onto the segment and clamps it to the ends; the 1.0e-6 floor avoids
        // dividing by zero on a segment of zero length.
        double f = Mth.clamp(pos.subtract(from).dot(span) / Math.max(1.0e-6, span.lengthSqr()), 0.0, 1.0);
        return pos.distanceTo(from.add(span.scale(f)));
    }

    private static float hash(long n) {
        // Mixes the bits with xor-shifts and multiplies, then turns the top 24 bits into a float
        // in [0, 1).
        n = (n ^ (n >>> 33)) * 0xFF51AFD7ED558CCDL;
        n = (n ^ (n >>> 33)) * 0xC4CEB9FE1A85EC53L;
        n = n ^ (n >>> 33);
        return (int) (n >>> 40) / (float) (1 << 24);
    }
}
