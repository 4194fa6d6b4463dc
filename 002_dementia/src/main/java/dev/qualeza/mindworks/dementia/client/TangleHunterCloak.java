package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side cloth simulation for a hanging cloak.
 *
 * <p>The sim keeps absolute world coordinates; its top ring is pinned around
 * the anchor, which is interpolated across the substeps of each update to
 * avoid snapping. If the anchor jumps more than 10 blocks the drape is
 * re-seeded instead of being stretched across the gap.
 */
final class TangleHunterCloak {
    // A grid of particles (AROUND columns by DOWN rings), Verlet-integrated
    // with distance constraints, gravity, damping and a wind term. The rings
    // widen towards the hem (`FLARE`).
    private static final int AROUND = 18;
    private static final int DOWN = 11;
    private static final float TOP_RADIUS = 0.42F, FLARE = 0.50F;
    private static final float LENGTH = 2.0F;
    private static final int ITERATIONS = 3;
    private static final float STEP = 0.5F;
    private static final float DAMPING = 0.95F, GRAVITY = 0.006F, WIND = 0.005F;
    /** Moved further than this (blocks) since the last update -> re-seed. */
    private static final double JUMP = 10.0;

    /**
     * Particles are stored ring by ring at index r * AROUND + c, 198 in all. pos and prev are only
     * ever filled in place.
     */
    private final double[][] pos = new double[AROUND * DOWN][3];
    private final double[][] prev = new double[AROUND * DOWN][3];
    private final float scale;
    private Vec3 anchor;
    private float time;
    /**
     * age = -1 means no update has run yet, so the first update only records the age.
     */
    private float pending, age = -1;

    TangleHunterCloak(Vec3 anchor, float scale) {
        this.scale = scale;
        hang(anchor);
    }

    private void hang(Vec3 anchor) {
        this.anchor = anchor;
        for (int r = 0; r < DOWN; r++) {
            for (int c = 0; c < AROUND; c++) {
                double[] p = rest(anchor, r, c);
                System.arraycopy(p, 0, pos[r * AROUND + c], 0, 3);
                System.arraycopy(p, 0, prev[r * AROUND + c], 0, 3);
            }
        }
    }

    private float radius(int r) {
        float t = r / (float) (DOWN - 1);
        // The radius grows from the collar to the hem along a power curve.
        return scale * (TOP_RADIUS + FLARE * (float) Math.pow(t, 0.8));
    }

    private double[] rest(Vec3 anchor, int r, int c) {
        double theta = c * ((float) Math.PI * 2) / AROUND;
        float radius = radius(r);
        return new double[]{
                anchor.x + Math.cos(theta) * radius,
                anchor.y - scale * LENGTH * r / (DOWN - 1),
                anchor.z + Math.sin(theta) * radius
        };
    }

    void update(Vec3 anchor, float age) {
        float elapsed = this.age < 0 ? 0 : age - this.age;
        this.age = age;
        // A first call, or an age that has not advanced, moves nothing.
        if (elapsed <= 0) return;
        if (anchor.distanceToSqr(this.anchor) > JUMP * JUMP) {
            hang(anchor);
            return;
        }
        // Fixed substeps of half a tick; at most four ticks are caught up.
        pending += Math.min(elapsed, 4F);
        // The anchor is lerped towards the target over this update's
        // substeps (the last one always lands exactly on the target).
        Vec3 from = this.anchor;
        // The lerp fraction is measured against everything pending, including any leftover from
        // before. With total = 1.0 the two substeps land at 0.5 and then 1.0.
        float total = pending;
        while (pending >= STEP) {
            pending -= STEP;
            float done = 1 - pending / total;
            time += STEP;
            step(from.lerp(anchor, done));
        }
        // The target becomes the anchor even when no substep ran. A leftover fraction below STEP
        // carries over.
        this.anchor = anchor;
    }

    private void step(Vec3 anchor) {
        // Wind is a mix of sine waves per particle plus a billowing term that
        // pushes outward around the ring; its strength grows towards the hem.
        // The top ring is pinned to its rest position.
        for (int r = 0; r < DOWN; r++) {
            float t = r / (float) (DOWN - 1);
            // The pull back to the rest shape is weaker towards the hem, so
            // the lower rings trail the motion more.
            float drag = 0.1F * (1 - t) * (1 - t) + 0.008F;
            for (int c = 0; c < AROUND; c++) {
                double[] p = pos[r * AROUND + c], q = prev[r * AROUND + c];
                double[] pin = rest(anchor, r, c);
                // Both pos and prev are overwritten, so the pinned ring carries no Verlet
                // velocity.
                if (r == 0) {
                    System.arraycopy(pin, 0, p, 0, 3);
                    System.arraycopy(pin, 0, q, 0, 3);
                    continue;
                }
                double theta = c * ((float) Math.PI * 2) / AROUND;
                float squall = 0.4F * Mth.sin(time * 0.07F + r * 0.6F);
                double ax = WIND * t * (Mth.sin(time * 0.11F + c * 0.9F + r * 0.5F) + squall * Math.cos(theta));
                double az = WIND * t * (Mth.cos(time * 0.09F + c * 0.7F - r * 0.3F) + squall * Math.sin(theta));
                double ay = -(double) GRAVITY + (double) 0.0025F * t * Mth.sin(time * 0.13F + c * 1.3F);
                for (int i = 0; i < 3; i++) {
                    // Velocity is implied by pos minus prev and loses 5% per substep.
                    double velocity = (p[i] - q[i]) * DAMPING;
                    q[i] = p[i];
                    p[i] += velocity + (i == 0 ? ax : i == 1 ? ay : az) * STEP * STEP;
                    p[i] += (pin[i] - p[i]) * drag; // pull towards the rest shape
                }
            }
        }
        // At scale 1 each of the 10 vertical gaps is 0.2 blocks.
        float lenV = scale * LENGTH / (DOWN - 1);
        for (int i = 0; i < ITERATIONS; i++) {
            for (int r = 1; r < DOWN; r++) {
                // This is the chord between neighbouring columns. At scale 1 the collar radius is
                // 0.42, which gives about 0.146.
                float lenT = (float) (2 * Math.sin(Math.PI / AROUND) * radius(r));
                for (int c = 0; c < AROUND; c++) {
                    hold(r - 1, c, r, c, lenV);      // vertical segment length
                    // Taking c + 1 modulo AROUND closes the ring between the last and first
                    // column.
                    hold(r, c, r, (c + 1) % AROUND, lenT); // horizontal: chord of the ring
                }
            }
        }
    }

    /** Verlet distance constraint; the top ring is pinned, other pairs split
     *  the correction evenly. */
    private void hold(int r1, int c1, int r2, int c2, float rest) {
        double[] a = pos[r1 * AROUND + c1], b = pos[r2 * AROUND + c2];
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident points are skipped because the correction would divide by zero.
        if (len < 1.0E-6) return;
        double k = (len - rest) / len;
        // A particle on the pinned top ring takes none of the correction, so its partner absorbs
        // all of it.
        double wa = r1 == 0 ? 0 : r2 == 0 ? 1 : 0.5, wb = 1 - wa;
        a[0] += dx * k * wa;
        a[1] += dy * k * wa;
        a[2] += dz * k * wa;
        b[0] -= dx * k * wb;
        b[1] -= dy * k * wb;
        b[2] -= dz * k * wb;
    }

    /** Emits the cloth as a grid of quads relative to {@code origin}. */
    void render(PoseStack matrices, VertexConsumer buffer, Vec3 origin, int light, int color) {
        PoseStack.Pose entry = matrices.last();
        Matrix4f m = entry.pose();
        for (int r = 0; r + 1 < DOWN; r++) {
            for (int c = 0; c < AROUND; c++) {
                // The seam column wraps in position but not in texture u.
                int c1 = c + 1;
                // The last column takes u = c1 = AROUND, so its quad spans u from 17/18 to 1
                // instead of wrapping back to 0.
                vertex(buffer, entry, m, origin, r, c, c, light, color);
                vertex(buffer, entry, m, origin, r + 1, c, c, light, color);
                vertex(buffer, entry, m, origin, r + 1, c1 % AROUND, c1, light, color);
                vertex(buffer, entry, m, origin, r, c1 % AROUND, c1, light, color);
            }
        }
    }

    private void vertex(VertexConsumer buffer, PoseStack.Pose entry, Matrix4f m, Vec3 origin,
                        int r, int c, int u, int light, int color) {
        double[] p = pos[r * AROUND + c];
        double theta = c * ((float) Math.PI * 2) / AROUND;
        buffer.addVertex(m, (float) (p[0] - origin.x), (float) (p[1] - origin.y), (float) (p[2] - origin.z))
                .setColor(color)
                .setUv(u / (float) AROUND, r / (float) (DOWN - 1))
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(entry, (float) Math.cos(theta), 0, (float) Math.sin(theta));
    }
}
