// Stand-in for Minecraft's EnchantingTableBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnchantingTableBlock extends BaseEntityBlock {
    public EnchantingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
