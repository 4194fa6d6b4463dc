/*
 * Defines an invisible block that mimics another state at its position. Its outline, collision,
 * break speed, replaceability, break particles and pick-block item come from the real state that
 * the static view returns, while client animation comes from the shown state. When the view has no
 * state for a position, each of these falls back to nothing: empty shapes, no break progress, free
 * replacement, no particles and an empty item. Skylight always passes through, and the LIGHT
 * property holds the block's light value.
 */
package dev.qualeza.mindworks.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class GhostBlock extends BaseEntityBlock {
    public static final MapCodec<GhostBlock> CODEC = simpleCodec(GhostBlock::new);
    /**
     * Reuses vanilla's 0 to 15 LEVEL property; the constructor makes 0 the default.
     */
    public static final IntegerProperty LIGHT = BlockStateProperties.LEVEL;

    /** Supplies the real state (shape, breaking, replacing) and the shown state (animation) at a ghost position. */
    public interface View {
        View NONE = new View() {
            @Override
            @Nullable
            public BlockState real(final BlockPos pos) {
                return null;
            }

            @Override
            @Nullable
            public BlockState shown(final BlockPos pos) {
                return null;
            }
        };

        @Nullable
        BlockState real(BlockPos pos);

        @Nullable
        BlockState shown(BlockPos pos);
    }

    /**
     * One global view serves every ghost position; until something assigns it, NONE leaves all
     * ghosts empty, replaceable and unbreakable.
     */
    public static View view = View.NONE;

    public GhostBlock(final BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(defaultBlockState().setValue(LIGHT, 0));
    }

    @Override
    protected MapCodec<GhostBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIGHT);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new GhostBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(
        final BlockState state,
        final BlockGetter world,
        final BlockPos pos,
        final CollisionContext context) {
        final BlockState real = view.real(pos);

        // With no real state the ghost has no outline; otherwise it takes the real state's shape
        // at this spot.
        return real == null ? Shapes.empty() : real.getShape(world, pos, context);
    }

    @Override
    protected VoxelShape getCollisionShape(
        final BlockState state,
        final BlockGetter world,
        final BlockPos pos,
        final CollisionContext context) {
        final BlockState real = view.real(pos);

        // Entities pass straight through wherever no real state is known.
        return real == null ? Shapes.empty() : real.getCollisionShape(world, pos, context);
    }

    @Override
    protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter world, final BlockPos pos) {
        // Skylight passes down regardless of the real state.
        return true;
    }

    @Override
    protected boolean canBeReplaced(final BlockState state, final BlockPlaceContext context) {
        final BlockPos clicked = context.getClickedPos();
        // While the context is being built the clicked position is the cell beyond the clicked
        // face, so this ghost then sits one step back against that face.
        final BlockPos pos = context.getLevel().getBlockState(clicked).is(this)
            ? clicked
            : clicked.relative(context.getClickedFace().getOpposite());
        // Example: clicking the top face of a ghost at y 64 gives a clicked position at y 65 that
        // is not a ghost, so pos steps back down to y 64.
        final BlockState real = view.real(pos);

        // Looked up by this ghost's position. No real state means anything may be
        // placed over it.
        return real == null || real.canBeReplaced(context);
    }

    @Override
    protected float getDestroyProgress(
        final BlockState state,
        final Player player,
        final BlockGetter world,
        final BlockPos pos) {
        final BlockState real = view.real(pos);

        // Zero progress per tick means a ghost with no real state can never be broken.
        return real == null ? 0.0F : real.getDestroyProgress(player, world, pos);
    }

    @Override
    protected void spawnDestroyParticles(
        final Level world,
        final Player player,
        final BlockPos pos,
        final BlockState state) {
        final BlockState real = view.real(pos);

        if (real != null && !real.isAir()) {
            // 2001 is the vanilla block-break event; passing the real state's id makes the
            // particles and sound those of the real block, and air is skipped because it has
            // nothing to show.
            world.levelEvent(player, 2001, pos, getId(real));
        }
    }

    @Override
    public ItemStack getCloneItemStack(final LevelReader world, final BlockPos pos, final BlockState state) {
        final BlockState real = view.real(pos);

        // The clone item is asked of the real block with the real state, not the ghost state.
        return real == null ? ItemStack.EMPTY : real.getBlock().getCloneItemStack(world, pos, real);
    }

    @Override
    public void animateTick(final BlockState state, final Level world, final BlockPos pos, final RandomSource random) {
        // Animation uses the shown state, which may differ from the real one.
        final BlockState shown = view.shown(pos);

        if (shown != null) {
            shown.getBlock().animateTick(shown, world, pos, random);
        }
    }
}
