// Stand-in for Blaze3D's VertexConsumer: no GPU buffer, it keeps every finished vertex in a list.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * A concrete class here, where Minecraft's VertexConsumer is an interface implemented by buffer
 * builders.
 */
public class VertexConsumer {
    public final List<Vertex> vertices = new ArrayList<>();
    private float x, y, z;
    private float red = 1.0F, green = 1.0F, blue = 1.0F, alpha = 1.0F;
    private float u, v;
    private int light;
    private float normalX, normalY, normalZ;

    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f position = matrix.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(position.x(), position.y(), position.z());
    }

    public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        return this;
    }

    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    // Overlay coordinates (hurt/white flash); nothing in the record uses them.
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    public VertexConsumer m_85969_(int packedLight) {
        this.light = packedLight;
        return this;
    }

    public VertexConsumer m_5601_(float x, float y, float z) {
        this.normalX = x;
        this.normalY = y;
        this.normalZ = z;
        return this;
    }

    public void m_5752_() {
        vertices.add(new Vertex(x, y, z, red, green, blue, alpha, u, v, light, normalX, normalY, normalZ));
    }

    public record Vertex(float x, float y, float z, float red, float green, float blue, float alpha,
                         float u, float v, int light, float normalX, float normalY, float normalZ) {
    }
}
