// Stand-in for Minecraft's CartographyTableBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CartographyTableBlock extends CraftingTableBlock {
    public CartographyTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
