/*
 * Sets up the client side of the mod at startup. Two receivers copy the illness severities and
 * mood sent by the server into ClientMindState, and a disconnect clears that state. Each feature
 * is then initialised or hooked onto the start or end of the client tick. Fabric calls listeners
 * on one event in the order they were registered, so the order of the END_CLIENT_TICK lines below
 * is the order the features update each tick. A feature that reads one ticked later sees that
 * value as it stood after the previous tick.
 */
package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.block.MindworksBlocks;
import dev.qualeza.mindworks.client.shadow.GhostBlockRenderer;
import dev.qualeza.mindworks.client.shadow.GhostBlocks;
import dev.qualeza.mindworks.client.shadow.ShadowDirector;
import dev.qualeza.mindworks.client.shadow.ShadowRenderer;
import dev.qualeza.mindworks.entity.MindworksEntities;
import dev.qualeza.mindworks.net.MindStatePayload;
import dev.qualeza.mindworks.net.MoodPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.LoggerFactory;

public class MindworksCoreClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ClientPlayNetworking.registerGlobalReceiver(MindStatePayload.ID, (payload, context) -> {
			float before = ClientMindState.severity(payload.illness());

			// Logs only when the incoming severity differs from the one already held, so repeated
			// identical updates stay quiet; the value is stored either way.
			if (before != payload.severity()) {
				LoggerFactory.getLogger("mindworks/state").debug("recv {} = {}", payload.illness(), payload.severity());
			}

			ClientMindState.set(payload.illness(), payload.severity());
		});

		ClientPlayNetworking.registerGlobalReceiver(MoodPayload.ID, (payload, context) ->
				ClientMindState.setMood(payload.distress(), payload.calm())
		);

		// Mind state is not kept across sessions.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientMindState.clear());

		ClientConsent.init();
		ClientComfort.init();
		ClientSongs.init();
		PhotoCamera.init();
		CameraMode.init();
		CameraTutorial.init();
		PhotoTextures.init();
		RememberSquares.init();
		// PhotoCamera's init and its per-tick update are registered separately, so its tick runs
		// after every init above it has finished.
		ClientTickEvents.END_CLIENT_TICK.register(client -> PhotoCamera.tick(client));
		ThunderFright.init();
		TestTriggers.init();
		TestTriggers.register("forget_songs", MindworksCoreClient::forgetSongs);
		TestTriggers.register("shadow_rush", ShadowDirector::testRush);
		DebugHud.init();
		StoreShots.init();

		EntityRendererRegistry.register(MindworksEntities.SHADOW, ShadowRenderer::new);

		GhostBlocks.init();
		BlockEntityRenderers.register(MindworksBlocks.GHOST_ENTITY, GhostBlockRenderer::new);

		// Hidden ghost blocks get no outline.
		WorldRenderEvents.BEFORE_BLOCK_OUTLINE.register((context, hit) ->
				!(hit instanceof BlockHitResult block && GhostBlocks.isHidden(block.getBlockPos())));

		// This is the only start-of-tick hook here, so swallowClicks runs before every end-of-tick
		// listener of the same tick.
		ClientTickEvents.START_CLIENT_TICK.register(client -> CameraOverride.swallowClicks(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> ShadowDirector.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> SwordIllusion.tick(client));
		// FriendRecognition reads FriendMimics' alpha and mimic hits, and it ticks first, so it
		// judges the gaze against mimics as they stood after the previous tick.
		ClientTickEvents.END_CLIENT_TICK.register(client -> FriendRecognition.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> FriendMimics.tick(client));
		ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> FriendMimics.onEntityAdded(entity));

		Distortions.registerItemName(SwordIllusion::name);
		// A tooltip's first line is the item's name.
		ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
			// Only the first line, the name, is replaced; an empty tooltip is left untouched.
			if (!lines.isEmpty()) lines.set(0, Distortions.itemName(stack, lines.get(0)));
		});

		// init registers MindShader's own end-of-tick update here, just ahead of Heartbeat. The
		// heart rate it sets is therefore the one heartPhase uses when Heartbeat looks for a beat
		// in the same tick.
		MindShader.init();
		// Heartbeat also reads Clarity and SongPlayer's dread, which are both ticked further down,
		// so those readings are one tick old.
		ClientTickEvents.END_CLIENT_TICK.register(client -> Heartbeat.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> Clarity.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> FigureSounds.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> Breath.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> CatchingBreath.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> Awareness.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> MusicHallucination.tick(client));
		MusicHallucination.init();
		ClientTickEvents.END_CLIENT_TICK.register(client -> Silence.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> SongPlayer.tick(client));
		ClientTickEvents.END_CLIENT_TICK.register(client -> SoundMix.tick(client));

		// Registered after the name listener, so the keepsake line is appended below a name that
		// may already be distorted; stacks without that custom-data key get no extra line.
		ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
			CustomData custom = stack.get(DataComponents.CUSTOM_DATA);

			if (custom != null && custom.contains("mindworks_keepsake_from")) {
				lines.add(Component.translatable("mindworks.tooltip.keepsake",
						custom.copyTag().getString("mindworks_keepsake_from")
				).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
			}
		});
	}

	private static void forgetSongs(Minecraft client) {
		ClientSongs.forgetAll(client, 2400);
	}
}
