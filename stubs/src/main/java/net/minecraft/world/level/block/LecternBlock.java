// Stand-in for Minecraft's LecternBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LecternBlock extends BaseEntityBlock {
    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
