// The Fabric API stand-in's own attachment helpers for the host: registered types, JSON save and load, respawn copy.
package net.fabricmc.fabric.impl.attachment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.ResourceLocation;

public final class AttachmentPersistence {
    public static final Map<ResourceLocation, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    private AttachmentPersistence() {
    }

    public static JsonObject write(AttachmentTarget target) {
        JsonObject json = new JsonObject();
        target.fabricAttachments().forEach((type, value) -> {
            if (type.isPersistent()) {
                encode(type, value).ifPresent(e -> json.add(type.identifier().toString(), e));
            }
        });
        return json;
    }

    public static void read(AttachmentTarget target, JsonObject json) {
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            AttachmentType<?> type = TYPES.get(ResourceLocation.parse(e.getKey()));
            if (type != null && type.isPersistent()) {
                type.persistenceCodec().parse(JsonOps.INSTANCE, e.getValue()).result()
                        .ifPresent(value -> target.fabricAttachments().put(type, value));
            }
        }
    }

    public static void copyOnDeath(AttachmentTarget from, AttachmentTarget to) {
        from.fabricAttachments().forEach((type, value) -> {
            if (type.copyOnDeath()) to.fabricAttachments().put(type, value);
        });
    }

    @SuppressWarnings("unchecked")
    private static <A> Optional<JsonElement> encode(AttachmentType<A> type, Object value) {
        return type.persistenceCodec().encodeStart(JsonOps.INSTANCE, (A) value).result();
    }
}
