// Stand-in for Minecraft's HopperBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class HopperBlock extends BaseEntityBlock {
    public HopperBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
