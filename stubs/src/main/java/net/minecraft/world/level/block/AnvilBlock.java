// Stand-in for Minecraft's AnvilBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AnvilBlock extends FallingBlock {
    public AnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
