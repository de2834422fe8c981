// Stand-in for Minecraft's MultiBufferSource: one vertex record per render type; ending a batch keeps what was drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, VertexConsumer> building = new LinkedHashMap<>();
        // Every batch drawn so far, in draw order.
        public final List<Batch> drawn = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return building.computeIfAbsent(renderType, type -> new VertexConsumer());
        }

        public void m_109912_(RenderType renderType) {
            VertexConsumer consumer = building.remove(renderType);
            // A batch with no vertices records nothing; a finished batch is kept as a copy instead
            // of being drawn as Minecraft does.
            if (consumer != null && !consumer.vertices.isEmpty()) {
                drawn.add(new Batch(renderType, List.copyOf(consumer.vertices)));
            }
        }

        public void m_109911_() {
            for (RenderType type : List.copyOf(building.keySet())) {
                m_109912_(type);
            }
        }
    }

    record Batch(RenderType renderType, List<VertexConsumer.Vertex> vertices) {
    }
}
