/*
 * Turns a stored scene, read from a file or a byte array, into a NativeImage by rebuilding its
 * blocks and entities against the current client level and drawing them into an off-screen
 * TextureTarget. A draw restores the entities, runs the registered distortions on the non-pet ones
 * when remembered, and meshes the blocks through View into solid and translucent vertex buffers.
 * It then draws the sky band, the opaque layer, block entities, entities, the translucent layer
 * and rain, in that order, and reads back the pixels. The global render state it changes
 * (projection, fog, model-view stack, dispatcher camera orientation, lightmap texture, bound
 * target) is saved and restored in finally blocks. The drawing flag and the distortion list are
 * static state shared by every caller.
 */
package dev.qualeza.mindworks.client.scene;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a scene's frozen geometry to an off-screen image, from the saved view.
 *
 * Blocks are meshed into a solid and a translucent buffer, then block entities
 * and restored entities are drawn in their own passes between the two layers.
 */
public final class SceneRenderer {
    /**
     * Clip planes for the scene's perspective projection; geometry more than 256 blocks from the
     * camera is clipped whatever the scene radius.
     */
    private static final float NEAR = 0.05F;
    private static final float FAR = 256.0F;
    /** Degrees of sky above the horizon in the backdrop band. */
    private static final float SKY_RISE = 30.0F;
    /** Fog opens past this fraction of the scene radius. */
    private static final float EDGE_FOG_START = 0.6F;

    /** Fog range used when the camera is under water. */
    private static final float WATER_FOG_START = -8.0F;
    /**
     * A start below zero means fog already has some strength at the camera itself.
     */
    private static final float WATER_FOG_END = 96.0F;

    /**
     * One fixed texture id, registered for a single draw in lightmap() and released in draw's
     * finally.
     */
    private static final ResourceLocation LIGHTMAP = ResourceLocation.fromNamespaceAndPath(
            "mindworks", "scene/lightmap");

    /**
     * Remembered imperfections, applied only when a scene is drawn as
     * remembered.
     */
    private static final List<SceneDistortion> DISTORTIONS = new ArrayList<>();

    /** Set while a scene is being drawn. */
    private static boolean drawing;

    /**
     * Static use only.
     */
    private SceneRenderer() {
    }

    /**
     * Renders the stored scene at {@code file}, or null when there is no world
     * to draw against.
     */
    @Nullable
    public static NativeImage render(Path file, int width, int height, boolean remembered) throws IOException {
        // Checked before reading anything, because entity restoring and View's shade and light
        // engine all use the live client level.
        if (Minecraft.getInstance().level == null) {
            return null;
        }

        // Read failures surface as IOException to the caller.
        return render(Scene.read(file), width, height, remembered);
    }

    /**
     * Whether the stored scene at {@code file} shows a pet of {@code owner}.
     * False also for a scene that cannot be read.
     */
    public static boolean showsPetOf(Path file, UUID owner) {
        try {
            // Only the stored entity tags are inspected and nothing is restored or drawn, so no
            // level is needed; any read or parse failure, including a RuntimeException, gives
            // false.
            return Scene.read(file).entities.stream().anyMatch(kept -> SceneEntities.isPetOf(kept, owner));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** As {@link #showsPetOf(Path, UUID)}, for a scene held in memory. */
    public static boolean showsPetOf(byte[] scene, UUID owner) {
        try {
            return Scene.read(scene).entities.stream().anyMatch(kept -> SceneEntities.isPetOf(kept, owner));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Adds a distortion applied to remembered scenes. */
    public static void registerDistortion(SceneDistortion distortion) {
        // Distortions run in registration order on every remembered draw; registering the same one
        // twice applies it twice.
        DISTORTIONS.add(distortion);
    }

    /**
     * Renders a scene held in memory, or null when there is no world to draw
     * against.
     *
     * @param remembered Whether this is a memento - the one place imperfections
     *                   are added
     */
    @Nullable
    public static NativeImage render(byte[] scene, int width, int height, boolean remembered) throws IOException {
        if (Minecraft.getInstance().level == null) {
            return null;
        }

        return render(Scene.read(scene), width, height, remembered);
    }

    /** Renders an already-read scene, flagging the draw while it runs. */
    static NativeImage render(Scene scene, int width, int height, boolean remembered) {
        // Cleared in finally, so isDrawing() reads false again even when draw throws.
        drawing = true;

        try {
            return draw(scene, width, height, remembered);
        } finally {
            drawing = false;
        }
    }

    private static NativeImage draw(Scene scene, int width, int height, boolean remembered) {
        Minecraft client = Minecraft.getInstance();
        // Pets are kept apart so distortions never touch them.
        List<Entity> pets = new ArrayList<>();
        List<Entity> creatures = new ArrayList<>();

        for (CompoundTag kept : scene.entities) {
            // Tags that cannot be restored give null and are dropped from the picture.
            Entity entity = SceneEntities.restore(kept, client.level);

            if (entity != null) {
                (SceneEntities.isPet(entity) ? pets : creatures).add(entity);
            }
        }

        // The edit sees the scene and the non-pet list only, so distortions can change blocks and
        // creatures but cannot reach pets.
        SceneEdit edit = new SceneEdit(scene, creatures, client.level);
        // Unseeded, so one remembered scene can come out differently on each draw.
        RandomSource random = RandomSource.create();

        if (remembered) {
            for (SceneDistortion distortion : DISTORTIONS) {
                distortion.distort(edit, random);
            }
        }

        // Pets join after distortions have run; they are drawn, never edited, and come last in the
        // entity pass.
        creatures.addAll(pets);

        // The aspect ratio here matches the one given to the projection, so View's visibility cone
        // fits the image.
        View view = new View(scene, (double) width / height);
        List<BlockEntity> blockEntities = new ArrayList<>();
        VertexBuffer opaque;
        VertexBuffer translucent;

        // Starting capacities of 1 MiB and 256 KiB; both builders are closed at the end of the
        // block, so each mesh must be built, sorted and uploaded inside it while its memory is
        // alive.
        try (ByteBufferBuilder solidMemory = new ByteBufferBuilder(1048576);
             ByteBufferBuilder clearMemory = new ByteBufferBuilder(262144)) {
            BufferBuilder solid = new BufferBuilder(solidMemory, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            BufferBuilder clear = new BufferBuilder(clearMemory, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            mesh(client, scene, view, solid, clear, blockEntities);

            // The solid layer is not sorted; build() gives null when no vertex was added, and
            // upload passes that on.
            opaque = upload(solid.build(), null, null);
            // The camera is expressed relative to the scene origin, the space the mesh vertices
            // are in; for a camera x of 105.5 and origin x of 100, cx is 5.5.
            float cx = (float) (scene.camera.x - scene.origin.getX());
            float cy = (float) (scene.camera.y - scene.origin.getY());
            float cz = (float) (scene.camera.z - scene.origin.getZ());
            // Translucent quads are sorted far-to-near from the camera so blending layers them
            // correctly; sorting needs the builder memory that still holds the mesh.
            translucent = upload(clear.build(), clearMemory, VertexSorting.byDistance(cx, cy, cz));
        }

        // A depth buffer is requested because every pass after the sky relies on depth testing.
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        int fog = scene.fogColor;
        // Unpacks 0xRRGGBB into 0..1 channels, ignoring any higher bits; 0x80C0FF gives about
        // 0.502, 0.753 and 1.0.
        float fogR = ((fog >> 16) & 0xFF) / 255.0F;
        float fogG = ((fog >> 8) & 0xFF) / 255.0F;
        float fogB = (fog & 0xFF) / 255.0F;
        // Clearing to the fog colour makes empty space, and everything below the sky band, read as
        // fog.
        target.setClearColor(fogR, fogG, fogB, 1.0F);
        target.clear(Minecraft.ON_OSX);
        // All passes below write into the off-screen target; the main target is rebound in
        // finally.
        target.bindWrite(true);

        // Being underwater switches the fog range and skips the sky band, sun and moon, and rain.
        boolean underwater = scene.state(BlockPos.containing(scene.camera)).getFluidState().is(FluidTags.WATER);

        if (!underwater) {
            drawSky(scene, fogR, fogG, fogB);
        }

        // Copied, so the saved live fog colour cannot be changed by the setter below before
        // finally restores it.
        float[] fogBefore = RenderSystem.getShaderFogColor().clone();
        float fogStartBefore = RenderSystem.getShaderFogStart();
        float fogEndBefore = RenderSystem.getShaderFogEnd();
        FogShape shapeBefore = RenderSystem.getShaderFogShape();

        // Fog end never reaches past the stored radius.
        RenderSystem.setShaderFogColor(fogR, fogG, fogB);
        // For a scene radius of 48 out of water, fog starts at 28.8 and ends at the smaller of the
        // stored fog end and 48.
        RenderSystem.setShaderFogStart(underwater
                ? WATER_FOG_START : scene.radius() * EDGE_FOG_START);
        RenderSystem.setShaderFogEnd(underwater
                ? WATER_FOG_END : Math.min(scene.fogEnd, scene.radius()));
        RenderSystem.setShaderFogShape(FogShape.SPHERE);

        // JOML takes the vertical field of view in radians, so the stored degrees are converted.
        Matrix4f projection = new Matrix4f().perspective(scene.fov * Mth.DEG_TO_RAD,
                (float) width / height, NEAR, FAR);
        // Paired with restoreProjectionMatrix in finally, leaving the game's projection untouched.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        // Declared outside the try so finally knows whether the texture id was registered and
        // needs releasing.
        DynamicTexture lightmap = null;

        try {
            // Camera orientation from the saved yaw and pitch.
            Quaternionf rotation = new Quaternionf().rotationYXZ(
                    Mth.PI - scene.yaw * Mth.DEG_TO_RAD, -scene.pitch * Mth.DEG_TO_RAD, 0.0F);
            // The conjugate inverts the camera rotation, turning world directions into view space.
            Matrix4f look = new Matrix4f().rotation(rotation.conjugate(new Quaternionf()));
            // Used as the chunk offset, which moves origin-relative vertices to camera-relative
            // ones; origin x 100 and camera x 105.5 give -5.5, so a vertex at local x 5.5 lands on
            // the camera.
            Vector3f offset = new Vector3f(
                    (float) (scene.origin.getX() - scene.camera.x),
                    (float) (scene.origin.getY() - scene.camera.y),
                    (float) (scene.origin.getZ() - scene.camera.z));

            if (!underwater) {
                // Drawn after the sky band and before any blocks, so terrain covers the sun and
                // moon.
                SceneSky.drawCelestial(scene, look);
            }

            // Must come before the block passes so shader texture unit 2 already holds the scene's
            // lightmap when there is one.
            lightmap = lightmap(client, scene);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
            // The solid buffer also holds cutout blocks, since only translucent layers go to the
            // other buffer; the cutout shader discards their transparent texels.
            draw(opaque, look, offset, projection, GameRenderer.getRendertypeCutoutShader());

            // Both passes sit between the opaque and translucent layers, so water and glass blend
            // over them while the depth test hides what lies behind.
            drawBlockEntities(client, scene, view, blockEntities, look);
            drawCreatures(client, scene, view, creatures, look, rotation);

            // Re-enabled in case the entity passes left depth testing off.
            RenderSystem.enableDepthTest();

            // The light layer and unit 2 are set again because the entity passes may have rebound
            // the game's own lightmap.
            client.gameRenderer.lightTexture().turnOnLightLayer();

            if (lightmap != null) {
                RenderSystem.setShaderTexture(2, LIGHTMAP);
            }

            // The block atlas is rebound on unit 0 for the same reason before the translucent
            // layer.
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            draw(translucent, look, offset, projection, GameRenderer.getRendertypeTranslucentShader());
            if (!underwater) {
                // Rain comes after translucent blocks and still uses blending, so it falls in
                // front of them.
                SceneSky.drawRain(scene, look);
            }
            RenderSystem.disableBlend();

            // Read back while the off-screen target is still bound; the caller owns the returned
            // image.
            return Screenshot.takeScreenshot(target);
        } finally {
            // Runs whether drawing finished or threw, so the live frame keeps its lightmap,
            // projection, fog and target.
            client.gameRenderer.lightTexture().turnOffLightLayer();

            if (lightmap != null) {
                client.getTextureManager().release(LIGHTMAP);
            }

            RenderSystem.restoreProjectionMatrix();
            RenderSystem.setShaderFogColor(fogBefore[0], fogBefore[1], fogBefore[2], fogBefore[3]);
            RenderSystem.setShaderFogStart(fogStartBefore);
            RenderSystem.setShaderFogEnd(fogEndBefore);
            RenderSystem.setShaderFogShape(shapeBefore);
            // Frees the off-screen buffers, then points rendering back at the game's main target.
            target.destroyBuffers();
            client.getMainRenderTarget().bindWrite(true);

            // Either layer is null when it had no geometry.
            if (opaque != null) {
                opaque.close();
            }

            if (translucent != null) {
                translucent.close();
            }
        }
    }

    /**
     * Draws the backdrop band - colour fading from the horizon fog up to the
     * sky colour - as a full-screen quad behind everything, positioned from the
     * saved pitch and field of view. Nothing is drawn for a negative sky colour.
     */
    private static void drawSky(Scene scene, float fogR, float fogG, float fogB) {
        // A negative sky colour leaves the fog clear colour as the whole backdrop.
        if (scene.skyColor < 0) {
            return;
        }

        // Half the vertical field of view; a fov of 70 gives tan 35° ≈ 0.700.
        float tanHalf = (float) Math.tan(Math.toRadians(scene.fov) / 2.0);
        // A ray at the camera's own pitch hits the screen centre, so the horizon sits
        // tan(pitch)/tanHalf from it; at pitch 0 it is 0 and the band top is tan 30° / 0.700 ≈
        // 0.825.
        float horizon = screenY(scene.pitch, tanHalf);
        float top = screenY(scene.pitch + SKY_RISE, tanHalf);
        float skyR = ((scene.skyColor >> 16) & 0xFF) / 255.0F;
        float skyG = ((scene.skyColor >> 8) & 0xFF) / 255.0F;
        float skyB = (scene.skyColor & 0xFF) / 255.0F;

        RenderSystem.backupProjectionMatrix();
        // With an identity projection and model-view, vertex coordinates are used as NDC directly.
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        // With no depth test the band writes no depth, so it never hides anything drawn after it.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // Clamped to the screen; when the horizon is above the top edge both clamp to 1 and no
        // band shows.
        float low = Mth.clamp(horizon, -1.0F, 1.0F);
        float high = Mth.clamp(top, -1.0F, 1.0F);

        // The first quad fades from fog at the horizon to sky at the band top; the second fills
        // solid sky from there to the screen top.
        buffer.addVertex(-1.0F, low, 0.0F).setColor(fogR, fogG, fogB, 1.0F);
        buffer.addVertex(1.0F, low, 0.0F).setColor(fogR, fogG, fogB, 1.0F);
        buffer.addVertex(1.0F, high, 0.0F).setColor(skyR, skyG, skyB, 1.0F);
        buffer.addVertex(-1.0F, high, 0.0F).setColor(skyR, skyG, skyB, 1.0F);
        buffer.addVertex(-1.0F, high, 0.0F).setColor(skyR, skyG, skyB, 1.0F);
        buffer.addVertex(1.0F, high, 0.0F).setColor(skyR, skyG, skyB, 1.0F);
        buffer.addVertex(1.0F, 1.0F, 0.0F).setColor(skyR, skyG, skyB, 1.0F);
        buffer.addVertex(-1.0F, 1.0F, 0.0F).setColor(skyR, skyG, skyB, 1.0F);
        // Eight vertices are always added, so buildOrThrow has a mesh.
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
        // Depth testing is back on for the block passes that follow.
        RenderSystem.enableDepthTest();
    }

    /** The screen height, in NDC, of a ray at the given pitch. */
    private static float screenY(float pitch, float tanHalf) {
        // Clamping to ±89° keeps the tangent finite; pitch 90 would give an unbounded screen
        // height.
        double angle = Mth.clamp(pitch, -89.0F, 89.0F);
        return (float) (Math.tan(Math.toRadians(angle)) / tanHalf);
    }

    /**
     * Meshes every stored cell into the two builders - solid geometry and the
     * translucent rest - and collects the block entities found along the way
     * for the block entity pass.
     */
    private static void mesh(Minecraft client, Scene scene, View view, BufferBuilder solid, BufferBuilder clear,
                             List<BlockEntity> blockEntities) {
        BlockRenderDispatcher renderer = client.getBlockRenderer();
        PoseStack matrices = new PoseStack();
        RandomSource random = RandomSource.create();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int y = 0; y < scene.sizeY; y++) {
            for (int z = 0; z < scene.sizeZ; z++) {
                for (int x = 0; x < scene.sizeX; x++) {
                    // Cells hold palette indices, not states.
                    BlockState state = scene.palette[scene.cells[scene.index(x, y, z)]];

                    if (state.isAir()) {
                        continue;
                    }

                    // pos is the absolute world position, used for model seeds and View lookups,
                    // while vertices are placed origin-relative.
                    pos.set(scene.origin.getX() + x, scene.origin.getY() + y, scene.origin.getZ() + z);

                    FluidState fluid = state.getFluidState();

                    // A block can give both a liquid and a model, so the two checks are not
                    // exclusive.
                    if (!fluid.isEmpty()) {
                        // Liquids come out relative to their 16-block section;
                        // shift them to be relative to the scene origin.
                        BufferBuilder buffer = ItemBlockRenderTypes.getRenderLayer(fluid) == RenderType.translucent() ? clear : solid;
                        // For pos x 37 and origin x 30 the section base is 32 and the shift is 2;
                        // renderLiquid writes local x 5, and 5 + 2 = 7 = 37 - 30. The mask rounds
                        // negative coordinates down as well: -5 gives -16.
                        renderer.renderLiquid(pos, view, new Shifted(buffer,
                                (pos.getX() & ~15) - scene.origin.getX(),
                                (pos.getY() & ~15) - scene.origin.getY(),
                                (pos.getZ() & ~15) - scene.origin.getZ()), state, fluid);
                    }

                    // Only model-shaped blocks are meshed here; blocks of any other render shape
                    // produce no model geometry.
                    if (state.getRenderShape() == RenderShape.MODEL) {
                        BufferBuilder buffer = ItemBlockRenderTypes.getChunkRenderType(state) == RenderType.translucent() ? clear : solid;
                        matrices.pushPose();
                        matrices.translate(x, y, z);
                        // Seeding from the position picks the same model variant the block shows
                        // in the world.
                        random.setSeed(state.getSeed(pos));
                        // Face culling asks View for neighbours, so faces against cells outside
                        // the scene or view, which read as stone, are left out.
                        renderer.renderBatched(state, pos.immutable(), view, matrices, buffer, true, random);
                        matrices.popPose();
                    }

                    if (state.getBlock() instanceof EntityBlock provider) {
                        // The block entity is created from the block state alone, with no saved
                        // contents.
                        BlockEntity be = provider.newBlockEntity(pos.immutable(), state);

                        // Only block entities that have a renderer are kept for the block entity
                        // pass.
                        if (be != null && client.getBlockEntityRenderDispatcher().getRenderer(be) != null) {
                            // Fresh block entities have no level of their own.
                            be.setLevel(client.level);
                            blockEntities.add(be);
                        }
                    }
                }
            }
        }
    }

    /** Uploads a built mesh to a fresh static vertex buffer, sorted if asked. */
    @Nullable
    private static VertexBuffer upload(@Nullable MeshData built, @Nullable ByteBufferBuilder memory,
                                       @Nullable VertexSorting sorter) {
        // A null mesh means the builder got no vertices, and the layer is skipped.
        if (built == null) {
            return null;
        }

        if (sorter != null) {
            // Sorting has to happen before upload, since the vertex buffer takes the quads in
            // their current order.
            built.sortQuads(memory, sorter);
        }

        // Uploaded once and drawn once; draw's finally closes it.
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(built);
        VertexBuffer.unbind();
        return buffer;
    }

    /** Draws one uploaded layer with the given shader, setting its chunk offset. */
    private static void draw(@Nullable VertexBuffer buffer, Matrix4f model, Vector3f offset,
                             Matrix4f projection, @Nullable ShaderInstance shader) {
        if (buffer == null || shader == null) {
            return;
        }

        // A shader may lack this uniform, so it is set only when present, before drawWithShader
        // applies uniforms.
        if (shader.CHUNK_OFFSET != null) {
            shader.CHUNK_OFFSET.set(offset);
        }

        buffer.bind();
        buffer.drawWithShader(model, projection, shader);
        VertexBuffer.unbind();
    }

    /** Draws the collected block entities relative to the camera. */
    private static void drawBlockEntities(Minecraft client, Scene scene, View view, List<BlockEntity> blockEntities,
                                     Matrix4f look) {
        if (blockEntities.isEmpty()) {
            return;
        }

        // The game's shared buffer source, so anything queued elsewhere must be flushed before
        // these draws.
        MultiBufferSource.BufferSource consumers = client.renderBuffers().bufferSource();

        // Flush anything still pending before drawing.
        consumers.endBatch();
        // The model-view is set to identity because the look rotation is carried by the PoseStack
        // instead.
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();

        PoseStack matrices = new PoseStack();
        matrices.mulPose(look);

        try {
            for (BlockEntity be : blockEntities) {
                BlockEntityRenderer<BlockEntity> renderer = client.getBlockEntityRenderDispatcher().getRenderer(be);

                if (renderer == null) {
                    continue;
                }

                BlockPos pos = be.getBlockPos();
                matrices.pushPose();
                // Block entity positions are absolute, so subtracting the camera puts them in the
                // same camera-relative space as the terrain.
                matrices.translate(pos.getX() - scene.camera.x, pos.getY() - scene.camera.y, pos.getZ() - scene.camera.z);
                // Partial tick 0; packed light comes from View, so the scene's stored light is
                // used, not the live world's.
                renderer.render(be, 0.0F, matrices, consumers, LevelRenderer.getLightColor(view, pos), OverlayTexture.NO_OVERLAY);
                matrices.popPose();
            }

            // Flushed before the model-view is restored, so the queued geometry draws with the
            // identity matrix it was built for.
            consumers.endBatch();
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Draws the restored entities relative to the camera, with the dispatcher's
     * camera orientation set to the scene's.
     */
    private static void drawCreatures(Minecraft client, Scene scene, View view, List<Entity> creatures,
                                      Matrix4f look, Quaternionf rotation) {
        if (creatures.isEmpty()) {
            return;
        }

        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        // Restored afterwards so the live view is unaffected.
        Quaternionf rotationBefore = new Quaternionf(dispatcher.cameraOrientation());
        // Billboarded parts such as name tags face the scene camera while the override holds.
        dispatcher.overrideCameraOrientation(rotation);

        MultiBufferSource.BufferSource consumers = client.renderBuffers().bufferSource();

        consumers.endBatch();
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();

        PoseStack matrices = new PoseStack();
        matrices.mulPose(look);

        try {
            for (Entity entity : creatures) {
                // Positions are camera-relative like the block entities; partial tick 1 uses the
                // restored positions as they are.
                dispatcher.render(entity, entity.getX() - scene.camera.x, entity.getY() - scene.camera.y, entity.getZ() - scene.camera.z,
                        entity.getYRot(), 1.0F, matrices, consumers,
                        LevelRenderer.getLightColor(view, SceneEntities.lightPos(entity)));
            }

            consumers.endBatch();
        } finally {
            dispatcher.overrideCameraOrientation(rotationBefore);
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Uploads the scene's stored 16x16 lightmap and binds it as the shader
     * lightmap; null when the scene has none, leaving the game's own lightmap.
     */
    @Nullable
    private static DynamicTexture lightmap(Minecraft client, Scene scene) {
        // Runs before the size check, so a scene with no usable lightmap still draws with the
        // game's lightmap turned on.
        client.gameRenderer.lightTexture().turnOnLightLayer();

        // Exactly 256 entries are required; any other length, including empty, gives null.
        if (scene.lightmap.length != 16 * 16) {
            return null;
        }

        DynamicTexture texture = new DynamicTexture(16, 16, false);

        for (int v = 0; v < 16; v++) {
            for (int u = 0; u < 16; u++) {
                // Entries are row-major, so u 3, v 2 reads entry 2 * 16 + 3 = 35.
                texture.getPixels().setPixelRGBA(u, v, scene.lightmap[v * 16 + u]);
            }
        }

        texture.upload();
        // Registered under the fixed id and released again in draw's finally.
        client.getTextureManager().register(LIGHTMAP, texture);
        RenderSystem.setShaderTexture(2, LIGHTMAP);

        // Linear min and mag filtering on the 2D lightmap texture.
        client.getTextureManager().bindForSetup(LIGHTMAP);
        RenderSystem.texParameter(3553, 10241, 9729);
        RenderSystem.texParameter(3553, 10240, 9729);
        return texture;
    }

    /** Whether a scene is being drawn right now. */
    public static boolean isDrawing() {
        // Lets other code see whether rendering currently comes from a scene.
        return drawing;
    }

    /** Wraps a builder, shifting every vertex by a fixed amount. */
    private record Shifted(VertexConsumer inner, float dx, float dy, float dz) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Only positions are shifted; every other attribute passes through unchanged.
            // Returning this keeps chained calls on the wrapper, so later vertices are shifted
            // too.
            inner.addVertex(x + dx, y + dy, z + dz);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            inner.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            inner.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }
    }

    /**
     * The stored scene behind BlockAndTintGetter. Cells outside the scene or
     * outside the saved view read as stone.
     */
    private record View(Scene scene, Vec3 look, double half) implements BlockAndTintGetter {
        /**
         * Unseen cells read as solid stone, so faces against them are culled like faces against a
         * wall.
         */
        private static final BlockState UNSEEN = Blocks.STONE.defaultBlockState();

        View(Scene scene, double aspect) {
            // The look direction comes from the saved pitch and yaw, and the half-angle from the
            // field of view and aspect, matching the image being drawn.
            this(scene, Vec3.directionFromRotation(scene.pitch, scene.yaw), SceneCapture.halfAngle(scene.fov, aspect));
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // A negative index means the position lies outside the stored box; the view test drops
            // cells outside the camera cone or radius.
            if (scene.indexOf(pos) < 0 || !SceneCapture.inView(scene.camera, look, half, scene.radius(), pos)) {
                return UNSEEN;
            }

            return scene.state(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // Derived from the block state, so unseen cells have stone's empty fluid.
            return getBlockState(pos).getFluidState();
        }

        @Override
        @Nullable
        public BlockEntity getBlockEntity(BlockPos pos) {
            // No block entities are exposed, so block models get none to query.
            return null;
        }

        @Override
        public int getBrightness(LightLayer type, BlockPos pos) {
            return scene.light(type, pos);
        }

        @Override
        public int getRawBrightness(BlockPos pos, int ambientDarkness) {
            // Sky light is dimmed by ambientDarkness but block light is not; sky 15, darkness 11
            // and block 7 give max(4, 7) = 7.
            return Math.max(scene.light(LightLayer.SKY, pos) - ambientDarkness, scene.light(LightLayer.BLOCK, pos));
        }

        @Override
        public boolean canSeeSky(BlockPos pos) {
            // Full sky light counts as open sky.
            return scene.light(LightLayer.SKY, pos) >= 15;
        }

        @Override
        public float getShade(Direction direction, boolean shaded) {
            // Shade and the light engine come from the live level, which the public render entry
            // points check is present.
            return Minecraft.getInstance().level.getShade(direction, shaded);
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return Minecraft.getInstance().level.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            // Any other resolver is tinted as grass.
            if (resolver == BiomeColors.FOLIAGE_COLOR_RESOLVER) {
                // Tints are stored per column, so every height in a column shares one colour.
                return scene.column(scene.foliage, pos);
            }

            if (resolver == BiomeColors.WATER_COLOR_RESOLVER) {
                return scene.column(scene.water, pos);
            }

            return scene.column(scene.grass, pos);
        }

        @Override
        public int getHeight() {
            // Height and minimum build height come from the stored scene, not from the live level.
            return scene.height;
        }

        @Override
        public int getMinBuildHeight() {
            return scene.bottomY;
        }
    }
}
