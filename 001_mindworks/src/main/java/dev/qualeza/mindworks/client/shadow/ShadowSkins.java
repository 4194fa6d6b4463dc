package dev.qualeza.mindworks.client.shadow;

import com.mojang.blaze3d.platform.NativeImage;

import dev.qualeza.mindworks.MindworksCore;
import dev.qualeza.mindworks.entity.ShadowEntity;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skins for the shadows, drawn on demand.
 *
 * <p>Each shadow keeps one of twenty skins, picked from its UUID. As the fade
 * rises the skin is redrawn in steps: the face swirls and scrambles, the hat
 * fades, the clothes drip and shift hue, and the rest washes to gray and then
 * to black. At the last step the plain shadow texture is used.
 */
public final class ShadowSkins {

    private static final Logger LOG = LoggerFactory.getLogger("mindworks/shadow");

    // Skin names, indexed by skin number.
    private static final List<String> NAMES = List.of(
            "01-marco", "02-walter", "03-dev", "04-ken", "05-tom",
            "06-sam", "07-elias", "08-rafael", "09-noah", "10-frank",
            "11-rosa", "12-margaret", "13-amara", "14-lily", "15-mei",
            "16-hanna", "17-zoe", "18-grace", "19-nadia", "20-clara");
    /** From this index on, skins use the slim body. */
    private static final int SLIM_FROM = 10;

    /** Number of fade steps; the last one is fully black. */
    private static final int STEPS = 32;

    private static final Map<Integer, ResourceLocation> DRAWN = new HashMap<>();
    private static final Map<Integer, NativeImage> SOURCES = new HashMap<>();
    private static final Map<Integer, boolean[]> CLOTH = new HashMap<>();

    private static DoubleSupplier fade = () -> 1.0;

    private ShadowSkins() {}

    public static void registerFade(DoubleSupplier supplier) {
        fade = supplier;
    }

    /**
     * Volume scale following the fade, never below 5%.
     */
    public static float loudness() {
        // Fade 0 gives 0.05 and fade 1 gives 1.0.
        return 0.05F + 0.95F * Mth.clamp((float) fade.getAsDouble(), 0.0F, 1.0F);
    }

    /** Stable per shadow. */
    public static int skin(ShadowEntity shadow) {
        // floorMod keeps the index in 0 to 19 even when the hash code is negative.
        return Math.floorMod(shadow.getUUID().hashCode(), NAMES.size());
    }

    /** Whether the skin has slim arms and so needs the slim body. */
    public static boolean slim(int skin) {
        return skin >= SLIM_FROM;
    }

    public static int step() {
        // Fade 0.5 gives step 16; any fade from 0.985 on rounds to 32, the black step.
        return Math.round(Mth.clamp((float) fade.getAsDouble(), 0.0F, 1.0F) * STEPS);
    }

    public static boolean black(int step) {
        return step >= STEPS;
    }

    public static ResourceLocation texture(int skin, int step) {
        if (black(step)) {
            return ShadowRenderer.TEXTURE;
        }
        // Steps used here stay below 33, so skin * 33 + step is distinct for each pair; for
        // example, skin 2 at step 5 is 71. Each key is drawn only once.
        return DRAWN.computeIfAbsent(skin * 33 + step, key -> draw(skin, step));
    }

    private static ResourceLocation draw(int skin, int step) {
        // HashMap stores no null result, so a missing skin is looked up again for each new step.
        // The fallback texture is then cached in DRAWN under that key.
        NativeImage source = SOURCES.computeIfAbsent(skin, ShadowSkins::load);
        if (source == null) {
            return ShadowRenderer.TEXTURE;
        }
        // Example: step 28 gives t 0.875, wash 1 and dark 0.5, so non-cloth pixels end up as
        // half-bright gray.
        float t = step / (float) STEPS;
        // Non-cloth pixels wash to gray over the first three quarters and
        // darken to black over the last quarter.
        float wash = Math.min(1.0F, t / 0.75F);
        float dark = Mth.clamp((t - 0.75F) / 0.25F, 0.0F, 1.0F);
        boolean[] cloth = CLOTH.computeIfAbsent(skin, ShadowSkins::loadCloth);
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), true);
        // Works on a copy, so the cached source stays unchanged for later steps.
        image.copyFrom(source);
        // Swirl the face, then let the clothes drip down.
        washFace(image, t, skin);
        if (cloth != null) {
            meltClothes(image, cloth, Mth.clamp((t - 0.333F) / 0.5F, 0.0F, 1.0F), skin);
        }
        // Cloth pixels shift hue by up to half the spectrum, direction by skin,
        // and their brightness drops to black over the last third.
        float swap = Math.min(1.0F, t / 0.667F) * (skin % 2 == 0 ? 0.5F : -0.5F);
        float clothBlack = Mth.clamp((t - 0.667F) / 0.333F, 0.0F, 1.0F);
        float[] hsb = new float[3];
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int c = image.getPixelRGBA(x, y); // ABGR
                int r = c & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = (c >> 16) & 0xFF;
                // The mask is indexed as 64 pixels wide.
                if (cloth != null && cloth[y * 64 + x]) {
                    Color.RGBtoHSB(r, g, b, hsb);
                    // HSBtoRGB uses only the fraction of the hue, so a negative hue wraps round.
                    int rgb = Color.HSBtoRGB(hsb[0] + swap, hsb[1], hsb[2] * (1f - clothBlack));
                    r = (rgb >> 16) & 0xFF;
                    g = (rgb >> 8) & 0xFF;
                    b = rgb & 0xFF;
                } else {
                    // Blend towards the luma, then scale towards black.
                    float l = 0.30f * r + 0.59f * g + 0.11f * b;
                    r = Math.round((r + (l - r) * wash) * (1f - dark));
                    g = Math.round((g + (l - g) * wash) * (1f - dark));
                    b = Math.round((b + (l - b) * wash) * (1f - dark));
                }
                // Keeps the source alpha and puts the channels back in ABGR order.
                image.setPixelRGBA(x, y, (c & 0xFF000000) | (b << 16) | (g << 8) | r);
            }
        }
        // Each drawn step is registered as its own dynamic texture and cached.
        return Minecraft.getInstance().getTextureManager()
                .register("mindworks_shadow_skin", new DynamicTexture(image));
    }

    // Row bands the cloth drips within, and the longest drip per column.
    private static final int[][] BANDS = {{20, 32}, {36, 48}, {52, 64}};
    private static final int MAX_DRIP = 5;

    /** Shifts cloth pixels down within each band by a ragged per-column amount. */
    private static void meltClothes(NativeImage image, boolean[] cloth, float amount, int seed) {
        if (amount <= 0.0F) {
            return;
        }
        // Seeded by skin, so every step of a skin drips in the same columns, only further as
        // amount rises.
        Random random = new Random(seed * 31L + 7L);
        int[] drip = new int[64];
        for (int x = 0; x < 64; x++) {
            // Each column drips 1 to MAX_DRIP rows, scaled by amount; amount 0.5 with a roll of 4
            // gives round(2.5) = 3.
            drip[x] = Math.round(amount * (1 + random.nextInt(MAX_DRIP)));
        }
        for (int[] band : BANDS) {
            for (int x = 0; x < 64; x++) {
                // Goes bottom to top, so the row copied from above has not yet been overwritten.
                for (int y = band[1] - 1; y >= band[0]; y--) {
                    int sy = y - drip[x];
                    // Only cloth copies onto cloth, and never from above the band.
                    if (cloth[y * 64 + x] && sy >= band[0] && cloth[sy * 64 + x]) {
                        image.setPixelRGBA(x, y, image.getPixelRGBA(x, sy));
                    }
                }
            }
        }
    }

    // Face and hat regions of the skin, and the largest swirl angle.
    private static final int FACE = 8;
    private static final int FACE_X = 8;
    private static final int FACE_Y = 8;
    private static final int HAT_X = 40;
    private static final float MAX_TWIST = (float) (3.0 * Math.PI);

    private static void washFace(NativeImage image, float t, int seed) {
        // The face stays untouched until t passes 0.417, which is step 14.
        if (t <= 0.417F) {
            return;
        }
        // Swirl and hat fade ramp over t 0.417 to 0.667; scrambling ramps over 0.667 to 0.834.
        float turn = MAX_TWIST * (float) Math.pow(Mth.clamp((t - 0.417F) / 0.25F, 0.0F, 1.0F), 1.3);
        float chaos = Mth.clamp((t - 0.667F) / 0.167F, 0.0F, 1.0F);
        float hatFade = Mth.clamp((t - 0.417F) / 0.25F, 0.0F, 1.0F);
        // Face and hat swirl by the same angle.
        int[] face = swirl(read(image, FACE_X), turn);
        int[] hat = swirl(read(image, HAT_X), turn);
        if (chaos > 0.0F) {
            // The same seed on every step repeats the first swaps and adds more as chaos grows;
            // chaos 1 makes 64 swaps.
            Random random = new Random(seed);
            int swaps = Math.round(chaos * face.length);
            for (int i = 0; i < swaps; i++) {
                int a = random.nextInt(face.length);
                int b = random.nextInt(face.length);
                int c = face[a];
                face[a] = face[b];
                face[b] = c;
            }
        }
        for (int i = 0; i < hat.length; i++) {
            // Scales only the alpha byte; >>> reads it unsigned.
            int alpha = Math.round((hat[i] >>> 24) * (1f - hatFade));
            hat[i] = (alpha << 24) | (hat[i] & 0xFFFFFF);
        }
        write(image, FACE_X, face);
        write(image, HAT_X, hat);
    }

    private static int[] read(NativeImage image, int left) {
        int[] px = new int[FACE * FACE];
        for (int y = 0; y < FACE; y++) {
            for (int x = 0; x < FACE; x++) {
                px[y * FACE + x] = image.getPixelRGBA(left + x, FACE_Y + y);
            }
        }
        return px;
    }

    private static void write(NativeImage image, int left, int[] px) {
        for (int y = 0; y < FACE; y++) {
            for (int x = 0; x < FACE; x++) {
                image.setPixelRGBA(left + x, FACE_Y + y, px[y * FACE + x]);
            }
        }
    }

    /** Swirls the block about its center, strongest at the middle. */
    private static int[] swirl(int[] px, float turn) {
        int[] out = new int[px.length];
        // The centre 3.5 lies between pixels. Reach is about 5.66, more than the corner distance
        // of about 4.95, so the corners also turn a little.
        float c = (FACE - 1) / 2.0F;
        float reach = (float) Math.sqrt(2.0) * FACE / 2.0F;
        for (int y = 0; y < FACE; y++) {
            for (int x = 0; x < FACE; x++) {
                float dx = x - c;
                float dy = y - c;
                float r = (float) Math.sqrt(dx * dx + dy * dy);
                float angle = turn * Math.max(0.0F, 1.0F - r / reach);
                // Rotates backwards to find each output pixel's source, so every output pixel gets
                // a value.
                float cos = Mth.cos(-angle);
                float sin = Mth.sin(-angle);
                int sx = Mth.clamp(Math.round(c + dx * cos - dy * sin), 0, FACE - 1);
                int sy = Mth.clamp(Math.round(c + dx * sin + dy * cos), 0, FACE - 1);
                out[y * FACE + x] = px[sy * FACE + sx];
            }
        }
        return out;
    }

    private static boolean[] loadCloth(int skin) {
        ResourceLocation id = MindworksCore.id(
                "textures/entity/stranger/cloth/" + NAMES.get(skin) + ".png");
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
        if (resource == null) {
            return null;
        }
        try (InputStream in = resource.open(); NativeImage mask = NativeImage.read(in)) {
            boolean[] cloth = new boolean[64 * 64];
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    // A pixel counts as cloth when its low byte, red in ABGR, is above 127.
                    cloth[y * 64 + x] = (mask.getPixelRGBA(x, y) & 0xFF) > 0x7F;
                }
            }
            return cloth;
        } catch (IOException e) {
            LOG.warn("Could not read {}", id, e);
            return null;
        }
    }

    private static NativeImage load(int skin) {
        ResourceLocation id = MindworksCore.id("textures/entity/stranger/" + NAMES.get(skin) + ".png");
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
        if (resource == null) {
            return null;
        }
        try (InputStream in = resource.open()) {
            return NativeImage.read(in);
        } catch (IOException e) {
            LOG.warn("Could not read {}", id, e);
            return null;
        }
    }
}
