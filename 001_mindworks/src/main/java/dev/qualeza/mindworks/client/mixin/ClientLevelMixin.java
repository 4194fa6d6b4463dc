/*
 * Hooks two points of the client level, both at HEAD so they run before the level's own handling.
 * Each block update goes first to BlockChanges.fire, with the level, and then to
 * FriendMimics.onBlockUpdate, with the old and new states. Each seeded sound is offered to
 * FriendMimics.onSound with its position, event, source, volume, pitch and seed. A true answer
 * cancels the sound, so the game never plays it.
 */
package dev.qualeza.mindworks.client.mixin;

import dev.qualeza.mindworks.client.BlockChanges;
import dev.qualeza.mindworks.client.FriendMimics;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Block changes and world sounds in the client's level, as they happen. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {
    @Inject(method = "sendBlockUpdated(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;I)V",
            at = @At("HEAD"))
    private void mindworks$blockChanged(BlockPos pos, BlockState before, BlockState after, int flags, CallbackInfo ci) {
        // The cast through Object lets the mixin class, which is not a ClientLevel at compile
        // time, pass on the instance it is applied to. BlockChanges sees each change before
        // FriendMimics does.
        BlockChanges.fire((ClientLevel) (Object) this, pos, before, after);
        FriendMimics.onBlockUpdate(pos, before, after);
    }

    /** A sound the mimics say was already heard is not played again. */
    @Inject(method = "playSeededSound(Lnet/minecraft/world/entity/player/Player;DDDLnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V",
            at = @At("HEAD"), cancellable = true)
    private void mindworks$sound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                                 float volume, float pitch, long seed, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole of playSeededSound, so none of its work runs for that
        // sound.
        if (FriendMimics.onSound(x, y, z, sound, source, volume, pitch, seed)) ci.cancel();
    }
}
