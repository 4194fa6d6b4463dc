package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.net.StressPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LightningBolt;

/**
 * Susto por rayos: cuando carga un rayo cercano y ya hay algun malestar, el cliente avisa al servidor con un pico de
 * estres.
 */
public final class ThunderFright {
    /**
     * Squared so it can be compared with distanceToSqr without a square root. The range is 160
     * blocks.
     */
    private static final double RANGE_SQ = 160.0 * 160.0;

    private ThunderFright() {
    }

    static void init() {
        // Runs once per bolt entity as it loads on the client.
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            Minecraft client = Minecraft.getInstance();
            if (entity instanceof LightningBolt && client.player != null
                    && ClientMindState.maxSeverity() > 0.0F
                    && entity.distanceToSqr(client.player) <= RANGE_SQ) {
                ClientPlayNetworking.send(new StressPayload(7));
            }
        });
    }
}
