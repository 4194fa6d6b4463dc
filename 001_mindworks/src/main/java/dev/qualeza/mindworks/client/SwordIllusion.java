package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.client.shadow.ShadowDirector;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Ilusion: mientras el jugador va a pelear con una espada o un hacha en la mano principal, el arma se ve como un
 * palo. Solo en el cliente; el stack real no se toca.
 */
public final class SwordIllusion {

    private static final int LINGER_TICKS = 20;
    private static final int ATTACK_MEMORY_TICKS = 20;

    private static final ItemStack STICK = new ItemStack(Items.STICK); // compartida, de solo lectura
    private static int ticks;
    private static int sinceAttack = ATTACK_MEMORY_TICKS + 1; // empieza sin ataque reciente

    private SwordIllusion() {
    }

    public static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null) {
            // Clearing here keeps a leftover illusion from carrying into the next world.
            ticks = 0;
            return;
        }
        // The cap at ATTACK_MEMORY_TICKS + 1 keeps this from overflowing. The player counts as
        // attacking while the key is held and for 20 ticks after release.
        sinceAttack = client.options.keyAttack.isDown() ? 0 : Math.min(sinceAttack + 1, ATTACK_MEMORY_TICKS + 1);
        boolean attacking = sinceAttack <= ATTACK_MEMORY_TICKS;
        if (isWeapon(player.getMainHandItem()) && ShadowDirector.isGoingToFight(player, attacking)) {
            ticks = LINGER_TICKS; // la ilusion dura un rato despues
        } else if (ticks > 0) {
            ticks--;
        }
    }

    /**
     * Para el renderer de items en primera/tercera persona: palo solo para el arma de la mano principal del
     * jugador local; la otra mano no cambia.
     */
    public static ItemStack displayed(LivingEntity entity, ItemStack stack) {
        // This is an identity comparison. Only the exact main-hand stack instance is swapped, so
        // the offhand or a copy keeps its look. Callers must not modify STICK.
        return ticks > 0 && entity == Minecraft.getInstance().player && isMainHandWeapon(stack) ? STICK : stack;
    }

    /** Lo mismo pero para el nombre que se muestra del stack. */
    static Component name(ItemStack stack, Component original) {
        // There is no entity check here, because the identity match against the local main-hand
        // stack already limits it.
        return ticks > 0 && isMainHandWeapon(stack) ? STICK.getHoverName() : original;
    }

    private static boolean isMainHandWeapon(ItemStack stack) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && stack == player.getMainHandItem() && isWeapon(stack);
    }

    private static boolean isWeapon(ItemStack stack) {
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES);
    }
}
