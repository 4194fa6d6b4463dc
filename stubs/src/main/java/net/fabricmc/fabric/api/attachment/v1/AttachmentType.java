// Stand-in for Fabric API's AttachmentType: one registered kind of data kept on attachment targets.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public record AttachmentType<A>(ResourceLocation identifier, Codec<A> persistenceCodec, Supplier<A> initializer,
        boolean copyOnDeath) {
    public boolean isPersistent() {
        return persistenceCodec != null;
    }
}
