// Stand-in for Minecraft's DamageSource: only what Mindworks calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    public String getMsgId() {
        // This gives the key's path, while Minecraft returns the DamageType's own msgId.
        return type.location().getPath();
    }

    public Entity getEntity() {
        return causingEntity;
    }
}
