package dev.qualeza.mindworks.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import dev.qualeza.mindworks.client.scene.SceneCapture;
import dev.qualeza.mindworks.client.scene.SceneRenderer;
import dev.qualeza.mindworks.net.PetShotPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

/**
 * The camera. Toggled with its key: the HUD is hidden, the view is framed to the shape the photo
 * will take, the mouse wheel zooms, and an attack click takes a picture into the world's
 * {@code photos} folder.
 *
 * <p>A shot is recorded as a scene next to the photo, and {@link SceneRenderer} develops it into
 * the picture on the next tick.
 */
public final class CameraMode {
    private CameraMode() {}

    /**
     * The photo is 640 by 480, so the viewfinder frame and the capture window both keep this 4:3
     * shape.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /** Share of the screen height the viewfinder frame takes. */
    private static final float FRAME = 0.8f;
    /** Share of the frame's half-size a pet's center must fall within to count as in the shot. */
    private static final double CENTER = 0.6;
    /** Largest zoom factor; the FOV is divided by the zoom. */
    private static final float MAX_ZOOM = 4f;
    private static final float ZOOM_STEP = 1.15f;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int DIM = 0x80000000;
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private static final KeyMapping CAMERA = KeyBindingHelper.registerKeyBinding(new KeyMapping(
        "key.mindworks.camera", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.mindworks"));
    private static final KeyMapping GALLERY = KeyBindingHelper.registerKeyBinding(new KeyMapping(
        "key.mindworks.gallery", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.mindworks"));
    private static final KeyMapping SETTINGS = KeyBindingHelper.registerKeyBinding(new KeyMapping(
        "key.mindworks.settings", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, "key.categories.mindworks"));
    private static final KeyMapping CURSOR = KeyBindingHelper.registerKeyBinding(new KeyMapping(
        "key.mindworks.cursor", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, "key.categories.mindworks"));

    /**
     * The static texture is low resolution and stretched over the whole frame, so its size does
     * not follow the screen.
     */
    private static final int NOISE_W = 160;
    private static final int NOISE_H = 120;
    private static final Random NOISE = new Random();

    /** Whether the camera feed is down; composed from every registered check. */
    private static BooleanSupplier broken = () -> false;

    private static DynamicTexture noise;
    private static ResourceLocation noiseId;
    private static int roll;

    private static boolean active;
    private static boolean hudWasHidden;
    private static boolean shoot;
    /** A photo whose scene was recorded and that is developed on the next tick. */
    private static Path developing;
    private static float zoom = 1f;

    static void init() {
        ClientTickEvents.START_CLIENT_TICK.register(CameraMode::swallowClicks);
        ClientTickEvents.END_CLIENT_TICK.register(CameraMode::tick);
        HudRenderCallback.EVENT.register(CameraMode::render);
    }

    /** Adds a check that makes the feed go dead. Composes rather than replaces. */
    public static void registerBroken(BooleanSupplier supplier) {
        // The old check is copied into a local first: a lambda that read the field itself would
        // call itself forever.
        BooleanSupplier previous = broken;
        broken = () -> previous.getAsBoolean() || supplier.getAsBoolean();
    }

    /** Whether the camera is up. */
    public static boolean isActive() {
        return active;
    }

    /** Whether an entity's name is shown: a tame, custom-named, visible pet. */
    public static boolean showsName(Entity entity) {
        return entity instanceof TamableAnimal pet && pet.isTame()
            && pet.hasCustomName() && !pet.isInvisible();
    }

    /** The FOV narrowed by the current zoom while the camera is up. */
    public static double fov(double configured) {
        return active ? configured / zoom : configured;
    }

    /**
     * Zooms with the mouse wheel while the camera is up and no screen is open. Returns whether the
     * scroll was consumed.
     */
    public static boolean scroll(double amount) {
        if (!active || Minecraft.getInstance().screen != null || amount == 0) return false;
        // Each wheel notch scales the zoom by 1.15, kept between 1 and 4. For example, ten notches
        // in give 1.15^10 ≈ 4.05, which is held at 4.
        zoom = Mth.clamp(amount > 0 ? zoom * ZOOM_STEP : zoom / ZOOM_STEP, 1f, MAX_ZOOM);
        return true;
    }

    private static void open(Minecraft client) {
        CameraTutorial.cameraOpened();
        active = true;
        zoom = 1f;
        // The player's own hidden-HUD setting is remembered so that close puts it back rather than
        // forcing the HUD on.
        hudWasHidden = client.options.hideGui;
        client.options.hideGui = true;
    }

    /** Idempotent: restores the HUD only if the camera was up. */
    static void close(Minecraft client) {
        if (!active) return;
        active = false;
        shoot = false;
        client.options.hideGui = hudWasHidden;
    }

    /**
     * Eats attack and use clicks while the camera is up and no screen is open; an attack click
     * queues the shutter instead.
     */
    private static void swallowClicks(Minecraft client) {
        if (!active || client.screen != null) return;
        // Queued clicks are drained and the held state cleared, so a held button does not keep
        // attacking or using. The shot stays queued until capture takes it.
        boolean clicked = false;
        while (client.options.keyAttack.consumeClick()) clicked = true;
        client.options.keyAttack.setDown(false);
        while (client.options.keyUse.consumeClick()) { }
        client.options.keyUse.setDown(false);
        shoot |= clicked;
    }

    private static void tick(Minecraft client) {
        // A scene recorded on the last tick is developed first, even if the camera closes or the
        // player leaves the world on this tick.
        if (developing != null) {
            develop(developing);
            developing = null;
        }
        // All key presses are drained before the early returns, so presses made with no world or
        // with a screen open do not fire later. Each camera press flips the toggle, so two presses
        // in one tick cancel out.
        boolean toggle = false;
        while (CAMERA.consumeClick()) toggle = !toggle;
        boolean gallery = false;
        while (GALLERY.consumeClick()) gallery = true;
        boolean preferences = false;
        while (SETTINGS.consumeClick()) preferences = true;

        if (client.player == null || client.level == null) {
            close(client);
            return;
        }
        // Any screen other than the camera controls puts the camera away.
        if (active && client.screen != null && !(client.screen instanceof CameraControlsScreen)) {
            close(client);
            return;
        }
        if (toggle) {
            if (active) close(client);
            else if (client.screen == null) open(client);
        }
        // Gallery, settings and the cursor key only act while the camera is up and no screen is
        // open.
        if (!active || client.screen != null) return;
        if (gallery) {
            openGallery(client);
        } else if (preferences) {
            openSettings(client);
        } else if (cursorHeld(client)) {
            client.setScreen(new CameraControlsScreen());
        }
    }

    /** Whether the cursor key is physically held, read straight from GLFW. */
    static boolean cursorHeld(Minecraft client) {
        // This reads the physical state of the key or mouse button, not queued clicks, so it
        // follows the key for exactly as long as it is held.
        InputConstants.Key key = KeyBindingHelper.getBoundKeyOf(CURSOR);
        long window = client.getWindow().getWindow();
        return switch (key.getType()) {
            case KEYSYM -> InputConstants.isKeyDown(window, key.getValue());
            case MOUSE -> GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }

    /** Puts the camera away and opens the photo gallery. */
    static void openGallery(Minecraft client) {
        close(client);
        client.setScreen(new PhotoGalleryScreen(null, folder(client)));
    }

    static void openSettings(Minecraft client) {
        close(client);
        if (!ClientConsent.openSettings(client, null)) {
            // No settings screen could be opened: say so in the action bar.
            client.setScreen(null);
            client.player.displayClientMessage(Component.translatable("mindworks.camera.no_settings"), true);
        }
    }

    /** The scene recorded next to a photo: the same path with {@code .scene} instead of {@code .png}. */
    static Path scene(Path photo) {
        String name = photo.getFileName().toString();
        // Expects a name ending in ".png". For example, "a.png" becomes "a.scene".
        return photo.resolveSibling(name.substring(0, name.length() - ".png".length()) + ".scene");
    }

    /** This world's photo folder. */
    static Path folder(Minecraft client) {
        return WorldFiles.of(client, "photos", "");
    }

    /**
     * Shutter: takes the queued shot, if any. The scene is recorded now and the picture is
     * developed from it on the next tick.
     */
    public static void capture() {
        if (!shoot) return;
        shoot = false;

        // A dead feed takes no picture.
        if (broken.getAsBoolean()) return;

        Minecraft client = Minecraft.getInstance();
        // Photos are named by local time down to the millisecond.
        Path file = folder(client).resolve(LocalDateTime.now().format(NAME) + ".png");

        try {
            // Crop to the frame's aspect (capped at the screen width), and narrow the FOV to the
            // same window.
            int srcW = client.getMainRenderTarget().width;
            // For example, a 1920x1080 target gives windowH 864 and windowW min(1920, 864*640/480
            // = 1152) = 1152.
            int windowH = (int) (client.getMainRenderTarget().height * FRAME);
            int windowW = Math.min(srcW, windowH * WIDTH / HEIGHT);

            Files.createDirectories(file.getParent());

            // The frame spans 80% of the view height, so the tangent of the half angle is scaled
            // by FRAME. For example, 70° gives tan 35° ≈ 0.700, times 0.8 ≈ 0.560, atan ≈ 29.3°,
            // about 58.5° in all. The zoom is already applied through fov().
            double photoFov = 2 * Math.toDegrees(Math.atan(FRAME * Math.tan(
                Math.toRadians(fov(client.options.fov().get())) / 2)));
            SceneCapture.capture(client, scene(file), photoFov, windowW / (double) windowH);
            // Set only after the scene was written, so a failed capture leaves nothing to develop.
            developing = file;

            PhotoCamera.flash();
            petInShot(client);
            client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.8F));
        } catch (IOException e) {
            LoggerFactory.getLogger("mindworks/camera").warn("could not save the photo {}: {}", file, e.toString());
        }
    }

    /** Renders the recorded scene into the photo file. */
    private static void develop(Path file) {
        // A null image writes nothing. Runtime failures are caught as well, so a bad scene is
        // logged instead of breaking the tick.
        try (NativeImage photo = SceneRenderer.render(scene(file), WIDTH, HEIGHT, false)) {
            if (photo != null) photo.writeToFile(file);
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger("mindworks/camera").warn("could not develop the photo {}: {}", file, e.toString());
        }
    }

    /**
     * Tells the server about the first of the player's own tamed pets whose center falls inside the
     * middle region of the frame ({@link #CENTER}), within 48 blocks and in line of sight.
     */
    private static void petInShot(Minecraft client) {
        if (!ClientPlayNetworking.canSend(PetShotPayload.ID)) return;
        Vec3 eye = client.player.getEyePosition();
        Vec3 forward = client.player.getViewVector(1f);
        // In the front-facing third person the camera looks back at the player.
        if (client.options.getCameraType() == CameraType.THIRD_PERSON_FRONT) {
            forward = forward.reverse();
        }

        // The pet's center must fall within 60% of the frame's half-size. For example, at 70° with
        // no zoom: 0.700 * 0.8 * 0.6 ≈ 0.336 up and down, and times 4/3 ≈ 0.448 sideways.
        double halfTan = Math.tan(Math.toRadians(fov(client.options.fov().get()) / 2)) * FRAME * CENTER;
        double halfTanX = halfTan * WIDTH / HEIGHT;
        Vec3 right = forward.cross(client.player.getUpVector(1f)).normalize();
        Vec3 up = right.cross(forward);

        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof TamableAnimal pet) || !pet.isTame()) continue;
            Vec3 toPet = pet.getBoundingBox().getCenter().subtract(eye);
            // Only a positive distance along the view counts, which excludes pets behind the
            // camera.
            double ahead = toPet.dot(forward);
            boolean inFrame = ahead > 0
                && Math.abs(toPet.dot(right)) <= ahead * halfTanX
                && Math.abs(toPet.dot(up)) <= ahead * halfTan;
            // The offsets are scaled so that ±1 is the frame edge and ±0.6 the counting limit. A
            // pet behind the camera shows 9.
            DebugHud.event("photo: %s owner %b, %.1f blocks, seen %b, off middle %.2f x %.2f"
                .formatted(pet.getName().getString(), pet.isOwnedBy(client.player),
                    Math.sqrt(pet.distanceToSqr(client.player)), client.player.hasLineOfSight(pet),
                    ahead > 0 ? toPet.dot(right) / (ahead * halfTanX / CENTER) : 9,
                    ahead > 0 ? toPet.dot(up) / (ahead * halfTan / CENTER) : 9));
            // Compared squared against 48² = 2304, so no square root is needed.
            if (inFrame && pet.isOwnedBy(client.player)
                && pet.distanceToSqr(client.player) < 48 * 48
                && client.player.hasLineOfSight(pet)) {
                ClientPlayNetworking.send(new PetShotPayload(pet.getId()));
                // Only the first matching pet is reported per shot.
                return;
            }
        }
    }

    // ---- drawing the viewfinder ----

    private static void render(GuiGraphics context, DeltaTracker counter) {
        if (!active) return;

        Minecraft client = Minecraft.getInstance();
        int screenW = context.guiWidth();
        int screenH = context.guiHeight();
        // This is the same framing as the capture, but in scaled GUI units instead of target
        // pixels.
        int frameH = (int) (screenH * FRAME);
        int frameW = Math.min(screenW, frameH * WIDTH / HEIGHT);
        int left = (screenW - frameW) / 2;
        int top = (screenH - frameH) / 2;
        int right = left + frameW;
        int bottom = top + frameH;

        // A dead feed shows static inside the frame, drawn before the bands around it.
        if (broken.getAsBoolean()) {
            drawStatic(context, left, top, frameW, frameH);
            Component noSignal = Component.translatable("mindworks.camera.no_signal");
            context.drawCenteredString(client.font, noSignal, screenW / 2, top + 8, TEXT);
        }

        // Dim bands around the frame: the photo is what's inside.
        context.fill(0, 0, screenW, top, DIM);
        // The top and bottom bands span the full width, while the side bands cover only the rows
        // between them, so no area is dimmed twice.
        context.fill(0, bottom, screenW, screenH, DIM);
        context.fill(0, top, left, bottom, DIM);
        context.fill(right, top, screenW, bottom, DIM);

        // Corner marks of the frame.
        int arm = Math.max(8, frameH / 12);
        // Each arm is at least 8 units long, so the marks stay visible on small screens.
        corner(context, left, top, arm, 1, 1);
        corner(context, right, top, arm, -1, 1);
        corner(context, left, bottom, arm, 1, -1);
        corner(context, right, bottom, arm, -1, -1);

        // Small translucent center reticle.
        context.fill(screenW / 2 - 3, screenH / 2, screenW / 2 + 4, screenH / 2 + 1, 0x80FFFFFF);
        context.fill(screenW / 2, screenH / 2 - 3, screenW / 2 + 1, screenH / 2 + 4, 0x80FFFFFF);

        if (client.screen instanceof CameraControlsScreen) return; // its controls, its hint

        context.drawString(client.font, Component.translatable("mindworks.camera.settings_hint",
            SETTINGS.getTranslatedKeyMessage()), 6, 6, TEXT);

        Component galleryHint = Component.translatable(
            "mindworks.camera.gallery_hint", GALLERY.getTranslatedKeyMessage());
        context.drawString(client.font, galleryHint, screenW - 6 - client.font.width(galleryHint), 6, TEXT);

        Component hint = Component.translatable("mindworks.camera.hint",
            client.options.keyAttack.getTranslatedKeyMessage(),
            client.options.keyTogglePerspective.getTranslatedKeyMessage(),
            CURSOR.getTranslatedKeyMessage(),
            CAMERA.getTranslatedKeyMessage());
        context.drawCenteredString(client.font, hint, screenW / 2, screenH - 12, TEXT);

        // The slight margin keeps float drift after zooming back out from showing "x1.0".
        if (zoom > 1.01f) {
            Component level = Component.literal("x%.1f".formatted(zoom));
            context.drawString(client.font, level, right - 4 - client.font.width(level), bottom - 12, TEXT);
        }
    }

    /**
     * Fills the frame with fresh grey noise every frame, with a darker band rolling down through it.
     */
    private static void drawStatic(GuiGraphics context, int left, int top, int width, int height) {
        // The texture is created and registered once, then refilled on every frame.
        if (noise == null) {
            noise = new DynamicTexture(NOISE_W, NOISE_H, false);
            noiseId = Minecraft.getInstance().getTextureManager().register("mindworks_static", noise);
        }
        NativeImage image = noise.getPixels();
        // Two rows per frame, so the dark band cycles through the 120 rows every 60 frames.
        roll = (roll + 2) % NOISE_H;

        for (int py = 0; py < NOISE_H; py++) {
            // One dark roll bar scrolling over the noise.
            int band = Math.floorMod(py - roll, NOISE_H);
            float shade = band < 14 ? 0.6f : 1.0f;
            for (int px = 0; px < NOISE_W; px++) {
                int tone = (int) (NOISE.nextInt(256) * shade);
                // Equal red, green and blue with full alpha give an opaque grey pixel.
                image.setPixelRGBA(px, py, 0xFF000000 | tone << 16 | tone << 8 | tone);
            }
        }
        noise.upload();
        // The whole texture stretched over the frame.
        context.blit(noiseId, left, top, width, height, 0, 0, NOISE_W, NOISE_H, NOISE_W, NOISE_H);
    }

    private static void corner(GuiGraphics context, int x, int y, int arm, int dx, int dy) {
        // The right and bottom edges are exclusive, so the marks there step back one pixel to sit
        // inside the frame.
        int ax = dx > 0 ? x : x - arm;
        int ay = dy > 0 ? y : y - 1;
        context.fill(ax, ay, ax + arm, ay + 1, 0xFFFFFFFF);
        int bx = dx > 0 ? x : x - 1;
        int by = dy > 0 ? y : y - arm;
        context.fill(bx, by, bx + 1, by + arm, 0xFFFFFFFF);
    }
}
