/*
 * Maps a block state to the sound of a body opening or toggling it, returning null for other
 * blocks; EchoMemory records a block use only when this is non-null.
 */
package dev.qualeza.mindworks.dementia.client.echo;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The sound a block makes when a body opens or closes it, or null if the block
 * is not one the Echo interacts with. Client-only.
 */
final class EchoSounds {
    private EchoSounds() {
    }

    static SoundEvent interaction(BlockState state) {
        // A block without an OPEN property counts as closed.
        boolean open = state.hasProperty(BlockStateProperties.OPEN)
                && state.getValue(BlockStateProperties.OPEN);
        if (state.getBlock() instanceof DoorBlock door) {
            // The sound matches the change away from the given state, so an open door yields its
            // close sound. Both sounds come from the door's own type.
            return open ? door.type().doorClose() : door.type().doorOpen();
        }
        if (state.getBlock() instanceof TrapDoorBlock) {
            // Iron trapdoors get their own sounds, and every other trapdoor uses the wooden ones.
            boolean iron = state.is(Blocks.IRON_TRAPDOOR);
            return open
                    ? (iron ? SoundEvents.IRON_TRAPDOOR_CLOSE : SoundEvents.WOODEN_TRAPDOOR_CLOSE)
                    : (iron ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_OPEN);
        }
        if (state.getBlock() instanceof FenceGateBlock) {
            return open ? SoundEvents.FENCE_GATE_CLOSE : SoundEvents.FENCE_GATE_OPEN;
        }
        // Containers always give their opening sound, whatever their state.
        if (state.getBlock() instanceof ChestBlock) {
            return SoundEvents.CHEST_OPEN;
        }
        if (state.getBlock() instanceof BarrelBlock) {
            return SoundEvents.BARREL_OPEN;
        }
        if (state.getBlock() instanceof EnderChestBlock) {
            return SoundEvents.ENDER_CHEST_OPEN;
        }
        if (state.getBlock() instanceof ShulkerBoxBlock) {
            return SoundEvents.SHULKER_BOX_OPEN;
        }
        // Any block not matched above yields null, which is why its use goes unrecorded.
        return null;
    }
}
