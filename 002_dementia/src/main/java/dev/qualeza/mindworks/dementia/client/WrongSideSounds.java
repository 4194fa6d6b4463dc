package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.dementia.MindworksDementia;
import dev.qualeza.mindworks.dementia.client.mixin.AbstractSoundInstanceAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Sounds coming from the wrong side: occasionally a sound's horizontal position is moved relative
 * to the listener (the camera position stands in for the ear). Two variants:
 * <ul>
 *   <li>house sounds (doors, gates, chests, barrels, shulker boxes) placed behind you while you're
 *       near your bed, with a cooldown between occurrences and a forced-test trigger</li>
 *   <li>inside a tangle: any sound, mirrored through the listener on about a third of plays</li>
 * </ul>
 */
public final class WrongSideSounds {
    private WrongSideSounds() {}

    private static final float CHANCE = 0.3F;
    private static final float HOME_FROM = 0.5F;
    private static final double HOME_RANGE = 24.0;
    private static final double MIN_BEHIND = 3.0;

    private static final String[] HOUSE_SOUNDS = {"door", "fence_gate", "chest", "barrel", "shulker_box"};

    private static final int MIN_GAP = 3600;
    private static final int MAX_GAP = 9600;
    private static final RandomSource RANDOM = RandomSource.create();

    private static long notBefore;
    private static int forced;

    public static void init() {
        TestTriggers.register("sound_behind", client -> forced = 5);
    }

    public static void maybeMirror(SoundInstance sound) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || Clarity.isClear()) return;
        if (!(sound instanceof AbstractSoundInstance)) return;
        if (sound instanceof TickableSoundInstance) return; // tickable loops keep their tracked position
        // Relative or unattenuated sounds have no world position whose side could be heard.
        if (sound.isRelative() || sound.getAttenuation() == SoundInstance.Attenuation.NONE) return;

        Vec3 ear = client.gameRenderer.getMainCamera().getPosition();
        AbstractSoundInstanceAccessor access = (AbstractSoundInstanceAccessor) sound;
        if (TangleShadows.inTangle(client.level)) {
            // same distance, mirrored through the listener
            if (RANDOM.nextFloat() < CHANCE) {
                // Only X and Z are mirrored, and height is kept. With the ear at x 10, a sound at
                // 13 moves to 7.
                access.mindworks$setX(2 * ear.x - sound.getX());
                access.mindworks$setZ(2 * ear.z - sound.getZ());
            }
            return;
        }
        if (!isHouseSound(sound)) return;
        if (RattlingChests.isRattling()) return; // rattling chests take precedence
        if (!behindNow(client, sound)) return;

        Vec3 look = client.player.getLookAngle().multiply(1, 0, 1);
        // Looking almost straight up or down leaves no usable horizontal direction to put the
        // sound behind.
        if (look.lengthSqr() < 1.0E-4) return;
        // The sound is kept at least 3 blocks away, so a sound at the listener still ends up
        // clearly behind.
        double distance = Math.max(MIN_BEHIND, Math.hypot(sound.getX() - ear.x, sound.getZ() - ear.z));
        // placed opposite the view direction, then fuzzed so it doesn't always land the same spot
        Vec3 behind = ear.subtract(look.normalize().yRot((RANDOM.nextFloat() - 0.5F) * 2.0F).scale(distance));
        access.mindworks$setX(behind.x);
        access.mindworks$setZ(behind.z);
        DebugHud.event("sound behind: " + sound.getLocation().getPath());
    }

    private static boolean behindNow(Minecraft client, SoundInstance sound) {
        // A forced play skips the cooldown, severity, home range and chance checks, and leaves
        // notBefore untouched. The test trigger sets five, so the next five house sounds all move
        // behind.
        if (forced > 0) {
            forced--;
            return true;
        }
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        BlockPos bed = HomeMemory.bed();
        long now = client.level.getGameTime();
        if (now < notBefore || severity < HOME_FROM || bed == null
                || !bed.closerToCenterThan(client.player.position(), HOME_RANGE)) return false;
        // The chance rises from 5% at severity 0.5 to 20% at 1.0. At severity 0.75 it is 0.05 +
        // 0.15 * 0.5 = 12.5%.
        float chance = 0.05F + 0.15F * Mth.clamp((severity - HOME_FROM) / (1 - HOME_FROM), 0, 1);
        if (RANDOM.nextFloat() >= chance) return false;
        // The cooldown is set only when a sound actually moves. The gap is 3600 to 9599 ticks (3
        // to 8 minutes at 20 ticks a second), divided by the debug speed.
        notBefore = now + (MIN_GAP + RANDOM.nextInt(MAX_GAP - MIN_GAP)) / DebugHud.SPEED;
        return true;
    }

    private static boolean isHouseSound(SoundInstance sound) {
        String path = sound.getLocation().getPath();
        // The names match as substrings anywhere in a block sound path.
        if (!path.startsWith("block.")) return false;
        for (String name : HOUSE_SOUNDS) {
            if (path.contains(name)) return true;
        }
        return false;
    }
}
