// Stand-in for Minecraft's BlockState: only what Mindworks calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.getStateDefinition().state(changed);
    }

    public boolean isAir() {
        // Only Blocks.AIR counts, while Minecraft also treats cave and void air as air.
        return block == Blocks.AIR;
    }

    public FluidState getFluidState() {
        // Decided by WATERLOGGED alone, so a LiquidBlock gives the empty fluid; in Minecraft each
        // block supplies its fluid.
        return hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)
            ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public int getLightEmission() {
        return block.properties.lightEmission.applyAsInt(this);
    }

    public SoundType getSoundType() {
        return block.properties.soundType;
    }

    public RenderShape getRenderShape() {
        return block.getRenderShape(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        // A null context is passed where Minecraft passes CollisionContext.empty().
        return getShape(level, pos, null);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, null);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getCollisionShape(this, level, pos, context);
    }

    public boolean canBeReplaced() {
        return block.properties.replaceable;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return block.canBeReplaced(this, context);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        return block.getDestroyProgress(this, player, level, pos);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties.destroyTime;
    }

    public boolean canOcclude() {
        return block.properties.canOcclude;
    }

    public boolean blocksMotion() {
        return block.properties.hasCollision;
    }

    public long getSeed(BlockPos pos) {
        // The packed position itself; Minecraft hashes it with Mth.getSeed.
        return pos.asLong();
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        // Tests the collision shape where Minecraft tests the occlusion shape.
        return block.properties.canOcclude && isCollisionShapeFullBlock(level, pos);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).equals(Shapes.block());
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Any face counts when the whole collision shape is a full cube; Minecraft checks the
        // given face's support shape.
        return isCollisionShapeFullBlock(level, pos);
    }

    public BlockState rotate(Rotation rotation) {
        // Every Direction value is turned here, e.g. north under CLOCKWISE_90 becomes east unless
        // the property disallows it; Minecraft leaves rotation to each block.
        BlockState state = this;
        for (Property<?> property : values.keySet()) {
            if (values.get(property) instanceof Direction facing) {
                state = state.withDirection(property, rotation.rotate(facing));
            }
        }
        return state;
    }

    public BlockState mirror(Mirror mirror) {
        BlockState state = this;
        for (Property<?> property : values.keySet()) {
            if (values.get(property) instanceof Direction facing) {
                state = state.withDirection(property, mirror.mirror(facing));
            }
        }
        return state;
    }

    private BlockState withDirection(Property<?> property, Direction facing) {
        if (!property.getPossibleValues().contains(facing)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, facing);
        return block.getStateDefinition().state(changed);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
