package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.qualeza.mindworks.dementia.tangle.TangleHunter;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a TangleHunter from hand-built quads: the cloak, a billboarded head and arms, the dial,
 * and a trail of past positions.
 */
public class TangleHunterRenderer extends EntityRenderer<TangleHunter> {

    private static final ResourceLocation CLOAK = ResourceLocation.fromNamespaceAndPath(
            "mindworks_dementia", "textures/entity/tangle_hunter_cloak.png");
    private static final ResourceLocation CLOAK_GLOW = ResourceLocation.fromNamespaceAndPath(
            "mindworks_dementia", "textures/entity/tangle_hunter_cloak_glow.png");
    private static final ResourceLocation BONE = ResourceLocation.fromNamespaceAndPath(
            "mindworks_dementia", "textures/entity/tangle_hunter_hand.png");
    private static final ResourceLocation DIAL = ResourceLocation.fromNamespaceAndPath(
            "mindworks_dementia", "textures/entity/tangle_hunter_dial.png");

    private static final float SCALE = 1.4F;
    /** Size of a leashed hunter. */
    private static final float LEASH_SCALE = 1.8F;
    /** The red glow of a leashed hunter. */
    private static final int LEASH_GLOW = 0xFFFF4A3A;
    private static final float SHOULDERS = 1.69F;
    private static final double REACH_FROM = 14;
    private static final double REACH_FULL = 5;

    /** Full bright light. */
    private static final int FULL_LIGHT = 0xF000F0;
    /** Lowest block and sky light the hunter is drawn with. */
    private static final int DIM = 9;
    /** Ticks per mood of the dial hands. */
    private static final int MOOD = 80;
    /** Segments around each hood ring and the dial hollow. */
    private static final int AROUND = 16;
    /** Rings up the hood. */
    private static final int UP = 9;
    /** Sides of each tube. */
    private static final int SIDES = 5;
    /** Fingers per hand. */
    private static final int FINGERS = 4;

    /**
     * Weak keys let an entry go once its hunter is otherwise unreferenced, so removed hunters keep
     * no cloak or trail state.
     */
    private final Map<TangleHunter, TangleHunterCloak> cloaks = new WeakHashMap<>();
    /**
     * Past positions, newest first, at most TRAIL of them.
     */
    private final Map<TangleHunter, ArrayDeque<Vec3>> trails = new WeakHashMap<>();
    private static final int TRAIL = 14;
    private static final int TRAIL_EVERY = 2;
    /**
     * The oldest kept position must be at least this far from the feet before any trail is drawn.
     */
    private static final double TRAIL_MOVING = 1.2;
    private static final float TRAIL_ALPHA = 0.5F;

    public TangleHunterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.7F;
    }

    @Override
    public void render(TangleHunter hunter, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        float age = hunter.tickCount + partial;
        float alpha = hunter.alpha(partial);
        // Shortly after a lurch, blink in and out.
        float stun = hunter.sinceLurch(partial);
        // For 8 ticks after a lurch the hunter is hidden every other third of a tick and drawn at
        // 60% alpha in between. For example, a stun of 0.2 is hidden and 0.5 is drawn. A hidden
        // frame skips everything, including the trail and super.render.
        if (stun < 8) {
            if ((int) (stun * 3) % 2 == 0) return;
            alpha *= 0.6F;
        }
        // Nothing is drawn at zero alpha, which also keeps the alpha byte below from going
        // negative.
        if (alpha <= 0) return;

        Vec3 camera = this.entityRenderDispatcher.camera.getPosition();
        Vec3 feet = hunter.getPosition(partial);
        double distance = camera.distanceTo(feet);
        // Reach is 0 at 14 or more blocks and 1 at 5 or fewer, linear between. At 9.5 blocks, (14
        // - 9.5) / 9 = 0.5.
        float reach = (float) net.minecraft.util.Mth.clamp(
                (REACH_FROM - distance) / (REACH_FROM - REACH_FULL), 0.0, 1.0);

        // A leashed hunter is drawn larger.
        float size = (hunter.leash() ? LEASH_SCALE : SCALE) / SCALE;

        // Glow colour: red on a leash, white otherwise, dimmed with alpha.
        int dialColor = dim(hunter.leash() ? LEASH_GLOW : 0xFFFFFFFF, alpha);
        int alphaBits = ((int) (alpha * 255) << 24);
        // Used as a vertex colour: white at the hunter's alpha.
        int robeColor = alphaBits | 0xFFFFFF;

        // A slow bob, then the shoulder height above the feet.
        float bob = 0.25F + 0.08F * net.minecraft.util.Mth.sin(age * 0.07F);
        // Bob 0.17..0.33 plus 1.4 * 1.69 = 2.366 per unit of size. size is 1, or 1.8 / 1.4 ≈ 1.29
        // on a leash.
        float shoulderY = bob + 1.4F * size * SHOULDERS;

        // Never darker than DIM, so it stays visible.
        int handLight = LightTexture.pack(net.minecraft.util.Mth.clamp(
                LightTexture.block(light), Math.max(DIM, LightTexture.block(light)), 15),
                Math.max(LightTexture.sky(light), DIM));

        // A faint trail of past positions, drawn only while moving.
        trail(hunter, pose, buffers, feet, age, size, shoulderY, alpha, handLight);

        Vec3 shoulders = feet.add(0, shoulderY - 0.05, 0);
        // Size is read only when the cloak is first created. Later frames pass only the position
        // to update.
        TangleHunterCloak cloak = this.cloaks.computeIfAbsent(
                hunter, h -> new TangleHunterCloak(shoulders, size));
        // Updated once per frame before both passes, so the base and glow passes draw the same
        // shape.
        cloak.update(shoulders, age);

        // Base pass, lit and tinted with the hunter's alpha. The glow pass below reuses the same
        // geometry at full bright.
        cloak.render(pose, buffers.getBuffer(layer(CLOAK, alpha)), feet,
                handLight, robeColor);
        // Glow layer, drawn full bright.
        cloak.render(pose, buffers.getBuffer(RenderType.eyes(CLOAK_GLOW)), feet,
                FULL_LIGHT, dialColor);

        // Outer push turns arms and head to face the camera. It is popped just before
        // super.render.
        pose.pushPose();
        // atan2(dx, dz) turns local +z toward the camera, so "forward" in arm and hood means
        // toward the viewer.
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(
                camera.x - feet.x, camera.z - feet.z)));
        // A slow roll of at most ±2 degrees.
        pose.mulPose(Axis.ZP.rotationDegrees(2 * net.minecraft.util.Mth.sin(age * 0.05F)));
        VertexConsumer bone = buffers.getBuffer(layer(BONE, alpha));
        // Both arms, turned toward the camera.
        arm(bone, pose.last(), hunter, age, size, shoulderY, reach, 1, handLight, robeColor);
        // side -1 mirrors the arm across x.
        arm(bone, pose.last(), hunter, age, size, shoulderY, reach, -1, handLight, robeColor);

        float sway = net.minecraft.util.Mth.sin(age * 0.06F);
        // Every 140 ticks the head gives a short twitch.
        float moodPhase = (age + hunter.getId() * 37) % 140;
        float moodWave = moodPhase < 12
                ? net.minecraft.util.Mth.sin(moodPhase / 12 * (float) Math.PI)
                : 0;
        // Even ids twitch one way, odd ids the other.
        var hand = hunter.getId() % 2 == 0 ? 1 : -1;
        // Inner push for the head, popped before the outer one.
        pose.pushPose();
        pose.translate(0, shoulderY - 0.04F * size, 0);
        pose.mulPose(Axis.YP.rotation(0.15F * sway + 0.9F * moodWave * hand));
        pose.mulPose(Axis.ZP.rotation(0.08F * net.minecraft.util.Mth.sin(age * 0.045F)
                + 0.45F * moodWave));
        pose.mulPose(Axis.XP.rotation(0.12F + 0.05F * net.minecraft.util.Mth.sin(age * 0.08F)));
        var head = pose.last();
        // The hood, with its face left open.
        hood(buffers.getBuffer(layer(CLOAK, alpha)), head, age, size, handLight, robeColor);
        // A dark hollow inside the hood, with the dial and its hands in front.
        float dialY = 0.34F * size;
        // Alpha-only black. Depths at size 1: hollow 0.09, dial 0.13, hour hand 0.135, minute hand
        // 0.136. The dial and hands therefore sit in front of the hollow.
        hollow(buffers.getBuffer(layer(BONE, alpha)), head, dialY, 0.09F * size, 0.20F * size,
                robeColor & 0xFF000000);
        // A dim, uneven flicker.
        float flicker = 0.75F + 0.25F * net.minecraft.util.Mth.sin(age * 0.9F)
                * net.minecraft.util.Mth.sin(age * 0.23F);
        disc(buffers.getBuffer(RenderType.eyes(DIAL)), head,
                0, dialY, 0.13F * size, 0.12F * size, 1, dim(dialColor, flicker));
        // Hands use the hunter's alpha with a fixed dark colour.
        hands(hunter, age, head, buffers.getBuffer(layer(BONE, alpha)),
                dialY, 0.135F * size, 0.12F * size, (int) (alpha * 255) << 24 | 0x1A1214);
        pose.popPose();

        pose.popPose();
        super.render(hunter, yaw, partial, pose, buffers, light);
    }

    /** Fading copies of the robe and hood at every second recorded position. */
    private void trail(TangleHunter hunter, PoseStack pose, MultiBufferSource buffers,
                       Vec3 feet, float age, float size, float height, float alpha, int light) {
        // trailAge on the hunter holds the tick last recorded, so several frames in one tick add
        // only one position. position() is the tick position, not the interpolated feet.
        var dq = this.trails.computeIfAbsent(hunter, h -> new ArrayDeque<>());
        if (dq.isEmpty() || hunter.tickCount != hunter.trailAge) {
            hunter.trailAge = hunter.tickCount;
            dq.addFirst(hunter.position());
            while (dq.size() > TRAIL) dq.removeLast();
        }
        // Needs at least 3 positions, and the oldest must be 1.2 blocks or more from the feet. A
        // standing hunter draws no trail.
        if (dq.size() < 3 || dq.getLast().distanceTo(feet) < TRAIL_MOVING) return;
        VertexConsumer translucent = buffers.getBuffer(RenderType.entityTranslucent(CLOAK));
        int n = 0;
        for (Vec3 p : dq) {
            n++;
            // Positions too close to the live hunter are skipped.
            if (n % TRAIL_EVERY != 0 || p.distanceToSqr(feet) < 0.25) continue;
            // Fades with age. n = 2 gives alpha * 0.5 * 13/15 ≈ 0.43 * alpha, and n = 14 gives ≈
            // 0.03 * alpha.
            float a = alpha * TRAIL_ALPHA * (1F - (float) n / (TRAIL + 1));
            int rgb = ((int) (a * 255) << 24) | 0x1A1418;
            pose.pushPose();
            // Offsets are relative to the live feet because the pose origin is the entity.
            pose.translate(p.x - feet.x, p.y - feet.y, p.z - feet.z);
            // The robe as a widening cone down to the ground.
            var entry = pose.last();
            // From shoulder height down to 0.10, radius 0.30 at the top widening to 0.75.
            tube(translucent, entry, new Vector3f(0, height, 0), new Vector3f(0, 0.10F, 0),
                    0.30F * size, 0.75F * size, light, rgb);
            // Its hood on top.
            pose.translate(0, height - 0.04F * size, 0);
            // This hood is not turned toward the camera, unlike the live one.
            hood(translucent, pose.last(), age, size, light, rgb);
            pose.popPose();
        }
    }

    /** The hood: a loft of rings with an open face. */
    private static void hood(VertexConsumer out, PoseStack.Pose pose, float age, float size,
                             int light, int color) {
        // One extra column repeats angle 0 at 2π, so the seam closes with its own u = 1.
        float[][][] ring = new float[UP + 1][AROUND + 1][];
        for (int i = 0; i <= UP; i++) {
            float t = i / (float) UP;
            // The radius swells a little, then closes to a point at the top.
            float w = size * (0.27F + 0.1F * net.minecraft.util.Mth.sin(Mth.PI * t * 0.9F))
                    * (float) Math.pow(Math.max(0, 1 - Math.pow(t, 2.2)), 0.6);
            float y = t * 0.78F * size;
            // The upper rings lean forward.
            float z = 0.1F * size * (t * t);
            for (int j = 0; j <= AROUND; j++) {
                float a = j * (Mth.PI * 2) / AROUND;
                // A slight ripple.
                float ripple = 1 + 0.04F * net.minecraft.util.Mth.sin(age * 0.08F + j * 1.3F + i);
                // Angle 0 lies on +z, the front facing the camera.
                ring[i][j] = new float[]{ripple * w * net.minecraft.util.Mth.sin(a),
                        y, z + ripple * w * net.minecraft.util.Mth.cos(a)};
            }
        }
        // Faces at the front between t = 0.1 and 0.72 are left out: the open face.
        for (int i = 0; i < UP; i++) {
            float t = (i + 0.5F) / UP;
            for (int j = 0; j < AROUND; j++) {
                float facing = (j + 0.5F) * (Mth.PI * 2) / AROUND;
                // cos > 0.6 is within about 53 degrees of the front. With 16 columns and 9 rings,
                // this leaves out columns 0, 1, 14, 15 on rings 1..5: 20 quads.
                if (net.minecraft.util.Mth.cos(facing) > 0.6F && t > 0.1F && t < 0.72F) continue;
                float u0 = j / (float) AROUND, u1 = (j + 1) / (float) AROUND;
                // v spans only the upper 0.45 of the texture.
                float v0 = i / (float) UP * 0.45F;
                float v1 = (i + 1) / (float) UP * 0.45F;
                // One flat, horizontal normal per quad, taken at the quad's middle angle.
                float nx = net.minecraft.util.Mth.sin(facing), nz = net.minecraft.util.Mth.cos(facing);
                corner(out, pose, ring[i][j], u0, v0, nx, 0, nz, light, color);
                corner(out, pose, ring[i][j + 1], u1, v0, nx, 0, nz, light, color);
                corner(out, pose, ring[i + 1][j + 1], u1, v1, nx, 0, nz, light, color);
                corner(out, pose, ring[i + 1][j], u0, v1, nx, 0, nz, light, color);
            }
        }
    }

    /** A dark disc behind the dial. */
    private static void hollow(VertexConsumer out, PoseStack.Pose pose,
                               float y, float z, float radius, int color) {
        // A fan of triangles, each drawn as a quad with a doubled centre.
        float[] centre = {0, y, z};
        // The buffer takes quads, so each fan triangle repeats the centre as a fourth vertex. UV
        // 0,0 samples a single texel.
        for (int i = 0; i < AROUND; i++) {
            float a0 = i * (Mth.PI * 2) / AROUND;
            float a1 = (i + 1) * (Mth.PI * 2) / AROUND;
            float[] p0 = {radius * net.minecraft.util.Mth.cos(a0), y + radius * net.minecraft.util.Mth.sin(a0), z};
            float[] p1 = {radius * net.minecraft.util.Mth.cos(a1), y + radius * net.minecraft.util.Mth.sin(a1), z};
            corner(out, pose, centre, 0, 0, 0, 0, 1, FULL_LIGHT, color);
            corner(out, pose, centre, 0, 0, 0, 0, 1, FULL_LIGHT, color);
            corner(out, pose, p0, 0, 0, 0, 0, 1, FULL_LIGHT, color);
            corner(out, pose, p1, 0, 0, 0, 0, 1, FULL_LIGHT, color);
        }
    }

    /** A flat dial face. */
    private static void disc(VertexConsumer out, PoseStack.Pose pose, float cx, float cy,
                             float z, float half, int textured, int color) {
        // v is 1 at the bottom edge and 0 at the top, so the image appears upright.
        float uv = textured; // 1 maps the whole texture, 0 a single texel
        corner(out, pose, new float[]{cx - half, cy - half, z}, 0, uv, 0, 0, 1, FULL_LIGHT, color);
        corner(out, pose, new float[]{cx + half, cy - half, z}, uv, uv, 0, 0, 1, FULL_LIGHT, color);
        corner(out, pose, new float[]{cx + half, cy + half, z}, uv, 0, 0, 0, 1, FULL_LIGHT, color);
        corner(out, pose, new float[]{cx - half, cy + half, z}, 0, 0, 0, 0, 1, FULL_LIGHT, color);
    }

    /** One arm from the shoulder to the wrist, with four splayed fingers. */
    private static void arm(VertexConsumer out, PoseStack.Pose pose, TangleHunter hunter,
                            float age, float size, float shoulderY, float reach,
                            int side, int light, int color) {
        float fwd = side * 0.12F * net.minecraft.util.Mth.sin(age * 0.05F);
        // At full reach the arm lifts 0.575π ≈ 1.81 rad (about 104 degrees) forward from hanging,
        // plus a 0.1 rad wobble. The two sides are out of phase by 1.5. At reach 0 the arms hang.
        float raise = Mth.PI * 0.575F * reach + 0.1F * reach
                * net.minecraft.util.Mth.sin(age * 0.4F + (side > 0 ? 0 : 1.5F));
        // Sideways splay is 0.12 at full reach and 0.27 at none, mirrored by side.
        float crook = side * (0.12F + 0.15F * (1 - reach));

        Vector3f shoulder = new Vector3f(side * 0.36F * size, shoulderY - 0.06F * size, 0.02F * size);
        Vector3f elbow = new Vector3f(shoulder).add(limb(fwd + raise, crook).mul(0.6F * size));
        // The forearm bends further forward than the upper arm.
        float elbowBend = (0.35F + 0.25F * reach
                + 0.08F * net.minecraft.util.Mth.sin(age * 0.07F + side)) * 1.0F;
        Vector3f wrist = new Vector3f(elbow).add(limb(fwd + raise + elbowBend,
                side * 0.05F).mul(0.62F * size));
        tube(out, pose, shoulder, elbow, 0.045F * size, 0.033F * size, light, color);

        tube(out, pose, elbow, wrist, 0.033F * size, 0.024F * size, light, color);
        for (int f = 0; f < FINGERS; f++) {
            // Finger spread is 0.05 plus -0.42, -0.14, 0.14, 0.42 rad, mirrored by side.
            float fan = side * (0.05F + (f - (FINGERS - 1) / 2F) * 0.28F);
            // Curl runs 0.05..0.55 and is cut to 40% at full reach, so a reaching hand opens.
            float curl = (0.3F + 0.25F * net.minecraft.util.Mth.sin(age * 0.1F + f * 1.7F + hunter.getId()))
                    * (1 - 0.6F * reach);
            Vector3f knuckle = new Vector3f(wrist).add(limb(fwd + raise + elbowBend + curl, fan).mul(0.18F * size));
            Vector3f tip = new Vector3f(knuckle).add(limb(fwd + raise + elbowBend + 2.2F * curl, fan).mul(0.16F * size));
            tube(out, pose, wrist, knuckle, 0.014F * size, 0.010F * size, light, color);
            // Tapers almost to a point.
            tube(out, pose, knuckle, tip, 0.010F * size, 0.002F * size, light, color);
        }
    }

    /** A unit bone rotated out of rest pose: forward from straight down, then sideways into the crook. */
    private static Vector3f limb(float forward, float crook) {
        // forward 0 points straight down and π/2 points along +z. A positive crook then tilts
        // toward +x, which is outward for side 1.
        return new Vector3f(0, -1, 0).rotateX(-forward).rotateZ(crook);
    }

    /** A tapered, faceted tube from start to end. */
    private static void tube(VertexConsumer out, PoseStack.Pose pose, Vector3f start,
                             Vector3f end, float ra, float rb, int light, int color) {
        Vector3f axis = new Vector3f(end).sub(start).normalize();
        // The helper axis must not be near-parallel to the tube, or the cross product would be
        // zero.
        Vector3f side = new Vector3f(axis).cross(Math.abs(axis.y) > 0.9F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
        // Axis and side are perpendicular unit vectors, so up is already unit length.
        Vector3f up = new Vector3f(axis).cross(side);
        for (int f = 0; f < SIDES; f++) {
            float a0 = f * (Mth.PI * 2) / SIDES;
            float a1 = (f + 1) * (Mth.PI * 2) / SIDES;
            Vector3f s0 = new Vector3f(side).mul(net.minecraft.util.Mth.cos(a0)).add(new Vector3f(up).mul(net.minecraft.util.Mth.sin(a0)));
            Vector3f s1 = new Vector3f(side).mul(net.minecraft.util.Mth.cos(a1)).add(new Vector3f(up).mul(net.minecraft.util.Mth.sin(a1)));
            // Flat facet normal at the middle of the facet. Each facet maps u 0..1 around it and v
            // 0 at start to 1 at end.
            Vector3f n = new Vector3f(s0).add(s1).normalize();
            corner(out, pose, point(start, s0, ra), 0, 0, n.x, n.y, n.z, light, color);
            corner(out, pose, point(end, s0, rb), 0, 1, n.x, n.y, n.z, light, color);
            corner(out, pose, point(end, s1, rb), 1, 1, n.x, n.y, n.z, light, color);
            corner(out, pose, point(start, s1, ra), 1, 0, n.x, n.y, n.z, light, color);
        }
    }

    private static float[] point(Vector3f o, Vector3f dir, float r) {
        return new float[]{o.x + dir.x * r, o.y + dir.y * r, o.z + dir.z * r};
    }

    private static RenderType layer(ResourceLocation tex, float alpha) {
        // Fading hunters need blending. Opaque ones use no-cull cutout so the inside of the open
        // hood shows.
        return alpha < 1 ? RenderType.entityTranslucent(tex) : RenderType.entityCutoutNoCull(tex);
    }

    /** Scale a colour's RGB by a brightness factor; the result is opaque. */
    private static int dim(int argb, float factor) {
        // Input alpha is dropped, so glow fades by darkening. For example, dim(0xFFFF4A3A, 0.5) =
        // 0xFF7F251D.
        int r = (int) (((argb >> 16) & 0xFF) * factor);
        int g = (int) (((argb >> 8) & 0xFF) * factor);
        int b = (int) ((argb & 0xFF) * factor);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * The clock hands on the dial. Every MOOD ticks the hunter picks one of
     * four ways of moving them, seeded by its id.
     */
    private static void hands(TangleHunter hunter, float age, PoseStack.Pose pose, VertexConsumer face,
                              float y, float z, float half, int bezel) {
        // The id * 53 offset staggers mood changes between hunters. The seed stays fixed for 80
        // ticks, so every frame in that span picks the same mood.
        long frame = (long) ((age + hunter.getId() * 53) / MOOD);
        var mood = new Random(hunter.getId() * 7919L + frame * 31L);
        float hue = mood.nextFloat() * (Mth.PI * 2);
        float hr, mn;
        switch (mood.nextInt(4)) {
            // Ticking forward in minute steps, the hour hand following.
            case 0 -> {
                // Steps 6 degrees every 6 ticks, one turn per 360 ticks. The hour hand moves a
                // twelfth as far.
                mn = hue + (int) (age / 6F) * (Mth.PI * 2 / 60);
                hr = hue * 0.37F + mn / 12F;
            }
            // Running backwards, fast.
            case 1 -> {
                // About 0.6 rad per tick, a full turn in roughly 10.5 ticks.
                mn = hue - age * 0.6F;
                hr = hue * 0.37F - age * 0.05F;
            }
            // The minute hand wavers around the bottom, the hour hand trembles.
            case 2 -> {
                // Angle π points straight down.
                mn = Mth.PI + 0.35F * net.minecraft.util.Mth.sin(age * 0.35F)
                        + 0.05F * net.minecraft.util.Mth.sin(age * 2.3F);
                hr = hue + 0.04F * net.minecraft.util.Mth.sin(age * 1.7F);
            }
            // Jumping to random angles every three ticks.
            default -> {
                // The seed changes every 3 ticks, giving new angles.
                var white = new Random(hunter.getId() * 104729L + (long) (age / 3F));
                mn = white.nextFloat() * (Mth.PI * 2);
                hr = white.nextFloat() * (Mth.PI * 2);
            }
        }
        // The hour hand first, the minute hand just in front of it.
        hand(face, pose, y, z, hr, half * 0.55F, half * 0.12F, bezel);
        // Offset by 0.001 so the two hands do not z-fight.
        hand(face, pose, y, z + 0.001F, mn, half * 0.85F, half * 0.08F, bezel);
    }

    private static void hand(VertexConsumer out, PoseStack.Pose pose, float cy, float z,
                             float angle, float length, float width, int color) {
        // Angle 0 points up (+y), and π/2 points to +x.
        float x = net.minecraft.util.Mth.sin(angle), sy = net.minecraft.util.Mth.cos(angle);
        float nx = sy * width / 2, ny = -x * width / 2;
        // The tail reaches 15% of the length past the centre.
        float ax = -x * length * 0.15F, ay = cy - sy * length * 0.15F;
        float fx = x * length, fy = cy + sy * length;
        corner(out, pose, new float[]{ax - nx, ay - ny, z}, 0, 0, 0, 0, 1, FULL_LIGHT, color);
        corner(out, pose, new float[]{fx - nx, fy - ny, z}, 0, 0, 0, 0, 1, FULL_LIGHT, color);
        corner(out, pose, new float[]{fx + nx, fy + ny, z}, 0, 0, 0, 0, 1, FULL_LIGHT, color);
        corner(out, pose, new float[]{ax + nx, ay + ny, z}, 0, 0, 0, 0, 1, FULL_LIGHT, color);
    }

    private static void corner(VertexConsumer out, PoseStack.Pose pose, float[] p,
                               float u, float v, float nx, float ny, float nz,
                               int light, int color) {
        Matrix4f m = pose.pose();
        out.addVertex(m, p[0], p[1], p[2])
                .setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    @Override
    protected boolean shouldShowName(TangleHunter hunter) {
        return false;
    }

    @Override
    public ResourceLocation getTextureLocation(TangleHunter hunter) {
        return CLOAK;
    }
}
