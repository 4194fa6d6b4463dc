// Stand-in for Minecraft's BeaconBlock: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BeaconBlock extends BaseEntityBlock {
    public BeaconBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
