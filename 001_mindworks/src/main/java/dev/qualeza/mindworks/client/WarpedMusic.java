package dev.qualeza.mindworks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Un sonido que se deforma con la tension mental: conforme sube, baja el tono, lo hace oscilar y el volumen late.
 * Tambien lo pueden deformar fuentes externas registradas con {@link #registerBend}.
 *
 * <p>Tiene fade in al empezar, un fade out que se pide con {@link #fadeOut()} o al cumplir su tiempo de vida, y
 * reescribe el tono y el volumen en cada tick.
 */
public class WarpedMusic extends SimpleSoundInstance implements TickableSoundInstance {

    /**
     * Each tick closes 2% of the gap. Going from 0 toward a target of 1, amount reaches about 0.5
     * after 35 ticks.
     */
    private static final float EASE = 0.02F; // cuanto se acerca amount a su meta en cada tick
    private static final int FADE_OUT_TICKS = 160; // 8 segundos
    private final float baseVolume;
    private final int fadeInTicks;
    private final boolean warp; // si la tension deforma este sonido
    private final int lifetime; // ticks hasta empezar a apagarse solo, -1 sin limite
    private float amount;
    private int age;
    private int fadingOut = -1; // ticks de fade out transcurridos, -1 si no ha empezado
    private boolean done;

    public WarpedMusic(SoundEvent sound) {
        this(sound, SoundSource.MUSIC, 1.0F, 60);
    }

    public WarpedMusic(SoundEvent sound, SoundSource category, float baseVolume, int fadeInTicks) {
        this(sound, category, baseVolume, fadeInTicks, true, -1);
    }

    public WarpedMusic(SoundEvent sound, SoundSource category, float baseVolume, int fadeInTicks, boolean warp,
            int lifetime) {
        // Not looping. With no attenuation and a relative position, it plays at the listener
        // wherever the player is. It starts at 1% of baseVolume until the first tick sets the real
        // volume.
        super(sound.getLocation(), category, 0.01F * baseVolume, 1.0F, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true); // arranca casi en silencio para el fade in
        this.baseVolume = baseVolume;
        this.fadeInTicks = fadeInTicks;
        this.warp = warp;
        this.lifetime = lifetime;
    }

    // fuentes externas de deformacion, de 0 a 1; manda la mas fuerte
    private static final java.util.List<java.util.function.Supplier<Float>> BENDS = new java.util.ArrayList<>();

    public static void registerBend(java.util.function.Supplier<Float> bend) {
        BENDS.add(bend);
    }

    private static float bend() {
        float most = 0.0F;
        for (java.util.function.Supplier<Float> bend : BENDS) {
            // Values outside 0..1 are clamped. Bends are never removed from the list.
            most = Math.max(most, Mth.clamp(bend.get(), 0.0F, 1.0F));
        }
        return most;
    }

    /**
     * Tension actual, de 0 a 1: sale del distress o, en menor medida, de la severidad maxima. Es 0 con claridad o
     * sin jugador.
     */
    public static float strain() {
        if (Clarity.isClear() || Minecraft.getInstance().player == null) {
            return 0.0F;
        }
        // Distress below 0.35 and severity below 0.6 add nothing. Severity alone tops out at 0.6.
        return Math.max(smooth(0.35F, 1.0F, ClientMindState.distress()),
                0.6F * smooth(0.6F, 1.0F, ClientMindState.maxSeverity()));
    }

    /**
     * Empieza el fade out; si ya estaba en curso no lo reinicia.
     */
    public void fadeOut() {
        // Once the lifetime is reached, this is called every tick, so it must not restart the
        // fade.
        if (fadingOut < 0) {
            fadingOut = 0;
        }
    }

    /**
     * @return si el fade out ya termino
     */
    public boolean isStopped() {
        return done;
    }

    @Override
    public void tick() {
        age++;
        if (lifetime >= 0 && age >= lifetime) {
            fadeOut(); // se acabo su tiempo de vida
        }
        amount += ((Math.max(warp ? strain() : 0.0F, bend()) - amount) * EASE); // se acerca poco a poco a la deformacion mas fuerte
        float t = age;
        // The periods are about 126 and 48 ticks, and wow stays within -1..1.
        float wow = 0.6F * Mth.sin(t * 0.05F) + 0.4F * Mth.sin(t * 0.13F);
        float flutter = Mth.sin(t * 0.9F);
        // con mas deformacion baja el tono y oscila lento (wow) y rapido (flutter);
        // el detune de SoundMix no se aplica si SongPlayer recuerda este sonido
        pitch = ((1.0F - (0.12F * amount)) + (0.06F * amount * wow) + (0.01F * amount * flutter))
                * (SongPlayer.isRemembered(this) ? 1.0F : SoundMix.detune(!warp));
        // For example, with 60 fade-in ticks the volume is at half at age 30. A value of 0 or less
        // means full volume at once.
        float fade = fadeInTicks > 0 ? Math.min(1.0F, (float) age / fadeInTicks) : 1.0F;
        if (fadingOut >= 0) {
            // The fade drops linearly to 0 at tick 160, which is when done becomes true.
            fade *= 1.0F - (++fadingOut / (float) FADE_OUT_TICKS);
            done = fadingOut >= FADE_OUT_TICKS;
        }
        // Only an amount above 0.5 makes the volume pulse, dipping it by up to 30% over a cycle of
        // about 203 ticks.
        volume = baseVolume * Mth.clamp(fade, 0.0F, 1.0F)
                * (1.0F - 0.3F * smooth(0.5F, 1.0F, amount) * (0.5F + 0.5F * Mth.sin(t * 0.031F)));
    }

    private static float smooth(float from, float to, float value) {
        // Smoothstep, which requires from != to. For example, x = 0.5 gives 0.5.
        float x = Mth.clamp((value - from) / (to - from), 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }
}
