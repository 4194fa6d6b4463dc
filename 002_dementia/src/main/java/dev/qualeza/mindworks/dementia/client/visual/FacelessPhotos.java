/*
 * While the player is in the tangle, turns saved scenes into photos hung in house copies. A
 * scene-render hook gives each player in a scene a faceless skin. Every 20th unpaused tick, tick
 * develops up to six shuffled scenes from the world's photos folder into textures, then picks a
 * wall in each copy within 40 blocks. A world-render hook draws each photo as a quad placed by its
 * copy's frame, and leaving the tangle frees the textures and clears all state.
 */
package dev.qualeza.mindworks.dementia.client.visual;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.qualeza.mindworks.client.WorldFiles;
import dev.qualeza.mindworks.client.scene.SceneEdit;
import dev.qualeza.mindworks.client.scene.ScenePlayer;
import dev.qualeza.mindworks.client.scene.SceneRenderer;
import dev.qualeza.mindworks.dementia.client.TangleHouses;
import dev.qualeza.mindworks.dementia.client.WashedSkins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** Photos from the world's album, developed with every player in them faceless, and hung on the walls of nearby tangle house copies. */
final class FacelessPhotos {
	private static final double RANGE = 40.0;
	/**
	 * Caps the number of developed pictures; when more copies are near than there are pictures,
	 * several copies share one.
	 */
	private static final int MAX_PICTURES = 6;
	/** size of a developed photo in pixels */
	private static final int WIDTH = 128;
	private static final int HEIGHT = 96;
	/** width of a hung photo in blocks */
	private static final float SIZE = 1.4f;

	private record Hung(BlockPos wall, Direction face, ResourceLocation picture) {
	}

	/**
	 * Texture ids in the order they were developed; the list's size is also the index of the next
	 * scene to develop and the number used in the next id.
	 */
	private static final List<ResourceLocation> PICTURES = new ArrayList<>();
	/** the hung photos, by house copy key */
	private static final Map<Long, Hung> HUNG = new HashMap<>();
	/**
	 * Null until the album is looked up on a visit; a non-null value on leaving is what tells tick
	 * there are textures and hangings to clear.
	 */
	private static List<Path> scenes;
	/**
	 * Unpaused ticks left before the next step; because it starts at 0, the first step comes on
	 * the first tick inside.
	 */
	private static int wait;

	private FacelessPhotos() {
	}

	static void init() {
		SceneRenderer.registerDistortion(FacelessPhotos::infect);
		WorldRenderEvents.AFTER_TRANSLUCENT.register(FacelessPhotos::draw);
	}

	/** while in the tangle, every player in a rendered scene gets a faceless skin */
	private static void infect(SceneEdit scene, RandomSource random) {
		if (!TangleVisuals.active()) {
			return;
		}
		for (Entity creature : scene.creatures()) {
			if (creature instanceof ScenePlayer player) {
				player.setSkin(WashedSkins.faceless(player.getSkin().texture()));
			}
		}
	}

	static void tick(Minecraft client) {
		if (!TangleVisuals.active()) {
			if (scenes != null) {
				PICTURES.forEach(client.getTextureManager()::release);
				PICTURES.clear();
				HUNG.clear();
				scenes = null;
			}
			return;
		}
		// The decrement only runs when the game is not paused, so pausing freezes the countdown.
		if (client.isPaused() || --wait > 0) {
			return;
		}
		wait = 20;
		if (scenes == null) {
			scenes = findScenes(client);
		}
		// One scene is developed per step until min(6, scene count) pictures exist; hanging waits
		// until then.
		if (PICTURES.size() < Math.min(MAX_PICTURES, scenes.size())) {
			develop(client, scenes.get(PICTURES.size()));
			return;
		}
		if (PICTURES.isEmpty()) {
			return;
		}
		List<Long> near = TangleHouses.copiesNear(client.player.position(), RANGE);
		// Copies out of range lose their photo; coming back finds a wall again, but the picture
		// stays tied to the key's hash.
		HUNG.keySet().retainAll(near);
		for (long key : near) {
			if (!HUNG.containsKey(key)) {
				// floorMod keeps the index non-negative: a key hash of -7 with 6 pictures picks
				// index 5.
				Hung hung = hang(key, PICTURES.get(Math.floorMod(Long.hashCode(key), PICTURES.size())));
				// A copy with no usable wall gets no entry and is retried on each later step.
				if (hung != null) {
					HUNG.put(key, hung);
				}
			}
		}
	}

	/** the album's scenes, in shuffled order */
	private static List<Path> findScenes(Minecraft client) {
		Path folder = WorldFiles.of(client, "photos", "");
		if (folder == null || !Files.isDirectory(folder)) {
			return List.of();
		}
		try (Stream<Path> files = Files.list(folder)) {
			// The files are copied into an ArrayList because shuffle, and the remove in develop,
			// both need a modifiable list.
			List<Path> found = new ArrayList<>(files.filter(p -> p.toString().endsWith(".scene")).toList());
			Collections.shuffle(found);
			return found;
		} catch (IOException e) {
			return List.of();
		}
	}

	private static void develop(Minecraft client, Path scene) {
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mindworks_dementia", "tangle_photo/" + PICTURES.size());
		try {
			NativeImage image = SceneRenderer.render(scene, WIDTH, HEIGHT, true);
			if (image != null) {
				client.getTextureManager().register(id, new DynamicTexture(image));
				PICTURES.add(id);
				return;
			}
		} catch (IOException ignored) {
		}
		// A failed or null render drops the scene; PICTURES did not grow, so the next step tries
		// the scene that moved into this index.
		scenes.remove(scene);
	}

	/** a solid wall block with a block two below it, whose front and the block under the front are open, and facing into the house */
	private static Hung hang(long key, ResourceLocation picture) {
		Map<BlockPos, BlockState> blocks = TangleHouses.copyBlocks(key);
		AABB box = TangleHouses.copyBox(key);
		if (blocks == null || box == null) {
			return null;
		}
		for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
			BlockPos pos = entry.getKey();
			if (!entry.getValue().canOcclude() || !blocks.containsKey(pos.below(2))) {
				continue;
			}
			for (Direction face : Direction.Plane.HORIZONTAL) {
				BlockPos front = pos.relative(face);
				// The block two steps past the front must lie inside the copy's box, which is what
				// points the face inward. For example, a wall at x=5 facing east needs x=6 and the
				// block below it open, and the centre of x=8 inside the box.
				if (!blocks.containsKey(front) && !blocks.containsKey(front.below())
						&& box.contains(Vec3.atCenterOf(front.relative(face, 2)))) {
					return new Hung(pos, face, picture);
				}
			}
		}
		return null;
	}

	private static void draw(WorldRenderContext context) {
		if (HUNG.isEmpty() || !TangleVisuals.active()) {
			return;
		}
		Vec3 camera = context.camera().getPosition();
		Matrix4f matrix = context.positionMatrix();
		// the quads carry the whole transform, so the model-view stack is reset while drawing
		Matrix4fStack modelView = RenderSystem.getModelViewStack();
		modelView.pushMatrix();
		modelView.identity();
		RenderSystem.applyModelViewMatrix();
		RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
		RenderSystem.disableCull();
		RenderSystem.enableDepthTest();
		for (Map.Entry<Long, Hung> entry : HUNG.entrySet()) {
			Hung hung = entry.getValue();
			TangleHouses.Frame frame = TangleHouses.frame(entry.getKey());
			Matrix4f turned = frame.matrix(matrix, camera);
			Vec3 face = Vec3.atLowerCornerOf(hung.face().getNormal());
			// The side vector is horizontal and at right angles to the face: a north face (0,0,-1)
			// gives side (-0.7,0,0), so the photo is 1.4 wide and 1.05 high.
			Vec3 side = new Vec3(face.z, 0, -face.x).scale(SIZE * 0.5);
			Vec3 up = new Vec3(0, 0.375f * SIZE, 0);   // a 4:3 photograph
			// a touch proud of the wall's face
			Vec3 centre = Vec3.atCenterOf(hung.wall()).add(face.scale(0.51)).subtract(frame.pivot());
			RenderSystem.setShaderTexture(0, hung.picture());
			BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
			// v is 1 on the bottom corners and 0 on the top ones, since the texture's first row is
			// its top.
			vertex(b, turned, centre.subtract(side).subtract(up), 0, 1);
			vertex(b, turned, centre.add(side).subtract(up), 1, 1);
			vertex(b, turned, centre.add(side).add(up), 1, 0);
			vertex(b, turned, centre.subtract(side).add(up), 0, 0);
			BufferUploader.drawWithShader(b.buildOrThrow());
		}
		RenderSystem.enableCull();
		modelView.popMatrix();
		RenderSystem.applyModelViewMatrix();
	}

	private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v) {
		// The shader multiplies this warm grey into every texel, dimming and yellowing the photo.
		b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(200, 190, 180, 255);
	}
}
