package dev.qualeza.mindworks.dementia.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * The skins of other people, for when the mirror decides to answer with a stranger.
 *
 * <p>Three sources: another online player's skin, one of the two classic default skins, or a
 * procedurally drawn stranger painted onto a NativeImage, with a face, clothes and sometimes a
 * beard. Each drawn variant is registered once and then cached.
 */
final class StrangerSkins {

    private StrangerSkins() {}

    private static final int VARIANTS = 16;
    /**
     * Palettes in 0xRRGGBB.
     */
    private static final int[] SKIN = {0xF2D3B8, 0xE6B98F, 0xC99470, 0xA36F4B, 0x7D5136, 0x5A3925};
    private static final int[] HAIR = {0x2B2118, 0x4A3222, 0x6E4B2E, 0xA7804F, 0xC9B48A, 0x8C8C8C, 0x5C2A1C};
    private static final int[] EYES = {0x3B5A7A, 0x4B3A28, 0x4E6B3A, 0x2E2E2E};
    private static final int[] CLOTH = {0x4A5563, 0x6B5B4B, 0x5E6B55, 0x7A4E4E, 0x3E4A5E, 0x8A8170,
            0x5B4F66, 0x9A9A92, 0x6E3F2E, 0x3F5A5A};
    private static final int[] SHOES = {0x2A2420, 0x3D3028, 0x1F1F24, 0x5A4636};

    private static final Map<Integer, ResourceLocation> DRAWN = new HashMap<>();
    private static final float CLASSIC_CHANCE = 0.15F;
    private static final PlayerSkin[] CLASSIC = {
            new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null, PlayerSkin.Model.WIDE, true),
            new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), null, null, null, PlayerSkin.Model.SLIM, true)};
    /**
     * A skin that belongs to somebody other than {@code self}: half the time another online player's
     * skin when there is one, otherwise sometimes a classic default skin, otherwise a drawn stranger.
     */
    static PlayerSkin someoneElse(@Nullable UUID self, RandomSource random) {
        List<PlayerInfo> others = new ArrayList<>();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            for (PlayerInfo info : connection.getOnlinePlayers()) {
                // When self is null, equals is false for every player, so nobody is excluded.
                if (!info.getProfile().getId().equals(self)) {
                    others.add(info);
                }
            }
        }
        // With others online, the odds are 50% another player, 7.5% a classic skin and 42.5% a
        // drawn stranger.
        if (!others.isEmpty() && random.nextBoolean()) {
            return others.get(random.nextInt(others.size())).getSkin();
        }
        if (random.nextFloat() < CLASSIC_CHANCE) {
            return CLASSIC[random.nextInt(CLASSIC.length)];
        }
        return new PlayerSkin(stranger(random.nextInt(VARIANTS)), null, null, null, PlayerSkin.Model.WIDE, false);
    }

    private static ResourceLocation stranger(int variant) {
        // Each of the 16 variants is drawn and registered at most once.
        return DRAWN.computeIfAbsent(variant, v -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "stranger/" + v);
            //seeded by variant, so each stranger is drawn the same way every time.
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(draw(RandomSource.create(0x5EED0000L + v))));
            return id;
        });
    }

    private static NativeImage draw(RandomSource r) {
        // Allocated cleared, so every pixel not painted below, including the outer layer regions,
        // stays fully transparent.
        NativeImage img = new NativeImage(64, 64, true);

        // Every draw from r below, including the grain drawn for each pixel, moves the sequence
        // on. Reordering any step or resizing any part changes how every variant looks.
        int skin = pick(SKIN, r);
        int hair = pick(HAIR, r);
        int shirt = pick(CLOTH, r);
        int trousers = pick(CLOTH, r);
        int shoes = pick(SHOES, r);

        // Ranges from 2 to 6 rows. The back reaches two rows further down.
        int hairDepth = 2 + r.nextInt(5);  //how far the hair creeps down the sides/back.
        boolean longSleeves = r.nextBoolean();
        boolean collar = r.nextInt(3) == 0;
        boolean beard = r.nextInt(5) == 0;

        //head: face below the hairline, then eyes and nose, and the beard when there is one.
        fill(img, HEAD, r, (face, x, y) -> {
            if (face == Face.TOP) return hair;
            if (face == Face.BOTTOM) return skin;
            if (face == Face.BACK) return y < hairDepth + 2 ? hair : skin;
            if (face != Face.FRONT) return y < hairDepth ? hair : skin;
            if (y < 2) return hair;                                //fringe.
            // The beard covers rows 6 and 7 plus the outer pixels of row 5.
            if (beard && (y >= 6 || (y == 5 && (x == 0 || x == 7)))) return shade(hair, 0.9F);  //jaw and sideburns.
            return skin;
        });
        int eye = pick(EYES, r);
        set(img, 9, 12, 0xF0F0F0, r);
        set(img, 10, 12, eye, r);
        set(img, 13, 12, eye, r);
        set(img, 14, 12, 0xF0F0F0, r);
        set(img, 11, 14, shade(skin, 0.8F), r);
        set(img, 12, 14, shade(skin, 0.8F), r);

        //torso with a darker hem and an optional collar notch, then arms and legs.
        fill(img, BODY, r, (face, x, y) -> {
            // The notch is the middle two pixels of the torso's top front row.
            if (collar && face == Face.FRONT && y == 0 && x >= 3 && x <= 4) return skin;
            // Row 11 is the last of the body's 12 rows.
            return y == 11 ? shade(shirt, 0.85F) : shirt;
        });
        for (Part arm : ARMS) {
            fill(img, arm, r, (face, x, y) -> face == Face.BOTTOM ? skin
                    : longSleeves || y < 4 ? shirt : skin);     //short sleeves leave the forearm bare.
        }
        for (Part leg : LEGS) {
            // The bottom two rows, 10 and 11, are shoes.
            fill(img, leg, r, (face, x, y) -> face == Face.BOTTOM ? shoes : y < 10 ? trousers : shoes);
        }
        return img;
    }

    //cube layout geometry: u/v offsets and size per body part, in the classic box-unwrapped UV layout.
    private record Part(int u, int v, int w, int h, int d) {}

    private static final Part HEAD = new Part(0, 0, 8, 8, 8);
    private static final Part BODY = new Part(16, 16, 8, 12, 4);
    /**
     * The second entries, in the v = 48 rows of the 64 by 64 layout, are the left-side limbs.
     */
    private static final Part[] ARMS = {new Part(40, 16, 4, 12, 4), new Part(32, 48, 4, 12, 4)};
    private static final Part[] LEGS = {new Part(0, 16, 4, 12, 4), new Part(16, 48, 4, 12, 4)};

    private enum Face {TOP, BOTTOM, RIGHT, FRONT, LEFT, BACK}

    /**
     * The 0xRRGGBB colour of one pixel of a body part's face.
     */
    @FunctionalInterface
    private interface Paint {
        int color(Face face, int x, int y);
    }

    private static void fill(NativeImage img, Part p, RandomSource r, Paint paint) {
        // The top and bottom faces share the first d rows. Right, front, left and back follow
        // below them. For the head, front is at (8, 8) and back at (24, 8).
        face(img, p.u() + p.d(), p.v(), p.w(), p.d(), Face.TOP, r, paint);
        face(img, p.u() + p.d() + p.w(), p.v(), p.w(), p.d(), Face.BOTTOM, r, paint);
        face(img, p.u(), p.v() + p.d(), p.d(), p.h(), Face.RIGHT, r, paint);
        face(img, p.u() + p.d(), p.v() + p.d(), p.w(), p.h(), Face.FRONT, r, paint);
        face(img, p.u() + p.d() + p.w(), p.v() + p.d(), p.d(), p.h(), Face.LEFT, r, paint);
        face(img, p.u() + 2 * p.d() + p.w(), p.v() + p.d(), p.w(), p.h(), Face.BACK, r, paint);
    }

    private static void face(NativeImage img, int x, int y, int w, int h, Face face, RandomSource r, Paint paint) {
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                set(img, x + px, y + py, paint.color(face, px, py), r);
            }
        }
    }

    private static void set(NativeImage img, int x, int y, int rgb, RandomSource r) {
        // The grain scales each pixel by a factor in [0.96, 1.04).
        int c = shade(rgb, 1.0F + (r.nextFloat() - 0.5F) * 0.08F);  //a touch of grain, so flat colours still read as cloth.
        // NativeImage packs pixels as 0xAABBGGRR, so red and blue trade places from the palette
        // and alpha is forced opaque.
        img.setPixelRGBA(x, y, 0xFF000000 | (c & 0xFF) << 16 | (c >> 8 & 0xFF) << 8 | (c >> 16 & 0xFF));
    }

    private static int shade(int rgb, float by) {
        // The clamp keeps brightened channels from passing 255.
        int r = Mth.clamp((int) Math.round(((rgb >> 16) & 0xFF) * by), 0, 255);
        int g = Mth.clamp((int) Math.round(((rgb >> 8) & 0xFF) * by), 0, 255);
        int b = Mth.clamp((int) Math.round((rgb & 0xFF) * by), 0, 255);
        return r << 16 | g << 8 | b;
    }

    private static int pick(int[] colors, RandomSource r) {
        return colors[r.nextInt(colors.length)];
    }
}
