package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.lwjgl.opengl.GL11;

/**
 * Washed-out copies of skin textures. {@link #of} flattens the hat layer and washes each head side toward
 * its own average colour, {@link #whole} washes an entire texture, and {@link #faceless} blanks the face
 * with its average colour. Each result is registered once per source texture as a dynamic texture and
 * cached, so repeated use costs one map lookup; all of them are released on disconnect.
 */
public final class WashedSkins {

    private WashedSkins() {}

    /** The six faces of the head in a 64x64 skin, as (x, y) corners. */
    private static final int[][] SIDES = {{8, 0}, {16, 0}, {0, 8}, {8, 8}, {16, 8}, {24, 8}};
    /** The hat layer uses the same layout, shifted right by 32 texels on a 64-wide skin. */
    private static final int HAT = 32;

    /** How far each blurred texel is pulled toward the side's average colour. */
    private static final float TO_AVERAGE = 0.2F;
    /** How far the colour collapses toward monochrome. */
    private static final float TO_GREY = 0.15F;
    /** How far each channel is pulled toward white after monochrome. */
    private static final float LIGHTEN = 0.06F;
    /** One texel in five takes its blur from a neighbouring spot. */
    private static final int DISPLACE_ONE_IN = 5;

    private static final Map<ResourceLocation, ResourceLocation> WASHED = new HashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> WHOLE = new HashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> FACELESS = new HashMap<>();

    static void init() {
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> client.execute(WashedSkins::clear));
    }

    /** The skin with its hat flattened and each head side washed toward its average. */
    static ResourceLocation of(ResourceLocation skin) {
        ResourceLocation washed = WASHED.get(skin);
        if (washed != null) return washed;
        Minecraft client = Minecraft.getInstance();
        // read gives null off the render thread or for tiny textures; the source is then returned
        // uncached, so a later call tries again.
        NativeImage image = read(client.getTextureManager().getTexture(skin));
        if (image == null) return skin;
        if (image.getWidth() < 64) { image.close(); return skin; }
        // Seeded from the location's hash, so a skin rebuilt after a disconnect gets the same
        // displacement pattern.
        wash(image, RandomSource.create(skin.hashCode()));
        washed = ResourceLocation.fromNamespaceAndPath("mindworks_dementia",
                "tangle_echo/" + Integer.toHexString(skin.hashCode()));
        client.getTextureManager().register(washed, new DynamicTexture(image));
        WASHED.put(skin, washed);
        return washed;
    }

    static ResourceLocation whole(ResourceLocation texture) {
        ResourceLocation washed = WHOLE.get(texture);
        if (washed != null) return washed;
        Minecraft client = Minecraft.getInstance();
        NativeImage image = read(client.getTextureManager().getTexture(texture));
        if (image == null) return texture;
        // The whole texture is treated as one side with a single average, and no hat is flattened.
        washSide(image, 0, 0, image.getWidth(), image.getHeight(), RandomSource.create(texture.hashCode()));
        washed = ResourceLocation.fromNamespaceAndPath("mindworks_dementia",
                "washed/" + Integer.toHexString(texture.hashCode()));
        client.getTextureManager().register(washed, new DynamicTexture(image));
        WHOLE.put(texture, washed);
        return washed;
    }

    /** The face painted over with its own average colour. */
    public static ResourceLocation faceless(ResourceLocation skin) {
        ResourceLocation faceless = FACELESS.get(skin);
        if (faceless != null) return faceless;
        Minecraft client = Minecraft.getInstance();
        NativeImage image = read(client.getTextureManager().getTexture(skin));
        if (image == null) return skin;
        if (image.getWidth() < 64) { image.close(); return skin; }
        // Flattening first also clears the hat's face, so nothing is drawn over the blank.
        flattenHat(image);
        // Fill the face area with the average of the face pixels: a blank look that keeps the skin colour.
        int scale = image.getWidth() / 64;
        float[] mean = new float[3];
        int count = 0;
        // Unlike washSide, this mean ignores alpha, and the fill below is fully opaque.
        for (int y = 8 * scale; y < 16 * scale; y++) {
            for (int x = 8 * scale; x < 16 * scale; x++) {
                int color = image.getPixelRGBA(x, y);
                // Only the three colour bytes are read, all treated alike, so their order inside
                // the packed pixel doesn't matter; alpha is the top byte.
                for (int c = 0; c < 3; c++) mean[c] += (color >>> (8 * c)) & 0xFF;
                count++;
            }
        }
        int blank = 0xFF000000;
        for (int c = 0; c < 3; c++) blank |= Math.round(mean[c] / count) << (8 * c);
        for (int y = 8 * scale; y < 16 * scale; y++) {
            for (int x = 8 * scale; x < 16 * scale; x++) image.setPixelRGBA(x, y, blank);
        }
        faceless = ResourceLocation.fromNamespaceAndPath("mindworks_dementia",
                "faceless/" + Integer.toHexString(skin.hashCode()));
        client.getTextureManager().register(faceless, new DynamicTexture(image));
        FACELESS.put(skin, faceless);
        return faceless;
    }

    private static void clear() {
        // Releasing the registered copies and emptying the maps makes the next call rebuild them.
        WASHED.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        WASHED.clear();
        WHOLE.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        WHOLE.clear();
        FACELESS.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        FACELESS.clear();
    }

    private static NativeImage read(AbstractTexture texture) {
        if (texture == null || !RenderSystem.isOnRenderThread()) return null;
        // The size comes from mip level 0, the same level downloaded below.
        texture.bind();
        int width = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // Refuse textures too small to be skins; the layout assumes the vanilla format (scale = width / 64).
        if (width < 16 || height < 16) return null;
        NativeImage image = new NativeImage(width, height, false);
        image.downloadTexture(0, false);
        return image;
    }

    /** Fold each side's hat layer into the body layer beneath it, alpha-blended, and clear the hat texel. */
    private static void flattenHat(NativeImage image) {
        int scale = image.getWidth() / 64;
        int size = 8 * scale;
        for (int[] side : SIDES) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // The hat texel sits 32 × scale to the right; the front face at (8, 8) has its
                    // hat at (40, 8).
                    int hx = (side[0] + HAT) * scale + x;
                    int bx = side[0] * scale + x;
                    int py = side[1] * scale + y;
                    int hat = image.getPixelRGBA(hx, py);
                    int alpha = hat >>> 24;
                    if (alpha != 0) {
                        int base = image.getPixelRGBA(bx, py);
                        // The result is at least as opaque as either layer.
                        int out = Math.max(alpha, base >>> 24) << 24;
                        for (int c = 0; c < 3; c++) {
                            // Alpha 255 takes the hat colour outright, and alpha 128 lands about
                            // halfway between the two.
                            float v = Mth.lerpInt(alpha / 255.0F,
                                    (base >>> (8 * c)) & 0xFF, (hat >>> (8 * c)) & 0xFF);
                            out |= Mth.clamp(Math.round(v), 0, 255) << (8 * c);
                        }
                        image.setPixelRGBA(bx, py, out);
                        // Clearing the hat texel keeps it from being drawn again over the washed
                        // head.
                        image.setPixelRGBA(hx, py, 0);
                    }
                }
            }
        }
    }

    private static void wash(NativeImage image, RandomSource random) {
        flattenHat(image);

        int scale = image.getWidth() / 64;
        int size = 8 * scale;
        for (int[] side : SIDES) {
            washSide(image, side[0] * scale, side[1] * scale, size, size, random);
        }
    }

    private static void washSide(NativeImage image, int x0, int y0, int width, int height, RandomSource random) {
        // A snapshot of the side: the blur reads these unwashed values, never texels already
        // rewritten in this pass.
        int[] source = new int[width * height];
        float[] mean = new float[3];
        float weight = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = image.getPixelRGBA(x0 + x, y0 + y);
                source[y * width + x] = color;
                float opacity = (color >>> 24) / 255.0F;
                // Weighted by opacity so transparent texels don't pull the average; a fully
                // transparent side ends with weight 0 and is left as it is.
                for (int c = 0; c < 3; c++) mean[c] += opacity * ((color >>> (8 * c)) & 0xFF);
                weight += opacity;
            }
        }
        if (weight <= 0) return;
        for (int c = 0; c < 3; c++) mean[c] /= weight;

        int radius = 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = source[y * width + x] >>> 24;
                // Transparent texels stay transparent; every other texel keeps its alpha.
                if (alpha == 0) continue;

                // Detail comes from somewhere nearby, blurred, then pulled toward the side's average.
                int cx = x;
                int cy = y;
                if (random.nextInt(DISPLACE_ONE_IN) == 0) {
                    // A displaced source is one step away on each axis, clamped so it never reads
                    // outside the side.
                    cx = Mth.clamp(x + random.nextInt(3) - 1, 0, width - 1);
                    cy = Mth.clamp(y + random.nextInt(3) - 1, 0, height - 1);
                }

                float[] sum = new float[3];
                float total = 0;
                // A 3×3 kernel weighting 4 at the centre, 2 on edges and 1 on corners, 16 in all
                // for opaque texels; clamped coordinates repeat the border.
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int sx = Mth.clamp(cx + dx, 0, width - 1);
                        int sy = Mth.clamp(cy + dy, 0, height - 1);
                        int color = source[sy * width + sx];
                        float opacity = (color >>> 24) / 255.0F
                                * (dx == 0 ? 2.0F : 1.0F) * (dy == 0 ? 2.0F : 1.0F);
                        for (int c = 0; c < 3; c++) {
                            sum[c] += opacity * ((color >>> (8 * c)) & 0xFF);
                        }
                        total += opacity;
                    }
                }

                float grey = 0;
                float[] out = new float[3];
                for (int c = 0; c < 3; c++) {
                    out[c] = Mth.lerp(TO_AVERAGE, sum[c] / total, mean[c]);
                    grey += out[c] / 3.0F;
                }

                int washed = alpha << 24;
                for (int c = 0; c < 3; c++) {
                    float v = Mth.lerp(TO_GREY, out[c], grey);
                    // Example: a blurred 200 with a side mean of 100 gives 180; with grey 150 that
                    // becomes 175.5, and lightening adds 0.06 × 79.5 for about 180.
                    v = Mth.lerp(LIGHTEN, v, 255.0F);
                    washed |= Mth.clamp(Math.round(v), 0, 255) << (8 * c);
                }
                image.setPixelRGBA(x0 + x, y0 + y, washed);
            }
        }
    }

}
