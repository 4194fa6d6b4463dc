// Stand-in for Minecraft's CrafterBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CrafterBlock extends BaseEntityBlock {
    public CrafterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
