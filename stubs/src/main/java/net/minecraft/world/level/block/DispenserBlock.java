// Stand-in for Minecraft's DispenserBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DispenserBlock extends BaseEntityBlock {
    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
