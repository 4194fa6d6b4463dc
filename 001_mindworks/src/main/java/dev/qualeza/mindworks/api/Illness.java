package dev.qualeza.mindworks.api;

import net.minecraft.resources.ResourceLocation;

/**
 * A mental condition a player can carry.
 */
public interface Illness {
    /**
     * Registry key; Illnesses.register rejects a second illness with the same id.
     */
    ResourceLocation id();

    float drift();

    float anchorRelief();

    float retention();
}
