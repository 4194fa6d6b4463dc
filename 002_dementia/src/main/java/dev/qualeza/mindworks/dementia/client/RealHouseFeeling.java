package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.TestTriggers;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Once the player reaches the remembered house in the Tangle — within NEAR
 * blocks of its center — the mind catches up with a single line on the
 * action bar. It can come again after leaving the Tangle.
 *
 * Client-local, so it has its own test trigger.
 */
public final class RealHouseFeeling {
	private RealHouseFeeling() {}

	private static final double NEAR = 10;
	private static boolean done;

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(RealHouseFeeling::tick);
		TestTriggers.register("tangle_real_house", RealHouseFeeling::say);
	}

	private static void tick(Minecraft client) {
		if (client.player == null || !TangleShadows.inTangle(client.level) || TangleHouses.slot() == null) {
			done = false;
			return;
		}
		if (done || client.isPaused())
			return;
		BlockPos home = TangleHouses.cellCenter(0, 0);
		double dx = client.player.getX() - (home.getX() + 0.5);
		double dz = client.player.getZ() - (home.getZ() + 0.5);
		if (dx * dx + dz * dz < NEAR * NEAR) {
			done = true;
			say(client);
		}
	}

	private static void say(Minecraft client) {
		client.player.displayClientMessage(Component.translatable("mindworks_dementia.tangle.real_house"), true);
	}
}
