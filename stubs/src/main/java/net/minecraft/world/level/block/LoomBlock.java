// Stand-in for Minecraft's LoomBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LoomBlock extends HorizontalDirectionalBlock {
    public LoomBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
