// Stand-in for Minecraft's Minecraft: only what Mindworks calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /**
     * Fixed to false here, where Minecraft sets it from the operating system.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public MinecraftServer singleplayerServer;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, false);
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager() {
    };
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(blockRenderer);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ToastComponent toasts = new ToastComponent();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Music situationalMusic = new Music(Holder.direct(
            SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music.game"))));
    /**
     * Both deltas are fixed at one here, where Minecraft's timer measures the real time between
     * frames and ticks.
     */
    private final DeltaTracker timer = new DeltaTracker() {
        public float getGameTimeDeltaTicks() {
            return 1.0F;
        }

        public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) {
            return 1.0F;
        }
    };

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // One client tick: queued tasks and, while connected, the server's payloads, the screen, the level's time, music and
    // sound, inside Fabric's tick events.
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (getConnection() != null) {
            PayloadTransport.drainClient(this);
        }
        if (screen != null) {
            screen.tick();
        }
        if (level != null && !isPaused()) {
            level.tick();
        }
        musicManager.tick();
        soundManager.tick(isPaused());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // Leaves the world: the mods hear the disconnect, the integrated server stops, and the client keeps no level or
    // player.
    public void disconnect() {
        if (player != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        }
        if (singleplayerServer != null) {
            singleplayerServer.stopServer();
        }
        player = null;
        level = null;
        singleplayerServer = null;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public boolean isPaused() {
        // Any pause screen pauses here, where Minecraft pauses only in a singleplayer world that
        // is not opened to the network.
        return screen != null && screen.isPauseScreen();
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        // Always null here, where Minecraft returns the multiplayer server's entry while connected
        // to one.
        return null;
    }

    public Entity getCameraEntity() {
        // Always the player here, where Minecraft returns the entity the camera follows, which can
        // be another one when spectating.
        return player;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        // Any sprite name gives a new blank sprite here, with no lookup in the atlas.
        return sprite -> new TextureAtlasSprite();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public Music getSituationalMusic() {
        return situationalMusic;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }
}
