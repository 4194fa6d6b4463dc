// Stand-in for Fabric API's AttachmentTarget: the attachment API over the target's own map.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;

public interface AttachmentTarget {
    Map<AttachmentType<?>, Object> fabricAttachments();

    @SuppressWarnings("unchecked")
    default <A> A getAttached(AttachmentType<A> type) {
        return (A) fabricAttachments().get(type);
    }

    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        A value = getAttached(type);
        if (value == null) {
            value = type.initializer().get();
            setAttached(type, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? fabricAttachments().remove(type) : fabricAttachments().put(type, value));
    }
}
