/*
 * Gives an animal a washed-out texture while the player is in the tangle and clarity is inactive,
 * keeping the original for the local player's own pets and for everything else.
 */
package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.client.Clarity;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;

public final class DiffusedAnimals {

    private DiffusedAnimals() {}

    public static ResourceLocation texture(LivingEntity entity, ResourceLocation original) {
        Minecraft client = Minecraft.getInstance();
        if (!(entity instanceof Animal) || client.player == null
                || !TangleShadows.inTangle(client.level) || Clarity.isClear()) return original;
        if (entity instanceof OwnableEntity pet
                && client.player.getUUID().equals(pet.getOwnerUUID())) return original;
        return WashedSkins.whole(original);
    }
}
