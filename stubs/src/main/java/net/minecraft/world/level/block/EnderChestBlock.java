// Stand-in for Minecraft's EnderChestBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnderChestBlock extends BaseEntityBlock {
    public EnderChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
