// Stand-in for Minecraft's MultiBufferSource: only what Mindworks calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        // Vertices go nowhere: nothing is drawn.
        private static final VertexConsumer DROP = new BufferBuilder(null, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // The same builder for every type; Minecraft keeps one per render type.
            return DROP;
        }

        public void endBatch() {
        }
    }
}
