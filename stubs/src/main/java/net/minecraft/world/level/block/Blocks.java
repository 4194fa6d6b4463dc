// Stand-in for Minecraft's Blocks: only what Mindworks calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/**
 * Each block is built and registered under the default namespace when the class loads. Unlike
 * Minecraft, many are plain Block objects: the slabs, stairs, flowers, torch, fire, soul fire,
 * portal, cobweb, barrier, grass block, short grass, moss carpet, chiseled bookshelf and lightning
 * rod. Instanceof checks against their Minecraft classes therefore fail, and these blocks lack
 * those classes' state properties.
 */
public final class Blocks {
    public static final Block AIR = register("air",
        new Block(BlockBehaviour.Properties.of().noCollission().replaceable()));
    public static final Block BARRIER = register("barrier",
        new Block(BlockBehaviour.Properties.of().strength(-1F).noOcclusion()));
    public static final Block BEDROCK = register("bedrock",
        new Block(BlockBehaviour.Properties.of().strength(-1F)));
    public static final Block BOOKSHELF = register("bookshelf",
        new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block CHEST = register("chest",
        new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F).noOcclusion()));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf",
        new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks",
        new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block COBBLESTONE = register("cobblestone",
        new Block(BlockBehaviour.Properties.of().strength(2F)));
    /**
     * Minecraft uses SlabBlock with TYPE and WATERLOGGED, but here this and the other slabs have
     * no state properties.
     */
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab",
        new Block(BlockBehaviour.Properties.of().strength(2F).noOcclusion()));
    /**
     * Minecraft uses StairBlock with FACING, HALF, SHAPE and WATERLOGGED, but these stairs have no
     * state properties.
     */
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs",
        new Block(BlockBehaviour.Properties.of().strength(2F).noOcclusion()));
    public static final Block COBWEB = register("cobweb",
        new Block(BlockBehaviour.Properties.of().strength(4F).noCollission()));
    public static final Block CORNFLOWER = register("cornflower",
        new Block(BlockBehaviour.Properties.of().noCollission()));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks",
        new Block(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks",
        new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block CRAFTING_TABLE = register("crafting_table",
        new CraftingTableBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block DANDELION = register("dandelion",
        new Block(BlockBehaviour.Properties.of().noCollission()));
    public static final Block DEAD_BRAIN_CORAL_BLOCK = register("dead_brain_coral_block",
        new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks",
        new Block(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block FARMLAND = register("farmland",
        new FarmBlock(BlockBehaviour.Properties.of().strength(0.6F).noOcclusion()));
    /**
     * A plain Block rather than Minecraft's FireBlock, so it neither spreads nor has AGE.
     */
    public static final Block FIRE = register("fire",
        new Block(BlockBehaviour.Properties.of().noCollission().replaceable().lightLevel(state -> 15)));
    public static final Block FURNACE = register("furnace",
        new FurnaceBlock(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Block GLASS = register("glass",
        new TransparentBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane",
        new IronBarsBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block GRASS_BLOCK = register("grass_block",
        new Block(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block GRAVEL = register("gravel",
        new FallingBlock(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block IRON_BARS = register("iron_bars",
        new IronBarsBlock(BlockBehaviour.Properties.of().strength(5F).noOcclusion()));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor",
        new TrapDoorBlock(BlockBehaviour.Properties.of().strength(5F).noOcclusion()));
    public static final Block LANTERN = register("lantern",
        new LanternBlock(BlockBehaviour.Properties.of().strength(3.5F).noOcclusion().lightLevel(state -> 15)));
    public static final Block LECTERN = register("lectern",
        new LecternBlock(BlockBehaviour.Properties.of().strength(2.5F).noOcclusion()));
    public static final Block LIGHT = register("light",
        new LightBlock(BlockBehaviour.Properties.of().strength(-1F).noCollission().replaceable().lightLevel(state -> state.getValue(LightBlock.LEVEL))));
    public static final Block LIGHTNING_ROD = register("lightning_rod",
        new Block(BlockBehaviour.Properties.of().strength(3F).noOcclusion()));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass",
        new TransparentBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block LIME_STAINED_GLASS = register("lime_stained_glass",
        new TransparentBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone",
        new Block(BlockBehaviour.Properties.of().strength(2F)));
    public static final Block MOSSY_COBBLESTONE_SLAB = register("mossy_cobblestone_slab",
        new Block(BlockBehaviour.Properties.of().strength(2F).noOcclusion()));
    public static final Block MOSSY_COBBLESTONE_STAIRS = register("mossy_cobblestone_stairs",
        new Block(BlockBehaviour.Properties.of().strength(2F).noOcclusion()));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks",
        new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block MOSSY_STONE_BRICK_STAIRS = register("mossy_stone_brick_stairs",
        new Block(BlockBehaviour.Properties.of().strength(1.5F).noOcclusion()));
    public static final Block MOSS_CARPET = register("moss_carpet",
        new Block(BlockBehaviour.Properties.of().strength(0.1F).noOcclusion()));
    public static final Block NETHER_PORTAL = register("nether_portal",
        new Block(BlockBehaviour.Properties.of().strength(-1F).noCollission().lightLevel(state -> 11)));
    public static final Block OAK_DOOR = register("oak_door",
        new DoorBlock(BlockSetType.OAK, BlockBehaviour.Properties.of().strength(3F).noOcclusion()));
    public static final Block OAK_LEAVES = register("oak_leaves",
        new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block OAK_LOG = register("oak_log",
        new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2F)));
    public static final Block OAK_PLANKS = register("oak_planks",
        new Block(BlockBehaviour.Properties.of().strength(2F)));
    public static final Block OAK_SIGN = register("oak_sign",
        new StandingSignBlock(BlockBehaviour.Properties.of().strength(1F).noCollission()));
    public static final Block OAK_SLAB = register("oak_slab",
        new Block(BlockBehaviour.Properties.of().strength(2F).noOcclusion()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy",
        new Block(BlockBehaviour.Properties.of().noCollission()));
    public static final Block PACKED_MUD = register("packed_mud",
        new Block(BlockBehaviour.Properties.of().strength(1F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite",
        new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone",
        new Block(BlockBehaviour.Properties.of().strength(2F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks",
        new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block POPPY = register("poppy", new Block(BlockBehaviour.Properties.of().noCollission()));
    public static final Block POTTED_POPPY = register("potted_poppy",
        new FlowerPotBlock(BlockBehaviour.Properties.of().noOcclusion()));
    public static final Block PURPLE_STAINED_GLASS = register("purple_stained_glass",
        new TransparentBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block RED_BED = register("red_bed",
        new BedBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block RED_STAINED_GLASS = register("red_stained_glass",
        new TransparentBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block SAND = register("sand", new FallingBlock(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block SHORT_GRASS = register("short_grass",
        new Block(BlockBehaviour.Properties.of().noCollission().replaceable()));
    public static final Block SNOW = register("snow",
        new SnowLayerBlock(BlockBehaviour.Properties.of().strength(0.1F).noOcclusion().replaceable()));
    public static final Block SOUL_FIRE = register("soul_fire",
        new Block(BlockBehaviour.Properties.of().noCollission().replaceable().lightLevel(state -> 10)));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block STONE_BRICKS = register("stone_bricks",
        new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs",
        new Block(BlockBehaviour.Properties.of().strength(1.5F).noOcclusion()));
    public static final Block TORCH = register("torch",
        new Block(BlockBehaviour.Properties.of().noCollission().lightLevel(state -> 14)));
    public static final Block TUFF = register("tuff", new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    /**
     * An anonymous HorizontalDirectionalBlock here, rather than Minecraft's WallTorchBlock.
     */
    public static final Block WALL_TORCH = register("wall_torch",
        new HorizontalDirectionalBlock(BlockBehaviour.Properties.of().noCollission().lightLevel(state -> 14)) { });
    public static final Block WHEAT = register("wheat", new CropBlock(BlockBehaviour.Properties.of().noCollission()));
    public static final Block WHITE_STAINED_GLASS = register("white_stained_glass",
        new TransparentBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block YELLOW_STAINED_GLASS = register("yellow_stained_glass",
        new TransparentBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
