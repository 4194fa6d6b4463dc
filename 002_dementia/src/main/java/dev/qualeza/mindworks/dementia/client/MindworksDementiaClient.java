/*
 * Sets up the dementia illness on the client by plugging its providers into shared hooks of the
 * base mod, registering end-of-tick handlers and entity renderers, and starting its many effect
 * modules once. Most registrations hand over lambdas or method references, so nothing they read,
 * such as the current level or severity, is looked up until the hook fires. Many hooks share one
 * condition, TangleShadows.inTangle on the current level. While the player is inside the tangle,
 * that check switches presence off, lifts severity, removes mimics, silences music and breaks the
 * camera.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.CameraMode;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.Disclaimer;
import dev.qualeza.mindworks.client.Distortions;
import dev.qualeza.mindworks.client.FriendMimics;
import dev.qualeza.mindworks.client.FriendRecognition;
import dev.qualeza.mindworks.client.MusicHallucination;
import dev.qualeza.mindworks.client.SongPlayer;
import dev.qualeza.mindworks.client.shadow.ShadowSkins;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.client.echo.EchoDirector;
import dev.qualeza.mindworks.dementia.client.echo.EchoMemory;
import dev.qualeza.mindworks.dementia.client.echo.EchoRenderer;
import dev.qualeza.mindworks.dementia.client.visual.ClarityWave;
import dev.qualeza.mindworks.dementia.client.visual.TangleVisuals;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Client setup of the dementia mod. */
public class MindworksDementiaClient implements ClientModInitializer {

    // Inside the tangle, severity is lifted to at least this.
    private static final float TANGLE_SEVERITY = 0.95f;

    // Severity at which shadow skins are fully faded.
    private static final float SHADOW_BLACK = 0.6f;

    /** True during the dusk part of the day (the in-game clock), in dimensions with sky light. */
    private static boolean isDusk() {
        Minecraft client = Minecraft.getInstance();
        // With no level loaded, or in a dimension without sky light, there is never a dusk.
        if (client.level == null || !client.level.dimensionType().hasSkyLight()) return false;
        // Day time keeps counting across days, so the remainder gives the hour of the current day;
        // 36500 becomes 12500, which falls in the dusk window.
        long time = client.level.getDayTime() % 24000L;
        // The window covers 6000 of the 24000 ticks, a quarter of the day, from 12000 up to but
        // not including 18000.
        return time >= 12000L && time < 18000L;
    }

    /**
     * Fabric calls this once as the client starts up.
     */
    @Override
    public void onInitializeClient() {
        // This mod's section of the disclaimer.
        Disclaimer.addSection("mindworks_dementia",
                Component.translatable("mindworks_dementia.disclaimer.title"),
                Component.translatable("mindworks_dementia.disclaimer.body"));

        // Things slip out of reach of memory.
        Distortions.registerItemName(ForgottenNames::apply);
        // People's names slip too; your own only inside the tangle.
        Distortions.registerPlayerName(MisrememberedNames::apply);
        // MisrememberedNames.own leaves the name untouched outside the tangle, while clarity
        // holds, or for names shorter than two characters.
        Distortions.registerOwnName(MisrememberedNames::own);
        Distortions.registerNumber(NumberFog::apply);
        Distortions.registerFood(ForgottenMeals::apply);
        Distortions.registerRecipeMemory(new ForgottenRecipes());
        Distortions.registerDial(DriftingDials::apply);
        Distortions.registerWriting(SlippingWords::apply);
        ItemMemory.init();
        MorningConfusion.init();
        ForgottenMeals.init();
        // PhantomFall, like the other tick handlers here, runs at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(PhantomFall::tick);
        // Echoes.
        EchoMemory.init();
        ClientTickEvents.END_CLIENT_TICK.register(EchoDirector::tick);
        EchoDirector.init();
        // Binds each entity type declared by MindworksDementia to the renderer that draws it on
        // this client.
        EntityRendererRegistry.register(MindworksDementia.ECHO, EchoRenderer::new);
        EntityRendererRegistry.register(MindworksDementia.TANGLE_ECHO, TangleEchoRenderer::new);
        EntityRendererRegistry.register(MindworksDementia.SLEEPING_BODY, SleepingBodyRenderer::new);
        EntityRendererRegistry.register(MindworksDementia.LOST_COPY, LostCopyRenderer::new);
        EntityRendererRegistry.register(MindworksDementia.TANGLE_FLAME, TangleFlameRenderer::new);
        EntityRendererRegistry.register(MindworksDementia.TANGLE_HUNTER, TangleHunterRenderer::new);

        WashedSkins.init();
        // Shadow skins fade in with severity.
        ShadowSkins.registerFade(() -> ClientMindState.severity(MindworksDementia.ILLNESS_ID) / SHADOW_BLACK);
        // No presence inside the tangle; outside it scales with severity, stronger at dusk.
        Distortions.registerPresence(() -> TangleShadows.inTangle(Minecraft.getInstance().level)
                ? 0.0
                : ClientMindState.severity(MindworksDementia.ILLNESS_ID)
                * (isDusk() ? 0.60 : 0.40));
        // Inside the tangle, severity is raised to TANGLE_SEVERITY.
        ClientMindState.registerBoost(MindworksDementia.ILLNESS_ID, base -> TangleShadows
                .inTangle(Minecraft.getInstance().level)
                ? Math.max(0.0, TANGLE_SEVERITY - base) : 0.0);
        // Worked numbers for the hooks just above: shadow fade is 0.5 at severity 0.3 and reaches
        // 1.0 at 0.6. Presence at severity 0.5 is 0.5 × 0.60 = 0.30 at dusk and 0.5 × 0.40 = 0.20
        // otherwise. Inside the tangle, a base of 0.3 gets a boost of 0.65 to reach 0.95, while a
        // base of 0.97 gets none.
        FriendMimics.registerWithoutMimics(
                () -> TangleShadows.inTangle(Minecraft.getInstance().level));
        // TangleHouses supplies a borrowed severity for the same illness ID; how it combines with
        // the player's own value is decided in ClientMindState.
        ClientMindState.registerBorrowed(MindworksDementia.ILLNESS_ID, TangleHouses::borrowedSeverity);
        // The tangle house's owner is always known, and everyone is while the remembered song is shared.
        FriendRecognition.registerKnown(genuine -> genuine.equals(TangleHouses.owner())
                || RememberedSong.together());
        // Several lambdas above already name TangleShadows, but they only call it when their hooks
        // fire, not at registration.
        TangleShadows.init();
        TangleApart.init();
        TangleFollowScreen.register();
        // Someone caught in the tangle cannot hear the music at all.
        MusicHallucination.registerSilenced(
                () -> TangleShadows.inTangle(Minecraft.getInstance().level));
        SongPlayer.registerSilenced(
                () -> TangleShadows.inTangle(Minecraft.getInstance().level));
        MisrememberedPhotos.init();
        CameraMode.registerBroken(
                () -> TangleShadows.inTangle(Minecraft.getInstance().level));
        TangleConfusion.init();
        DoubleSunset.init();
        TangleTime.init();
        TangleSky.init();
        MissingTime.init();
        StrangerInTheMirror.init();
        TangleBlink.init();
        TangleAmbience.init();
        RememberedSong.init();
        ClarityFire.init();
        ClarityPoint.init();
        TangleWay.init();
        ClarityWave.init();
        RealHouseFeeling.init();
        TanglePathDebug.init();
        TowerWatcher.init();
        StrangerInBed.init();
        // The ambience handler is added after its init, the same init-then-tick order used for
        // ghost trees, ghost animals and phantom weather below.
        ClientTickEvents.END_CLIENT_TICK.register(TangleAmbience::tick);
        TangleHouses.init();
        GhostTrees.init();
        ClientTickEvents.END_CLIENT_TICK.register(GhostTrees::tick);
        GhostAnimals.init();
        ClientTickEvents.END_CLIENT_TICK.register(GhostAnimals::tick);
        PhantomWeather.init();
        ClientTickEvents.END_CLIENT_TICK.register(PhantomWeather::tick);
        FollowingSteps.init();
        TickingClock.init();
        HomeMemory.init();
        NotMyHouse.init();
        WindowWatchers.init();
        ChestDisorder.init();
        RattlingChests.init();
        WrongSideSounds.init();
        TangleVisuals.init();
    }
}
