package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.MindShader;
import dev.qualeza.mindworks.dementia.net.TangleApartPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

/**
 * Client half of Coming Apart: applies the server's grey intensity (See
 * {@link TangleApartPayload}) and hands it to the shared client-only post pass. The
 * gate checks the level, so the effect only shows inside the Tangle.
 */
public final class TangleApart {

    /** The latest grey intensity received from the server — see {@link TangleApartPayload} */
    private static float grey;

    private TangleApart() {}

    public static void init() {
        // Keeps only the latest value; it is not cleared on leaving the Tangle.
        ClientPlayNetworking.registerGlobalReceiver(TangleApartPayload.ID, (payload, context) -> grey = payload.grey());
        // Outside the Tangle the pass gets 0, so a stale value never greys anything else.
        MindShader.registerGrey(() -> TangleShadows.inTangle(Minecraft.getInstance().level) ? grey : 0);
    }
}
