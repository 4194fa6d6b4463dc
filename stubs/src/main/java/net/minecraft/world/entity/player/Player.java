// Stand-in for Minecraft's Player: only what Mindworks calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    public FishingHook fishing;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    // What the player touches is told so: an item on the ground is picked up.
    @Override
    public void tick() {
        super.tick();
        // Every tick, in a box grown 1.0 all round; Minecraft's aiStep grows it 0.5 vertically and
        // skips spectators and the dead.
        for (Entity touched : level().getEntitiesOfClass(Entity.class, getBoundingBox().inflate(1.0), e -> e != this)) {
            touched.playerTouch(this);
        }
    }

    /**
     * Minecraft's Player opens nothing and answers empty; here it works as on the server, ids
     * running 1 to 100, then 1 again.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        stopSleeping();
    }

    // A player's main hand is the selected slot of their inventory.
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getItem(inventory.selected) : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    // Fabric's UseEntityCallback with the spot hit, then, unless that answered, without it (a use of an entity
    // comes as both), then the entity's own answer.
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(this, level(), hand, entity,
                new EntityHitResult(entity, entity.position()));
        if (result == InteractionResult.PASS) {
            result = UseEntityCallback.EVENT.invoker().interact(this, level(), hand, entity, null);
        }
        // Minecraft then tries the held item on a living entity that passed; this stub stops at
        // the entity's answer.
        return result != InteractionResult.PASS ? result : entity.interact(this, hand);
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    public float getAttackStrengthScale(float partial) {
        return 1.0F;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public boolean isModelPartShown(PlayerModelPart part) {
        return true;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public ItemEntity drop(ItemStack stack, boolean traceItem) {
        if (stack.isEmpty()) {
            return null;
        }
        // traceItem is ignored: Minecraft sets the thrower only when it is true, and gives the
        // item a throw speed.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setThrower(this);
        item.setPickUpDelay(40);
        level().addFreshEntity(item);
        return item;
    }
}
